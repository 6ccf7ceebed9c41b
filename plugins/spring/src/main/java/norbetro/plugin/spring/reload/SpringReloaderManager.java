package norbetro.plugin.spring.reload;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.res.ResourceMonitorable;
import com.taobao.hotcode2.res.impl.MonitorResource;
import com.taobao.hotcode2.res.impl.URLResource;

import com.taobao.hotcode2.util.ReflectionUtil;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.util.ClassUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows, for each bean factory, the XML resource that defined each bean and the reader that read
 * it. A bean's monitor reports a change of that file and, before it does, reads the file again
 * into the same factory, so that the bean's definition is the new one (the live beans stay).
 */
public class SpringReloaderManager {

    /** registry -> bean name -> the reader and resource that defined it */
    private static final Map<BeanDefinitionRegistry, Map<String, XmlDefinition>> definitions =
            new WeakHashMap<BeanDefinitionRegistry, Map<String, XmlDefinition>>();

    /** true while a changed file is read again on this thread */
    private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

    /** for each read going on on this thread (a file imports others), the names there were before */
    private static final ThreadLocal<LinkedList<Set<String>>> reading = new ThreadLocal<LinkedList<Set<String>>>();

    /** Called when the reader starts to read a resource. */
    public static void startReading(XmlBeanDefinitionReader reader) {
        // During a re-read nothing is recorded, so names keep the definition they were first
        // claimed by.
        if (isReloading()) {
            return;
        }
        // One stack per thread. A nested read, such as an imported file, pushes its own snapshot
        // above the outer one.
        if (reading.get() == null) {
            reading.set(new LinkedList<Set<String>>());
        }
        reading.get().push(new HashSet<String>(Arrays.asList(reader.getRegistry().getBeanDefinitionNames())));
    }

    /**
     * Called when the reader has read the resource: the names that the registry did not have before
     * and that no resource has claimed yet are this one's (an imported file, read inside, has
     * claimed its own first).
     */
    public static void addDefinitions(XmlBeanDefinitionReader reader, org.springframework.core.io.Resource resource) {
        LinkedList<Set<String>> started = reading.get();
        if (isReloading() || started == null || started.isEmpty()) {
            return;
        }
        // Pops the snapshot pushed by the matching startReading. Nested reads finish first, so
        // they pop first.
        Set<String> before = started.pop();
        BeanDefinitionRegistry registry = reader.getRegistry();
        synchronized (definitions) {
            Map<String, XmlDefinition> names = definitions.get(registry);
            if (names == null) {
                names = new HashMap<String, XmlDefinition>();
                definitions.put(registry, names);
            }
            XmlDefinition definition = null;
            for (String name : registry.getBeanDefinitionNames()) {
                // Example: A imports B. B finishes first and claims its new beans, so A claims
                // only the remaining new names.
                if (!before.contains(name) && !names.containsKey(name)) {
                    // One XmlDefinition is shared by every name this read claimed.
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
            // Found only when the bean factory is the same object that served as the reader's
            // registry.
            Map<String, XmlDefinition> names = definitions.get(beanFactory);
            definition = names == null ? null : names.get(beanName);
        }
        if (definition == null) {
            return null;
        }
        try {
            // A new monitor is built on every call.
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

    /**
     * Reads the resource again as the reader did, into its registry; a definition that replaces
     * one goes straight into the factory's map, so that the factory does not destroy the live
     * singleton (and every bean that depends on it) as registerBeanDefinition would.
     */
    private static void reread(XmlBeanDefinitionReader reader, org.springframework.core.io.Resource resource)
            throws Exception {
        final BeanDefinitionRegistry registry = reader.getRegistry();
        BeanDefinitionRegistry target = registry;
        // Other registry types get no proxy, so their existing definitions go through the normal
        // registerBeanDefinition.
        if (registry instanceof DefaultListableBeanFactory) {
            target = (BeanDefinitionRegistry) Proxy.newProxyInstance(registry.getClass().getClassLoader(),
                    ClassUtils.getAllInterfaces(registry), new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // New names pass through to the real registry. Only names that already
                            // exist bypass normal registration.
                            if (method.getName().equals("registerBeanDefinition")
                                    && registry.containsBeanDefinition((String) args[0])) {
                                ((Map) ReflectionUtil.getFieldValue(DefaultListableBeanFactory.class, registry,
                                        "beanDefinitionMap")).put(args[0], args[1]);
                                // Without this, the factory would keep serving the stale merged
                                // definition for this name.
                                ReflectionUtil.invoke(AbstractBeanFactory.class, registry, "clearMergedBeanDefinition",
                                        new Object[] { args[0] });
                                return null;
                            }
                            try {
                                return method.invoke(registry, args);
                            } catch (InvocationTargetException e) {
                                // Unwraps the reflective wrapper, so callers see the registry's
                                // own exception.
                                throw e.getCause();
                            }
                        }
                    });
        }
        // the same settings (resolvers, resource loader...) over the other registry
        XmlBeanDefinitionReader copy = new XmlBeanDefinitionReader(target);
        // Walks up from XmlBeanDefinitionReader, copying every non-static, non-final field. Final
        // fields keep whatever the copy's constructor set.
        for (Class<?> c = XmlBeanDefinitionReader.class; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(copy, field.get(reader));
                }
            }
        }
        // The copy is also a transformed reader, but its hooks return at once because isReloading
        // is true.
        copy.loadBeanDefinitions(resource);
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
            // Set before the re-read so the reader hooks skip recording. It is removed in finally
            // so later reads on this thread record again.
            reloading.set(Boolean.TRUE);
            try {
                reread(definition.reader, definition.resource);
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
