/*
 * Gives all SDK code one shared logger, created once when the class is initialized and returned
 * unchanged by getLogger.
 */
package com.taobao.hotcode2;

import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;

/**
 * HotCode SDK Logger
 *
 */
public class HotCodeSDKLogger {
    private static Logger LOGGER = LoggerFactory.getLogger(HotCodeSDKLogger.class);

    public static Logger getLogger() {
        return LOGGER;
    }
}
