/*
 * Compiles a small class into a workspace under the user's home and loads it through a loader that
 * passes each class file through ReloadTransformer. It then checks that
 * JdkMethodReflectHelper.filterHotCodeMethods strips the methods the transformer added while
 * keeping the class's own methods. A hand-written method that shares a router's name but has a
 * different descriptor has to survive the filter, and the method array of a class the transformer
 * never touched must come back as the very same array object.
 */
package com.taobao.hotcode2.adapter.jdk.reflect.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taobao.hotcode2.reloader.ReloadTransformer;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.tools.ToolProvider;

import org.junit.Test;

public class JdkMethodReflectHelperTest {

    /**
     * Each method is keyed as name plus descriptor, for example "area()I", so overloads of one
     * name stay apart in the set.
     */
    private static Set<String> signatures(Method[] methods) {
        Set<String> result = new HashSet<String>();
        for (Method method : methods) {
            result.add(method.getName() + Type.getMethodDescriptor(method));
        }
        return result;
    }

    @Test
    public void filterHidesTheRoutersAndStaticInitialiserOfAReloadableClass() throws Throwable {
        // The workspace is wiped first so class files left by an earlier run cannot reach the
        // loader.
        File workspace = new File(System.getProperty("user.home"), "workspace-reflect");
        FileUtils.deleteDirectory(workspace);
        File source = new File(workspace, "src/demo/Shape.java");
        FileUtils.writeStringToFile(source, "package demo; public class Shape { public int area() { return 1; }"
                + " public Object __hotcode_instance_method_router__(String s) { return s; } }");
        File classes = new File(workspace, "classes");
        classes.mkdirs();
        // The compiler returns 0 on success; -Xlint:-options keeps javac from warning that release
        // 7 is old.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-Xlint:-options",
                "--release", "7", "-d", classes.getPath(), source.getPath()));
        File xml = new File(workspace, "workspace.xml");
        FileUtils.writeStringToFile(xml, "<workspace><deploy><mapping src=\"classes\" dest=\"classes\"/></deploy></workspace>");
        // Set before the first transform, so the configuration points at this workspace file,
        // whose mapping covers the folder the class was compiled to.
        System.setProperty("hotcode.confFile", xml.getPath());

        // Parent-first delegation runs before findClass; demo.Shape is not on the test class path,
        // so the parent fails and the class file is read and transformed here.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                try {
                    byte[] bytes = new ReloadTransformer().transform(this, name,
                            FileUtils.readFileToByteArray(new File(classes, name.replace('.', '/') + ".class")));
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (Throwable e) {
                    // Any failure, whether a missing class file or an error in the transformer,
                    // surfaces as ClassNotFoundException with the real error attached as its
                    // cause.
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Method[] methods = loader.loadClass("demo.Shape").getDeclaredMethods();
        // Proves the transformer really added its static initialiser method, so the filter check
        // below cannot pass trivially.
        assertTrue(signatures(methods).contains("__hotcode_clinit__()V"));

        // a method that only shares a router's name prefix stays
        assertEquals(new HashSet<String>(Arrays.asList("area()I",
                "__hotcode_instance_method_router__(Ljava/lang/String;)Ljava/lang/Object;")),
                signatures(JdkMethodReflectHelper.filterHotCodeMethods(methods)));
        // classes that were not made reloadable keep their array
        Method[] own = getClass().getDeclaredMethods();
        assertSame(own, JdkMethodReflectHelper.filterHotCodeMethods(own));
    }
}
