/*
 * Map key that compares listeners by the identity of what they point to, not by their own equals:
 * a DependencyClassReloaderListener is replaced by its target, and then any weak reference wrapper
 * is unwrapped.
 */
package com.taobao.hotcode2.integration.reloader;

import com.taobao.hotcode2.reloader.event.DependencyClassReloaderListener;
import com.taobao.hotcode2.reloader.event.WeakListenerHelper;

class ListenerKey {

    private final Object obj;

    public ListenerKey(Object obj) {
        this.obj = obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(getTarget(obj));
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ListenerKey)
                && (getTarget(this.obj) == getTarget(((ListenerKey) obj).obj));
    }

    /**
     * hashCode and equals both go through this, so a wrapper and its target get the same hash and
     * compare equal.
     */
    private static Object getTarget(Object obj) {
        Object target = obj;
        if (obj instanceof DependencyClassReloaderListener) {
            target = ((DependencyClassReloaderListener) obj).getTarget();
        }
        return WeakListenerHelper.unwrapClassReloaderListenerRef(target);
    }

}
