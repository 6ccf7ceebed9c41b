package com.taobao.norbetro.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;

public class ClassLoaderUtil {

    private static Class<?> STRING = String.class;

    private static Class<?> BYTE_ARRAY = byte[].class;

    private static Class<?> PROTECTION_DOMAIN = ProtectionDomain.class;

    private static Class<?> CLASSLOADER = ClassLoader.class;

    private static Class<?> URL = URL.class;

    private static Method DEFINE_CLASS_METHOD;

    private static Method GET_PACKAGE_METHOD;

    private static Method DEFINE_PACKAGE_METHOD;

    private static Method FIND_LOADED_CLASS_METHOD;

    static {
        // These ClassLoader methods are protected, so they are opened reflectively once; a missing
        // one fails class initialization.
        try {
            DEFINE_CLASS_METHOD = CLASSLOADER.getDeclaredMethod("defineClass", STRING, BYTE_ARRAY, int.class, int.class, PROTECTION_DOMAIN);
            DEFINE_CLASS_METHOD.setAccessible(true);

            GET_PACKAGE_METHOD = CLASSLOADER.getDeclaredMethod("getPackage", STRING);
            GET_PACKAGE_METHOD.setAccessible(true);

            DEFINE_PACKAGE_METHOD = CLASSLOADER.getDeclaredMethod("definePackage", STRING, STRING, STRING, STRING
                    , STRING, STRING, STRING, URL);
            DEFINE_PACKAGE_METHOD.setAccessible(true);

            FIND_LOADED_CLASS_METHOD = CLASSLOADER.getDeclaredMethod("findLoadedClass", STRING);
            FIND_LOADED_CLASS_METHOD.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the class already loaded under this name if there is one, else defines it from
     * codes; any failure is printed and yields null.
     */
    public static Class<?> defineClass(ClassLoader classLoader, String name, byte[] codes, ProtectionDomain protectionDomain) {
        Class<?> loadedClass = findLoaded(classLoader, name);
        if(loadedClass != null) {
            return loadedClass;
        }

        try {
            // Default-package names have no dot and need no package.
            int i = name.lastIndexOf('.');
            if (i != -1) {
                String prefix = name.substring(0, i);
                // Locking the loader stops two threads from both defining the same package.
                synchronized (classLoader) {
                    // define the package first if the class loader doesn't know it yet
                    Object object = GET_PACKAGE_METHOD.invoke(classLoader, prefix);
                    if(object == null) {
                        definePackageMethods(classLoader, name, prefix);
                    }
                }
            }
            return (Class<?>) DEFINE_CLASS_METHOD.invoke(classLoader,name, codes, 0, codes.length, protectionDomain);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void definePackageMethods(ClassLoader classLoader, String name, String prefix) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // All version fields and the seal URL are null, leaving the package unsealed.
        DEFINE_PACKAGE_METHOD.invoke(classLoader, prefix, null, null, null, null, null, null, null);
    }

    /**
     * Null both when nothing is loaded under that name and when the lookup throws.
     */
    public static Class<?> findLoaded(ClassLoader classLoader, String className) {
        try {
            return (Class<?>) FIND_LOADED_CLASS_METHOD.invoke(classLoader, className);
        } catch (InvocationTargetException e) {
        } catch (Throwable t) {
        }
        return null;
    }

}
