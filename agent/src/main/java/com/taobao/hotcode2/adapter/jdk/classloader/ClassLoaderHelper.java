package com.taobao.hotcode2.adapter.jdk.classloader;

import com.taobao.hotcode2.reloader.ClassReloader;

import java.net.URLClassLoader;

public class ClassLoaderHelper {

    /**
     * The name under which the workspace holds the class file of an inner class: one that a
     * reload renumbered ("a.Outer$1$$V2") is the new version's "a.Outer$1"; any other name stands
     * as it is.
     */
    public static String transformAnonymousInnerClassName(String className, URLClassLoader classLoader) {
        // Everything from the last mark on is dropped, so the version number never reaches the
        // workspace lookup.
        int index = className.lastIndexOf(ClassReloader.RENUMBERED_CLASS_MARK);
        return index == -1 ? className : className.substring(0, index);
    }
}
