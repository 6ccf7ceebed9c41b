/*
 * Holds a registered listener object together with its registration index and a priority that is
 * read once, when the value is built.
 */
package com.taobao.hotcode2.integration.reloader;

import com.taobao.hotcode2.reloader.event.ClassReloaderListener;
import com.taobao.hotcode2.reloader.event.WeakListenerHelper;

class ListenerValue {

    private final Object obj;
    private final int priority;
    private final int index;

    public ListenerValue(Object obj, int index) {
        this.obj = obj;
        // The priority is fixed here: it is -1 when the unwrapped listener is null, and later
        // changes to the listener's priority() are not picked up.
        this.priority = getPriority(WeakListenerHelper.unwrapClassReloaderListenerRef(obj));
        this.index = index;
    }

    private static int getPriority(ClassReloaderListener listener) {
        int priority = -1;
        if (listener != null) {
            priority = listener.priority();
        }
        return priority;
    }

    public int getIndex() {
        return index;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Unwraps on each call instead of storing the result.
     */
    public ClassReloaderListener getListener() {
        return WeakListenerHelper.unwrapClassReloaderListenerRef(obj);
    }

}
