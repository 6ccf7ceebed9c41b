package com.taobao.hotcode2.integration;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ClassLoaderContext {

    /**
     * Entries are never removed here, and the loader keys are held strongly for as long as this
     * class is loaded.
     */
    private static final ConcurrentMap<ClassLoader, ClassLoaderContext> CONTEXTS = new ConcurrentHashMap<ClassLoader, ClassLoaderContext>();

    private final ConcurrentMap<Object, Object>                         classLoaderLocals;

    private ClassLoaderContext() {
        classLoaderLocals = new ConcurrentHashMap<Object, Object>();
    }

    /**
     * A null loader throws NullPointerException, because ConcurrentHashMap rejects null keys.
     */
    public static ClassLoaderContext getContext(ClassLoader classLoader) {
        ClassLoaderContext context = CONTEXTS.get(classLoader);
        if (context == null) {
            context = new ClassLoaderContext();
            // putIfAbsent lets the first stored context win, so every caller for one loader ends
            // up with the same instance.
            ClassLoaderContext existing = CONTEXTS.putIfAbsent(classLoader, context);
            // another thread registered a context first; use the shared one
            if (existing != null) {
                context = existing;
            }
        }
        return context;
    }

    /**
     * Null keys or values throw NullPointerException, for the same ConcurrentHashMap reason.
     */
    public void put(Object key, Object value) {
        classLoaderLocals.put(key, value);
    }

    /**
     * @return This method may return null if the classLoaderLocal is not
     *         initialized for a ClassLoader
     */
    public Object get(Object key) {
        return classLoaderLocals.get(key);
    }

}
