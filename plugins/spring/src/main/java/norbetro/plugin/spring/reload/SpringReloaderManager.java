package norbetro.plugin.spring.reload;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.res.ResourceMonitorable;
import com.taobao.hotcode2.res.impl.MonitorResource;
import com.taobao.hotcode2.res.impl.URLResource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Knows, for each bean factory, the XML resource that defined each bean and the reader that read
 * it. A bean's monitor reports a change of that file and, before it does, reads the file again
 * into the same factory, so that the bean's definition is the new one.
 */
public class SpringReloaderManager {

    /** registry -> bean name -> the reader and resource that defined it */
    private static final Map<BeanDefinitionRegistry, Map<String, XmlDefinition>> definitions =
            new WeakHashMap<BeanDefinitionRegistry, Map<String, XmlDefinition>>();

    /** true while a changed file is read again on this thread */
    private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

    /**
     * Called when the reader has read the resource: the names of the registry that no resource has
     * claimed yet are this one's (an imported file, read inside, has claimed its own first).
     */
    public static void addDefinitions(XmlBeanDefinitionReader reader, org.springframework.core.io.Resource resource) {
        BeanDefinitionRegistry registry = reader.getRegistry();
        synchronized (definitions) {
            Map<String, XmlDefinition> names = definitions.get(registry);
            if (names == null) {
                names = new HashMap<String, XmlDefinition>();
                definitions.put(registry, names);
            }
            XmlDefinition definition = null;
            for (String name : registry.getBeanDefinitionNames()) {
                if (!names.containsKey(name)) {
                    if (definition == null) {
                        definition = new XmlDefinition(reader, resource);
                    }
                    names.put(name, definition);
                }
            }
        }
    }

    /**
     * A monitor of the XML file that defined the bean in this factory, or null when no XML file
     * read by the factory defined it or the file has no URL.
     */
    public static ResourceMonitorable getMonitorResource(String beanName, BeanFactory beanFactory) {
        XmlDefinition definition;
        synchronized (definitions) {
            Map<String, XmlDefinition> names = definitions.get(beanFactory);
            definition = names == null ? null : names.get(beanName);
        }
        if (definition == null) {
            return null;
        }
        try {
            return new XmlMonitor(definition, new MonitorResource(new URLResource(definition.resource.getURL())));
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().warn(Tag.SPRING, "No URL for " + definition.resource + ": " + e);
            return null;
        }
    }

    /** Whether a changed file is being read again on this thread. */
    public static boolean isReloading() {
        return reloading.get() != null;
    }

    private static class XmlDefinition {

        private final XmlBeanDefinitionReader reader;

        private final org.springframework.core.io.Resource resource;

        XmlDefinition(XmlBeanDefinitionReader reader, org.springframework.core.io.Resource resource) {
            this.reader = reader;
            this.resource = resource;
        }
    }

    private static class XmlMonitor implements ResourceMonitorable {

        private final XmlDefinition definition;

        private final MonitorResource monitor;

        XmlMonitor(XmlDefinition definition, MonitorResource monitor) {
            this.definition = definition;
            this.monitor = monitor;
        }

        public boolean modified(Tag plugin) {
            return reloadIf(monitor.modified(plugin));
        }

        public boolean modified() {
            return reloadIf(monitor.modified());
        }

        /** Reads the file again when it changed; a file that cannot be read is reported unchanged. */
        private boolean reloadIf(boolean modified) {
            if (!modified) {
                return false;
            }
            reloading.set(Boolean.TRUE);
            try {
                definition.reader.loadBeanDefinitions(definition.resource);
                HotCodeSDKLogger.getLogger().info(Tag.SPRING, "Reloaded bean definitions from " + definition.resource);
                return true;
            } catch (Exception e) {
                HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to reload bean definitions from " + definition.resource, e);
                return false;
            } finally {
                reloading.remove();
            }
        }

        public Resource getResource() {
            return monitor.getResource();
        }

        public String toString() {
            return monitor.toString();
        }
    }
}
