/*
 * Forwards reloads of a set of dependency classes to a listener bound to a client class. It holds
 * the client class and the dependencies weakly, and the target listener either directly or inside
 * a Reference. On CLASS_RELOADED it checks whether any other dependency is still being reloaded.
 * Only when none is does it deliver DEPENDENCY_CLASS_RELOADED with the client class, not the
 * reloaded one. priority and toString delegate to the unwrapped target.
 */
package com.taobao.hotcode2.reloader.event;

import com.taobao.hotcode2.reloader.ReloaderFactory;
import com.taobao.hotcode2.util.WeakUtil;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Set;

public class DependencyClassReloaderListener implements ClassReloaderListener {

    private final Reference<Class<?>> klass;

    private final Collection<Class<?>> dependencies;

    private final Object targetListener;

    /**
     * All three arguments are required, and an empty dependency set is rejected.
     */
    public DependencyClassReloaderListener(Class<?> klass, Set<Class<?>> dependencies, Object targetListener) {
        if (klass == null) {
            throw new IllegalArgumentException("Class must be provided");
        }
        if (dependencies == null || dependencies.isEmpty()) {
            throw new IllegalArgumentException("Dependencies must be provided");
        }
        if (targetListener == null) {
            throw new IllegalArgumentException("target listener must be provided");
        }
        this.klass = new WeakReference<Class<?>>(klass);
        // The weak set lets dependency classes be collected; collected classes drop out of the
        // check loop.
        this.dependencies = WeakUtil.createWeakHashSet(dependencies);
        this.targetListener = targetListener;
    }

    @Override
    public void onClassEvent(ClassReloaderEvent event, Class<?> reloadedClass) {
        if (event == ClassReloaderEvent.CLASS_RELOADED) {
            // Example: for dependencies {A, B}, a reload event for A while B is still reloading is
            // dropped. Only an event that arrives when no other dependency is reloading reaches
            // the target.
            if (isReloadingAnyClass(dependencies, reloadedClass)) {
                //jump out client class reload event while dependency class is still being reloading.
                return;
            }
            Class<?> targetClass = klass.get();
            if (targetClass == null) {
                //class has already been collected by gc.
                return;
            }
            // A cleared reference yields null, and the event is dropped.
            ClassReloaderListener listener = WeakListenerHelper.unwrapClassReloaderListenerRef(targetListener);
            if (listener != null) {
                listener.onClassEvent(ClassReloaderEvent.DEPENDENCY_CLASS_RELOADED, targetClass);
            }
        }
    }

    /**
     * Returns false for null input, and also when the only dependency is the reloaded class
     * itself.
     */
    public static boolean isReloadingAnyClass(Collection<Class<?>> dependencies, Class<?> reloadedClass) {
        if (dependencies == null || reloadedClass == null) {
            return false;
        }
        //all dependency should be reloaded before calling client's class hook.
        for (Class<?> dependency : dependencies) {
            // The class whose event is being handled is skipped, so its own reloading state cannot
            // block delivery.
            if (reloadedClass.equals(dependency)) {
                continue;
            }
            if (ReloaderFactory.getInstance().isReloadingClass(dependency)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int priority() {
        ClassReloaderListener listener = WeakListenerHelper.unwrapClassReloaderListenerRef(targetListener);
        if (listener != null) {
            return listener.priority();
        }
        // -1 when the target listener is no longer reachable.
        return -1;
    }

    public Object getTarget() {
        return targetListener;
    }

    public ClassReloaderListener getBindListener() {
        return WeakListenerHelper.unwrapClassReloaderListenerRef(targetListener);
    }

    @Override
    public String toString() {
        return "DependencyClassReloaderListener[" + WeakListenerHelper.unwrapClassReloaderListenerRef(targetListener) + "]";
    }
}
