package com.taobao.hotcode2.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Weak holders, so that the agent's listeners and registries never keep application objects or
 * classes alive.
 */
public class WeakUtil {

    /**
     * Declared as WeakReference so that injected source picks the overloads that take one.
     */
    public static WeakReference<Object> weak(Object object) {
        return new WeakReference<Object>(object);
    }

    /**
     * Copies the classes into a set that drops each class once nothing else reaches it. Later
     * changes to the given set don't reach the copy.
     */
    public static Set<Class<?>> createWeakHashSet(Set<Class<?>> classes) {
        Set<Class<?>> set = Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>());
        set.addAll(classes);
        return set;
    }
}
