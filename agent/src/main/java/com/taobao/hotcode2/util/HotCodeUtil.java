package com.taobao.hotcode2.util;

public class HotCodeUtil {

    /**
     * "a.b.C" gives "a/b/C".
     */
    public static String getInternalName(String className) {
        return className.replace('.', '/');
    }

    /**
     * "a/b/C" gives "a.b.C".
     */
    public static String getClassName(String internalName) {
        return internalName.replace('/', '.');
    }
}
