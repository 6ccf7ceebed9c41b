package norbetro.plugin.spring.transformer.beans;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

/**
 * Around the reading of an XML resource, tells SpringReloaderManager, which notes the bean names
 * the resource added to the registry (also when the read fails, so that its count stays right).
 */
public class XmlBeanDefinitionReaderTransformer extends AbstractSpringBytecodeTransformer {

    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        CtMethod load = ctClass.getDeclaredMethod("loadBeanDefinitions",
                classPool.get(new String[] { "org.springframework.core.io.support.EncodedResource" }));
        // Must run before the read so that addDefinitions has a snapshot to pop.
        load.insertBefore("SpringReloaderManager.startReading($0);");
        // With true, this runs as a finally, so a failed read still pops its snapshot. $1 is the
        // EncodedResource argument.
        load.insertAfter("SpringReloaderManager.addDefinitions($0, $1.getResource());", true);
    }
}
