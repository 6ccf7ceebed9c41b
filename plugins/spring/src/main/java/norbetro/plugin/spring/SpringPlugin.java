package norbetro.plugin.spring;

import com.taobao.hotcode2.integration.IntegrationFactory;
import com.taobao.hotcode2.plugin.PreloadInstrumentPlugin;
import com.taobao.hotcode2.resource.ClassLoaderResourcePath;

import norbetro.plugin.spring.transformer.beans.XXXAnnotationBeanPostProcessorTransformer;
import norbetro.plugin.spring.transformer.beans.XmlBeanDefinitionReaderTransformer;

/**
 * Registers the Spring transformers: the annotation post-processors forget the injection metadata
 * of a reloaded class, and the XML reader records which file defined each bean, so that
 * SpringReloaderManager can watch that file and read it again.
 */
public class SpringPlugin implements PreloadInstrumentPlugin {

    @Override
    public String getName() {
        return "spring_plugin";
    }

    @Override
    public boolean checkDependencies(ClassLoaderResourcePath classLoaderResourcePath) {
        // The plugin is active only when this factory class can be found through the target class
        // loader.
        return classLoaderResourcePath.isClassExisted("org.springframework.beans.factory.support.DefaultListableBeanFactory");
    }

    @Override
    public void start(ClassLoader targetClassLoader) {
        // the post-processors that hold injectionMetadataCache
        IntegrationFactory.getInstance().addBytecodeTransformer(
                new XXXAnnotationBeanPostProcessorTransformer(),
                new String[] { "org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor",
                        "org.springframework.context.annotation.CommonAnnotationBeanPostProcessor",
                        "org.springframework.orm.jpa.support.PersistenceAnnotationBeanPostProcessor" });
        // Hooks the XML reader so that SpringReloaderManager learns which file each bean came
        // from.
        IntegrationFactory.getInstance().addBytecodeTransformer(new XmlBeanDefinitionReaderTransformer(),
                new String[] { "org.springframework.beans.factory.xml.XmlBeanDefinitionReader" });
    }
}
