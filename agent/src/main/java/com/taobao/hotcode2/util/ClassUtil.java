package com.taobao.hotcode2.util;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.CodeSource;

public class ClassUtil {

    /**
     * The jar (or, when run from a build folder, the folder) that holds the agent's classes.
     */
    public static File getHotCodeJarPath() {
        try {
            CodeSource codeSource = ClassUtil.class.getProtectionDomain().getCodeSource();
            if (codeSource != null) {
                return new File(codeSource.getLocation().toURI());
            }
            // loaded from the boot class path (the agent jar's Boot-Class-Path), which gives no code
            // source: the jar is the one the system loader finds the class in
            URL url = ClassLoader.getSystemResource(ClassUtil.class.getName().replace('.', '/') + ".class");
            return new File(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
        } catch (Exception e) {
            // Any failure, including a null resource URL or a URL that is not a jar URL, reaches
            // the caller as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The classes followed by one more; null entries and a null array are left out.
     */
    public static Class<?>[] toClassArray(Class<?>[] classes, Class<?> klass) {
        // A null array counts as empty, so the result has between 0 and length + 1 entries.
        int length = classes == null ? 0 : classes.length;
        Class<?>[] result = new Class<?>[length + 1];
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (classes[i] != null) {
                result[count++] = classes[i];
            }
        }
        if (klass != null) {
            result[count++] = klass;
        }
        // The result array was sized for the worst case. Copying only its filled part drops the
        // slots left by skipped nulls, e.g. {A, null} plus B gives {A, B}.
        Class<?>[] trimmed = new Class<?>[count];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }
}
