/*
 * Builds a class loader, once at class load, over the jars packed under lib in the agent jar. The
 * static block clears the user's .norbetro/lib directory and extracts each matching entry there
 * through a jar: URL. It then collects the extracted files' URLs and wraps them in a
 * URLClassLoader published in AUTO_REMOTE_CLASSLOADER, which ConfigurationFactory uses to load its
 * autoconfig class.
 */
package com.taobao.hotcode2.config;

import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.plugin.PluginArchiver;
import com.taobao.hotcode2.plugin.PluginManager;
import com.taobao.hotcode2.util.ClassUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

public class AutoRemoteUtil {

    private static final Logger     log = LoggerFactory.getLogger(AutoRemoteUtil.class);

    /**
     * Stays null if the outer try fails before the assignment; ConfigurationFactory then cannot
     * load from it and skips autoconfig.
     */
    public static ClassLoader AUTO_REMOTE_CLASSLOADER;

    static {
        final File hotcodeJar = ClassUtil.getHotCodeJarPath();
        final List<URL> urls = new ArrayList<URL>();
        final String libPath = System.getProperty("user.home") + File.separator + ".norbetro"
                + File.separator + "lib" + File.separator;

        try {
            // emptied once, before the jars of this agent are copied there
            File libDir = new File(libPath);
            if (libDir.exists()) {
                PluginArchiver.deleteDir(libDir);
            }
            libDir.mkdirs();
            PluginManager.PluginLoadUtil.process(hotcodeJar, new PluginManager.ZipEntryProcessor() {
                @Override
                public void process(ZipEntry zipEntry) throws IOException {
                        // Matches any entry whose path starts with "lib" and ends in ".jar", e.g.
                        // "lib/a.jar", but also "libx.jar".
                        if (zipEntry.getName().startsWith("lib")
                                && zipEntry.getName().endsWith(".jar")) {
                            // A failure on one jar is logged, and that jar is left out of the
                            // loader while the remaining entries are still processed.
                            try {
                                URL libURL = new URL("jar:" + hotcodeJar.toURI().toURL() + "!/"
                                        + zipEntry.getName());
                                // Entry names keep their "lib/" prefix, so a jar lands at
                                // ~/.norbetro/lib/lib/<name>.jar.
                                File libFile = new File(libPath + File.separator
                                        + zipEntry.getName());
                                PluginArchiver.unArchive(libURL.openStream(), libFile);
                                urls.add(libFile.toURI().toURL());
                            } catch (Throwable e) {
                                log.error("Failed to prepare AutoRemote for norbetro", e);
                            }
                        }
                }
            });
            // With no parent given, the URLClassLoader delegates to the system class loader first.
            AUTO_REMOTE_CLASSLOADER = new URLClassLoader(urls.toArray(new URL[0]));
        } catch (Throwable e) {
            log.error("Failed to prepare AutoRemote for norbetro", e);
        }
    }

}
