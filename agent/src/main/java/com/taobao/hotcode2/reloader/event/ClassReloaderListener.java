/*
 * Receives reload events for a class and reports an integer priority.
 */
package com.taobao.hotcode2.reloader.event;

public interface ClassReloaderListener {

    void onClassEvent(ClassReloaderEvent event, Class<?> klass);

    int priority();
}
