package com.taobao.hotcode2.adapter.jdk.classloader;

import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.reloader.CRMManager;
import com.taobao.hotcode2.reloader.ClassReloaderManager;

/**
 * Asked first by the patched class loaders (JBoss ModuleClassLoader.findClass, CloudEngine
 * KernelClasspathClassLoader.findLocalClass) before they look in the workspace or in their own
 * repositories. Its answers are the classes the reload engine generates beside a loader's own
 * classes (shadow "$$S$" and assist "$$A$").
 */
public class URLClassLoaderAdapter {

    /**
     * The class for name that the agent keeps for loader, or null when the loader must find it
     * itself.
     */
    public static Class<?> findClass(ClassLoader loader, String name) {
        // Ordinary names skip the manager lookup and go straight to the loader's own search.
        if (!HotCodeConstant.isManageClass(name)) {
            return null;
        }
        ClassReloaderManager manager = CRMManager.getClassReloaderManager(loader);
        // A loader without a manager, or a managed name this manager does not hold, gives null.
        return manager == null ? null : manager.getManageClass(name);
    }
}
