package com.taobao.hotcode2.integration.cloudengine.support;

import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.config.impl.WorkspaceResourceMapping;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jar files that lie in the workspace's mapped folders, added to the class path of a
 * CloudEngine application loader (injected into KernelAceClassLoader): init() when the loader is
 * built, checkLibChange() when it misses a class, so a jar put there while the application runs
 * is found.
 */
public class LibChangeChecker {

    /**
     * Guarded by the class lock, since every method that touches it is static synchronized.
     * Nothing is ever removed, so a jar that is deleted and put back is not reported again.
     */
    private static final Set<File> knownJars = new HashSet<File>();

    /**
     * Every jar in the mapped folders now.
     */
    public static synchronized List<URL> init() throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        for (File jar : listJars()) {
            // Calling init again returns every jar once more, not only the new ones.
            knownJars.add(jar);
            urls.add(jar.toURI().toURL());
        }
        return urls;
    }

    /**
     * The jars that appeared since init() or the previous check; empty when none did.
     */
    public static synchronized List<URL> checkLibChange() throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        for (File jar : listJars()) {
            if (knownJars.add(jar)) {
                urls.add(jar.toURI().toURL());
            }
        }
        return urls;
    }

    /**
     * Only the top level of each folder is read: the check runs on every missed class.
     */
    private static List<File> listJars() {
        List<File> jars = new ArrayList<File>();
        for (WorkspaceResourceMapping mapping : ConfigurationFactory.getInstance().getResourceMappings().values()) {
            // listFiles returns null when the dest path is missing or not a directory; that
            // mapping is then skipped.
            File[] files = new File(mapping.getDest()).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".jar")) {
                    jars.add(file);
                }
            }
        }
        return jars;
    }
}
