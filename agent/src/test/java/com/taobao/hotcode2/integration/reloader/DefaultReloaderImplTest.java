/*
 * Exercises the cglib reload transformers and DefaultReloaderImpl.defineReloadableClass with the
 * compiled bytes of the nested Sample class. The first test passes generators whose target is
 * ArrayList and expects no transformed bytes. The second passes a marker of the Enhancer type that
 * is not an Enhancer, and expects the class to be defined from the unchanged bytes in the given
 * loader.
 */
package com.taobao.hotcode2.integration.reloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taobao.hotcode2.integration.transforms.ReloadableType;
import com.taobao.hotcode2.integration.transforms.ReloadableTypeMarker;
import com.taobao.hotcode2.integration.transforms.cglib.EnhancerReloadableTransformer;
import com.taobao.hotcode2.integration.transforms.cglib.FastClassReloadableTransformer;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;

import java.util.ArrayList;
import java.util.Arrays;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.reflect.FastClass;

import org.junit.Test;

public class DefaultReloaderImplTest {

    /**
     * Public and static, so its class file can be read on its own and defined again in another
     * loader.
     */
    public static class Sample {
        public String name() {
            return "sample";
        }
    }

    private static byte[] sampleBytes() throws Exception {
        // getResourceAsStream resolves the name relative to Sample's package, so only the binary
        // file name is given.
        return IOUtils.toByteArray(Sample.class.getResourceAsStream("DefaultReloaderImplTest$Sample.class"));
    }

    @Test
    public void aGeneratorWhoseClassIsNotReloadableIsLeftAlone() throws Exception {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(ArrayList.class);
        // The bytes passed are Sample's, so the ArrayList target of the generator alone decides
        // that null is returned.
        assertNull(new EnhancerReloadableTransformer().defineTransform(getClass().getClassLoader(),
                "ArrayList$$EnhancerByCGLIB$$1", sampleBytes(), enhancer));
        FastClass.Generator generator = new FastClass.Generator();
        generator.setType(ArrayList.class);
        assertNull(new FastClassReloadableTransformer().defineTransform(getClass().getClassLoader(),
                "ArrayList$$FastClassByCGLIB$$1", sampleBytes(), generator));
    }

    @Test
    public void aNullTransformerResultKeepsTheOriginalBytes() throws Exception {
        // the Enhancer transformer leaves a generator that is no Enhancer alone
        ReloadableTypeMarker generator = new ReloadableTypeMarker() {
            public ReloadableType __type__() {
                return ReloadableType.Cglib_Enhance;
            }
        };
        // With a null parent, only the bootstrap loader is consulted first, so Sample cannot come
        // from the test class path and must be defined here from the given bytes.
        ClassLoader loader = new ClassLoader(null) {
        };
        Class<?> defined = new DefaultReloaderImpl().defineReloadableClass(loader, Sample.class.getName(),
                sampleBytes(), generator, null);
        assertEquals(loader, defined.getClassLoader());
        // A single declared method named name shows that the bytes were defined as given, with no
        // added members.
        assertEquals(Arrays.asList("name"), Arrays.asList(defined.getDeclaredMethods()[0].getName()));
        assertEquals(1, defined.getDeclaredMethods().length);
    }
}
