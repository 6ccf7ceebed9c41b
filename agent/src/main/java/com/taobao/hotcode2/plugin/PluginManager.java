/*
 * Extracts the plug-in jars packed in the agent jar into a folder under the user's home, then
 * starts the enabled preload-instrument plug-ins for the system class loader. getPluginPaths does
 * the extraction once and keeps the list of plug-in folders in a static field. startPlugins walks
 * that list and, for each folder, builds a PluginClassLoader and checks the plug-in's switch and
 * dependencies. It then appends the plug-in's jars to the system class loader's search and starts
 * it. PluginLoadUtil feeds each archive entry to a ZipEntryProcessor.
 */
package com.taobao.hotcode2.plugin;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.config.Configuration;
import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.resource.ClassLoaderResourcePath;
import com.taobao.hotcode2.util.ClassUtil;
import com.taobao.hotcode2.util.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginManager {

    /**
     * The agent jar holds each plug-in as plugins/&lt;name&gt;/*.jar; they are extracted to
     * ~/.norbetro/plugins/&lt;name&gt;/, the folder a PluginClassLoader reads.
     */
    private static final String PLUGINS_ENTRY = "plugins/";

    private static List<String> pluginPaths;

    /**
     * The folder of every plug-in packed in the agent jar, extracted afresh on the first call; empty
     * when the agent does not run from a jar.
     */
    public static synchronized List<String> getPluginPaths() {
        // The result is cached under the class lock. A failed extraction still caches whatever
        // folders it gathered, so later calls never retry it.
        if (pluginPaths != null) {
            return pluginPaths;
        }
        final File agentJar = ClassUtil.getHotCodeJarPath();
        final File pluginsBase = new File(System.getProperty("user.home") + File.separator + ".norbetro"
                + File.separator + "plugins");
        final Set<String> paths = new LinkedHashSet<String>();
        try {
            // The whole plugins folder is removed first, so jars of plug-ins no longer packed do
            // not linger from an earlier run.
            PluginArchiver.deleteDir(pluginsBase);
            PluginLoadUtil.process(agentJar, new ZipEntryProcessor() {
                @Override
                public void process(ZipEntry zipEntry) throws IOException {
                    String name = zipEntry.getName();
                    // Only jar entries under plugins/ count. For example, "plugins/foo/foo.jar" is
                    // written to pluginsBase/foo/foo.jar and pluginsBase/foo is recorded.
                    if (name.startsWith(PLUGINS_ENTRY) && name.endsWith(".jar")) {
                        File jar = new File(pluginsBase, name.substring(PLUGINS_ENTRY.length()));
                        PluginArchiver.unArchive(new URL("jar:" + agentJar.toURI().toURL() + "!/" + name)
                                .openStream(), jar);
                        // The set keeps a folder holding several jars only once, in first-seen
                        // order.
                        paths.add(jar.getParent());
                    }
                }
            });
        } catch (Throwable e) {
            // Any failure ends the extraction; folders recorded before it stay in the list.
            HotCodeSDKLogger.getLogger().error("failed to extract plugins from " + agentJar, e);
        }
        pluginPaths = new ArrayList<String>(paths);
        return pluginPaths;
    }

    /**
     * Starts, for the application's loader, every plug-in the configuration enables (all when it
     * names none) whose plugin.properties says pluginEnable=true and whose dependencies that loader
     * holds. Its jars join the system class loader's search first: the code it injects into
     * application classes names its classes.
     */
    public static void startPlugins(Instrumentation inst) {
        ClassLoader appLoader = ClassLoader.getSystemClassLoader();
        Configuration config = ConfigurationFactory.getInstance();
        // An empty configured list means every plug-in runs. Each plug-in name is still registered
        // through addPlugin before this filter applies.
        boolean all = config.getConfigedEarlyInitPlugins().isEmpty();
        for (String path : getPluginPaths()) {
            File dir = new File(path);
            String name = dir.getName();
            config.addPlugin(name);
            if (!all && !config.getConfigedEarlyInitPlugins().contains(name)) {
                continue;
            }
            try {
                // dir.getParent() is the plugins base folder, and name is the plug-in's own folder
                // name.
                PluginClassLoader loader = new PluginClassLoader(dir.getParent(), name);
                if (!loader.isPluginEnable()) {
                    HotCodeSDKLogger.getLogger().info("plugin " + name + " is disabled by its plugin.properties");
                    continue;
                }
                Plugin plugin = loader.getPlugin();
                if (!(plugin instanceof PreloadInstrumentPlugin)) {
                    continue;
                }
                PreloadInstrumentPlugin preloadPlugin = (PreloadInstrumentPlugin) plugin;
                if (!preloadPlugin.checkDependencies(new ClassLoaderResourcePath(appLoader))) {
                    HotCodeSDKLogger.getLogger().info("plugin " + name + " is not started: its dependencies are absent");
                    continue;
                }
                // Only URLs that resolve to regular files are appended; directories are skipped.
                for (URL url : loader.getURLs()) {
                    File jar = ResourceUtils.getFile(url);
                    if (jar.isFile()) {
                        inst.appendToSystemClassLoaderSearch(new JarFile(jar));
                    }
                }
                preloadPlugin.start(appLoader);
                // The plug-in is recorded as early-init only after start returns without throwing.
                config.addEarlyInitPlugin(name);
                HotCodeSDKLogger.getLogger().info("plugin " + name + " started");
            } catch (Throwable e) {
                // A failure skips only this plug-in; the loop goes on with the next folder.
                HotCodeSDKLogger.getLogger().error("failed to start plugin " + name, e);
            }
        }
    }

    public interface ZipEntryProcessor {

        void process(ZipEntry zipEntry) throws IOException;
    }

    public static class PluginLoadUtil {

        /**
         * Hands every entry of the archive to the processor, in the archive's order.
         */
        public static void process(File archive, ZipEntryProcessor processor) throws IOException {
            // The zip file is closed in the finally block even when a processor throws, and that
            // exception still propagates to the caller.
            ZipFile zipFile = new ZipFile(archive);
            try {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    processor.process(entries.nextElement());
                }
            } finally {
                zipFile.close();
            }
        }
    }
}
