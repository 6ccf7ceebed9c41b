/*
 * Provides the single process-wide Reloader. The static initializer loads the implementation class
 * by name through reflection. If loading or construction throws, the error is logged and a
 * built-in Reloader is used instead, which reports nothing as reloadable, ignores listeners and
 * events, and returns false or null. getInstance therefore never returns null.
 */
package com.taobao.hotcode2.reloader;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.reloader.event.ClassReloaderEvent;
import com.taobao.hotcode2.reloader.event.ClassReloaderListener;

import java.lang.ref.WeakReference;
import java.security.ProtectionDomain;

public abstract class ReloaderFactory {

    /**
     * Resolved by Class.forName through this class's loader and needs an accessible no-arg
     * constructor.
     */
    private static final String RELOADER_IMPLEMENT_NAME = "com.taobao.hotcode2.integration.reloader.DefaultReloaderImpl";

    /**
     * Assigned only in the static initializer.
     */
    private static Reloader instance;

    static {
        try {
            instance = (Reloader) Class.forName(RELOADER_IMPLEMENT_NAME).newInstance();
        } catch (Throwable e) {
            HotCodeSDKLogger.getLogger().error("failed to create " + RELOADER_IMPLEMENT_NAME + " instance : " + e.getMessage(), e);
        }
        // Also covers the case where reflection throws, leaving instance unassigned.
        if (instance == null) {
            instance = new Reloader() {
                @Override
                public boolean isReloadableClass(Class<?> klass) {
                    // With no class reloadable, the rest of the fallback can simply skip its work.
                    return false;
                }

                @Override
                public void addClassReloaderListener(ClassReloaderListener listener) {
                    //skip
                    return;
                }

                @Override
                public void fireClassReloader(ClassReloaderEvent event, Class<?> klass) {
                    //skip
                    return;
                }

                @Override
                public boolean checkAndReload(Class<?> klass) {
                    //skip
                    return false;
                }

                @Override
                public void addClassReloaderListener(Class<?> klass, ClassReloaderListener listener) {
                    //skip
                    return;
                }

                @Override
                public void addClassReloaderListener(Class<?>[] klass, ClassReloaderListener listener) {
                    //skip
                    return;
                }

                @Override
                public void addDependencyReloaderListener(Class<?> klass, Class<?>[] dependencies, ClassReloaderListener listener) {
                    //skip
                    return;
                }

                @Override
                public boolean isReloadingClass(Class<?> klass) {
                    //skip
                    return false;
                }

                // Callers must handle null here, because the fallback defines no class.
                @Override
                public Class<?> defineReloadableClass(ClassLoader loader, String name, byte[] data, Object target, ProtectionDomain pd) {
                    //skip
                    return null;
                }

                @Override
                public void redefineReloadableClass(Class<?> target, byte[] data, Object generator) {
                    //skip
                }

                @Override
                public void addClassReloaderListener(WeakReference<ClassReloaderListener> listener) {
                    //skip
                }

                @Override
                public void addClassReloaderListener(Class<?> klass, WeakReference<ClassReloaderListener> listener) {
                    //skip
                }

                @Override
                public void addClassReloaderListener(Class<?>[] klass, WeakReference<ClassReloaderListener> listener) {
                    //skip
                }

                @Override
                public void addDependencyReloaderListener(Class<?> klass, Class<?>[] dependencies, WeakReference<ClassReloaderListener> listener) {
                    //skip
                }
            };
        }
    }

    /**
     * Never null, whichever branch the initializer took.
     */
    public static Reloader getInstance() {
        return instance;
    }
}
