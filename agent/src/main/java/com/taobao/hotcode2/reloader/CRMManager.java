package com.taobao.hotcode2.reloader;

import com.taobao.hotcode2.util.HotCodeUtil;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the class reloader managers: one per application class loader, each under a numeric
 * index that generated code can carry as a constant.
 */
public class CRMManager {

    /**
     * Read and written only while holding the CRMManager class monitor, as WeakHashMap is not
     * thread-safe; a loader that is collected drops out of it.
     */
    private static final Map<ClassLoader, Long> INDEXES = new WeakHashMap<ClassLoader, Long>();

    /**
     * Concurrent, so a manager can be found by index without the monitor.
     */
    private static final Map<Long, ClassReloaderManager> MANAGERS = new ConcurrentHashMap<Long, ClassReloaderManager>();

    /**
     * Starts at 1 and only grows, so an index is never handed out twice.
     */
    private static long nextIndex = 1;

    /**
     * The index of the loader's manager; the manager is created on the first call.
     */
    public static synchronized Long getIndex(ClassLoader classLoader) {
        Long index = INDEXES.get(classLoader);
        if (index == null) {
            index = nextIndex++;
            // Both maps are filled before the index is returned, so every index handed out finds
            // its manager.
            MANAGERS.put(index, new ClassReloaderManager(index, classLoader));
            INDEXES.put(classLoader, index);
        }
        return index;
    }

    public static ClassReloaderManager getClassReloaderManager(Long index) {
        // A null index gives null, which lets the ClassLoader overload pass an unknown loader
        // straight through.
        return index == null ? null : MANAGERS.get(index);
    }

    /**
     * Null when no class of the loader was made reloadable.
     */
    public static ClassReloaderManager getClassReloaderManager(ClassLoader classLoader) {
        Long index;
        synchronized (CRMManager.class) {
            index = INDEXES.get(classLoader);
        }
        return getClassReloaderManager(index);
    }

    /**
     * Null when the class was not made reloadable.
     */
    public static ClassReloader getClassReloader(Class<?> klass) {
        ClassReloaderManager manager = getClassReloaderManager(klass.getClassLoader());
        if (manager == null) {
            return null;
        }
        // The manager is keyed by internal name: a.b.C becomes a/b/C.
        return manager.getClassReloader(manager.getIndex(HotCodeUtil.getInternalName(klass.getName())));
    }

    public static boolean isHotCodeTransform4ReloadClass(Class<?> klass) {
        return getClassReloader(klass) != null;
    }

    public static boolean isHotCodeTransform4ReloadClass(ClassLoader classLoader, String className) {
        ClassReloaderManager manager = getClassReloaderManager(classLoader);
        return manager != null && manager.getIndex(HotCodeUtil.getInternalName(className)) != null;
    }
}
