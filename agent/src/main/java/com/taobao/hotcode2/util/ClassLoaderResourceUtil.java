package com.taobao.hotcode2.util;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Resource look-ups for JarUtil, through a given class loader or the current one.
 */
public abstract class ClassLoaderResourceUtil {

    /**
     * The thread's context loader, else the loader of this class.
     */
    public static ClassLoader currentClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassLoaderResourceUtil.class.getClassLoader();
    }

    public static URL getResource(ClassLoader loader, String resourceName) {
        // Uses the loader's normal parent-first lookup. A null loader throws NullPointerException.
        return loader.getResource(resourceName);
    }

    /**
     * Every URL the loader finds for the name, in the loader's order.
     */
    public static List<URL> getResourcesList(ClassLoader loader, String resourceName) throws IOException {
        // Copies the enumeration into a new list, which is empty when nothing is found.
        return Collections.list(loader.getResources(resourceName));
    }
}
