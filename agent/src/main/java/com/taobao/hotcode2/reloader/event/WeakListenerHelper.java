/*
 * Returns the listener given directly or held in a Reference; returns null for a cleared reference
 * or any other object.
 */
package com.taobao.hotcode2.reloader.event;

import java.lang.ref.Reference;

public abstract class WeakListenerHelper {

    public static ClassReloaderListener unwrapClassReloaderListenerRef(Object listener) {
        if (listener instanceof Reference) {
            return (ClassReloaderListener) ((Reference) listener).get();
        } else if (listener instanceof ClassReloaderListener) {
            return (ClassReloaderListener) listener;
        }
        return null;
    }
}
