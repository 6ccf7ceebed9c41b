/*
 * Operations of the class reload service: querying whether a class is reloadable or is being
 * reloaded, registering listeners, firing events, checking and reloading a class, and defining or
 * redefining reloadable classes. ReloaderFactory supplies the instance, and the listeners in the
 * event package call isReloadingClass and checkAndReload on it.
 */
package com.taobao.hotcode2.reloader;

import com.taobao.hotcode2.reloader.event.ClassReloaderEvent;
import com.taobao.hotcode2.reloader.event.ClassReloaderListener;

import java.lang.ref.WeakReference;
import java.security.ProtectionDomain;

public interface Reloader {

    boolean isReloadableClass(Class<?> klass);

    boolean isReloadingClass(Class<?> klass);

    void addClassReloaderListener(ClassReloaderListener listener);

    /**
     * Each listener overload has a WeakReference form; WeakListenerHelper unwraps either form.
     */
    void addClassReloaderListener(WeakReference<ClassReloaderListener> listener);

    void addClassReloaderListener(Class<?> klass, ClassReloaderListener listener);

    void addClassReloaderListener(Class<?> klass, WeakReference<ClassReloaderListener> listener);

    /**
     * The array forms register one listener for several classes at once.
     */
    void addClassReloaderListener(Class<?>[] klass, ClassReloaderListener listener);

    void addClassReloaderListener(Class<?>[] klass, WeakReference<ClassReloaderListener> listener);

    /**
     * Registers a listener that runs when the given dependencies of a class are reloaded.
     */
    void addDependencyReloaderListener(Class<?> klass, Class<?>[] dependencies, ClassReloaderListener listener);

    void addDependencyReloaderListener(Class<?> klass, Class<?>[] dependencies, WeakReference<ClassReloaderListener> listener);

    void fireClassReloader(ClassReloaderEvent event, Class<?> klass);

    boolean checkAndReload(Class<?> klass);

    public Class<?> defineReloadableClass(final ClassLoader loader,
                                          final String name,
                                          final byte[] data,
                                          final Object target,
                                          final ProtectionDomain pd);

    void redefineReloadableClass(final Class<?> target,
                                 final byte[] data,
                                 final Object generator);
}
