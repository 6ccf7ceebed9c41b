/*
 * On CLASS_BEFORE_RELOADED, asks the Reloader to check and reload each dependency before the class
 * itself proceeds. It ignores every other event and holds the dependency set strongly as given.
 */
package com.taobao.hotcode2.reloader.event;

import com.taobao.hotcode2.reloader.ReloaderFactory;

import java.util.Collection;
import java.util.Set;

public class MultiCheckReloaderListener implements ClassReloaderListener {

    private final Collection<Class<?>> dependencies;

    public MultiCheckReloaderListener(Set<Class<?>> dependencies) {
        this.dependencies = dependencies;
    }

    @Override
    public void onClassEvent(ClassReloaderEvent event, Class<?> klass) {
        if (event == ClassReloaderEvent.CLASS_BEFORE_RELOADED) {
            //check & reload all dependency classes.
            for (Class<?> dependency : dependencies) {
                    ReloaderFactory.getInstance().checkAndReload(dependency);
            }
        }
    }

    @Override
    public int priority() {
        // Fixed at 0 whatever the dependencies are.
        return 0;
    }
}
