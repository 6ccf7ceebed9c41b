package com.taobao.hotcode2.adapter.jdk.classloader;

/**
 * Asked first by the patched class loaders (JBoss ModuleClassLoader.findClass, CloudEngine
 * KernelClasspathClassLoader.findLocalClass) before they look in the workspace or in their own
 * repositories. Its answers are the classes the reload engine generates beside a loader's own
 * classes (shadow "$$S$" and assist "$$A$"); no loader holds such classes yet, so every name is
 * left to the loader.
 */
public class URLClassLoaderAdapter {

    /**
     * The class for name that the agent keeps for loader, or null when the loader must find it
     * itself.
     */
    public static Class<?> findClass(ClassLoader loader, String name) {
        return null;
    }
}
