package norbetro.plugin.spring.transformer.beans;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

/**
 * After an XML resource is read, hands the reader and the resource to SpringReloaderManager, which
 * notes the bean names the resource added to the registry.
 */
public class XmlBeanDefinitionReaderTransformer extends AbstractSpringBytecodeTransformer {

    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        ctClass.getDeclaredMethod("loadBeanDefinitions",
                classPool.get(new String[] { "org.springframework.core.io.support.EncodedResource" }))
                .insertAfter("SpringReloaderManager.addDefinitions($0, $1.getResource());");
    }
}
