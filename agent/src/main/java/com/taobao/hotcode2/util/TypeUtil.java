/*
 * Turns a dotted class name into the resource path that a class loader's getResource takes for its
 * class file.
 */
package com.taobao.hotcode2.util;

public class TypeUtil {

    /**
     * "a.b.C" gives "a/b/C.class".
     */
    public static String getClassResourceName(String className) {
        return className.replace('.', '/') + ".class";
    }
}
