package norbetro.plugin.spring.reload;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Only a bean that an XML file read by its own factory defined gets a monitor; any other bean gets
 * none, and the services that ask for one go on without reloading.
 */
public class SpringReloaderManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void onlyBeansOfAnXmlFileOfTheirFactoryAreMonitored() throws Exception {
        File xml = tmp.newFile("beans.xml");
        Files.write(xml.toPath(), ("<beans xmlns=\"http://www.springframework.org/schema/beans\">"
                + "<bean id=\"fromXml\" class=\"java.lang.Object\"/></beans>").getBytes("UTF-8"));
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        factory.registerBeanDefinition("registered", new RootBeanDefinition(Object.class));
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
        // With validation off, the XML file needs no schema location to be read.
        reader.setValidating(false);
        // what the patched reader calls around the reading of a file
        SpringReloaderManager.startReading(reader);
        reader.loadBeanDefinitions(new FileSystemResource(xml));
        // Called after loading, so the definitions read from the file while reading was started
        // are tied to that file.
        SpringReloaderManager.addDefinitions(reader, new FileSystemResource(xml));

        // Only fromXml came from the XML file read by this factory, so it alone gets a monitor for
        // that file.
        assertEquals(xml.toURI().toURL(), SpringReloaderManager.getMonitorResource("fromXml", factory).getResource().toURL());
        // This bean was registered directly before reading began, so it gets no monitor.
        assertNull(SpringReloaderManager.getMonitorResource("registered", factory));
        // The same bean name in a factory that read no file gets no monitor.
        assertNull(SpringReloaderManager.getMonitorResource("fromXml", new DefaultListableBeanFactory()));
    }
}
