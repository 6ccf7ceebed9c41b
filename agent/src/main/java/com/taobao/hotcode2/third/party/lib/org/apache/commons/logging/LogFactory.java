/*
 * Both lookups ignore their argument and return one shared logger, so every class and every name
 * gets the identical instance.
 */
package com.taobao.hotcode2.third.party.lib.org.apache.commons.logging;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.logging.impl.NoOpLog;

/**
 * Stub LogFactory implementation that always returns a no-op logger.
 */
@SuppressWarnings("unused")
public class LogFactory {
    /**
     * Built once when the class loads; no logger here carries a per-class or per-name setting.
     */
    private static final Log NO_OP_LOG = new NoOpLog();

    public static Log getLog(Class<?> clazz) {
        return NO_OP_LOG;
    }

    public static Log getLog(String name) {
        return NO_OP_LOG;
    }
}
