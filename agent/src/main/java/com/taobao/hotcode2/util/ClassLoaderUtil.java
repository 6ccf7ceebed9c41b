/*
 * Calls ClassLoader's protected defineClass, getPackage, definePackage and findLoadedClass through
 * reflection, so classes can be defined straight into an arbitrary loader. The Method handles are
 * looked up and made accessible once, in the static initializer, and then shared by all calls.
 * defineClass checks findLoaded first, makes sure the package exists, and then defines the class.
 * If the definition throws, it checks findLoaded again.
 */
package com.taobao.hotcode2.util;

import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;

/**
 * Reflective access to the protected ClassLoader methods.
 */
public class ClassLoaderUtil {
    private final static Logger logger = LoggerFactory.getLogger(ClassLoaderUtil.class);
    private static Class<?> STRING = String.class;
    private static Class<?> BYTE_ARRAY = byte[].class;
    private static Class<?> PROTECTION_DOMAIN = ProtectionDomain.class;
    private static Class<?> CLASSLOADER = ClassLoader.class;
    private static Class<?> URL = URL.class;
    /**
     * Assigned once by the static block below; never reassigned afterwards.
     */
    private static Method DEFINE_CLASS_METHOD;
    private static Method GET_PACKAGE_METHOD;
    private static Method DEFINE_PACKAGE_METHOD;
    private static Method FIND_LOADED_CLASS_METHOD;

    static {
        try {
            DEFINE_CLASS_METHOD = CLASSLOADER.getDeclaredMethod("defineClass", STRING, BYTE_ARRAY,
                    int.class, int.class, PROTECTION_DOMAIN);
            DEFINE_CLASS_METHOD.setAccessible(true);
            GET_PACKAGE_METHOD = CLASSLOADER.getDeclaredMethod("getPackage", STRING);
            GET_PACKAGE_METHOD.setAccessible(true);
            DEFINE_PACKAGE_METHOD = CLASSLOADER.getDeclaredMethod("definePackage", STRING, STRING,
                    STRING, STRING, STRING, STRING, STRING, URL);
            DEFINE_PACKAGE_METHOD.setAccessible(true);
            FIND_LOADED_CLASS_METHOD = CLASSLOADER.getDeclaredMethod("findLoadedClass", STRING);
            FIND_LOADED_CLASS_METHOD.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // Throwing here fails class initialization, so any later use of this class fails as
            // well.
            throw new RuntimeException(e);
        }
    }

    /**
     * 定义类
     */
    public static Class<?> defineClass(ClassLoader classLoader, String name, byte[] codes,
            ProtectionDomain protectionDomain) {
        // Returning an already loaded class avoids the duplicate-definition error that defineClass
        // would throw.
        Class<?> loadedClass = findLoaded(classLoader, name);
        if (loadedClass != null) {
            return loadedClass;
        }

        try {
            // Example: "a.b.C" gives prefix "a.b". A name with no dot is in the default package
            // and skips the package step.
            int lastIndex = name.lastIndexOf('.');

            if (lastIndex != -1) {
                String prefix = name.substring(0, lastIndex);
                // Locking on the loader makes the check-then-define package pair atomic among
                // callers of this method, so two threads cannot both define the same package.
                synchronized (classLoader) {
                    Object pack = GET_PACKAGE_METHOD.invoke(classLoader, prefix);
                    if (pack == null) {
                        definePackage(classLoader, name, prefix);
                    }
                }
            }
            // Defines the whole array, from offset 0 through codes.length.
            return (Class<?>) DEFINE_CLASS_METHOD.invoke(classLoader, name, codes, 0, codes.length,
                    protectionDomain);
        } catch (Exception e) {
            // Another thread may have defined the name meanwhile; its class is the answer.
            loadedClass = findLoaded(classLoader, name);
            if (loadedClass != null) {
                return loadedClass;
            }
            // Any other failure is logged and turns into a null return.
            logger.warn("Failed to define class: " + name + ", classLoader: " + classLoader, e);
        }
        return null;
    }

    private static void definePackage(ClassLoader classLoader, String name, String prefix)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Only the package name is passed; the specification, implementation and seal arguments
        // are all null.
        DEFINE_PACKAGE_METHOD.invoke(classLoader, prefix, null, null, null, null, null, null, null);
    }

    /**
     * Any failure, such as an unusable loader argument, yields null, the same result as "not
     * loaded".
     */
    public static Class<?> findLoaded(ClassLoader classLoader, String name) {
        try {
            return (Class<?>) FIND_LOADED_CLASS_METHOD.invoke(classLoader, name);
        } catch (InvocationTargetException e) {
        } catch (Throwable e) {
        }
        return null;
    }
}
