/*
 * Holds one callback per thread. Call setCallback before a config run; getCallback returns null
 * when none is set. clearCallback removes the callback, so a reused thread does not carry it into
 * a later run.
 */
package com.taobao.hotcode2.antx.config;

import com.taobao.hotcode2.antx.config.generator.HotCode2ConfigGeneratorCallback;

/**
 * Holds the callback of the auto-config run on the current thread.
 */
public class HotCode2Local {

    private static final ThreadLocal<HotCode2ConfigGeneratorCallback> CALLBACK = new ThreadLocal<HotCode2ConfigGeneratorCallback>();

    public static void setCallback(HotCode2ConfigGeneratorCallback callback) {
        CALLBACK.set(callback);
    }

    public static HotCode2ConfigGeneratorCallback getCallback() {
        return CALLBACK.get();
    }

    public static void clearCallback() {
        CALLBACK.remove();
    }
}
