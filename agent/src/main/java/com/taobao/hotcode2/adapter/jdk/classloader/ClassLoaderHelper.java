package com.taobao.hotcode2.adapter.jdk.classloader;

import java.net.URLClassLoader;

public class ClassLoaderHelper {

    /**
     * The name under which the workspace holds the class file of an anonymous inner class. No
     * class has been renumbered yet, so every name stands as it is.
     */
    public static String transformAnonymousInnerClassName(String className, URLClassLoader classLoader) {
        return className;
    }
}
