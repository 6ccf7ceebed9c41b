/*
 * Keeps a static registry of loggers keyed by name. Class initialisation creates two INFO-level
 * loggers that write to daily files, ROOT and the SDK logger. getLogger resolves any other name to
 * the logger of its longest registered dotted prefix, falls back to ROOT, and caches that result
 * under the full name.
 */
package com.taobao.hotcode2.logging;

import com.taobao.hotcode2.logging.impl.HotCode2Logger;

import java.util.concurrent.ConcurrentHashMap;

public abstract class LoggerFactory {

    private static final ConcurrentHashMap<String, Logger> Logger_Factory = new ConcurrentHashMap<String, Logger>();

    public static Logger root = null;
    public static Logger sdkLogger = null;

    static {
        root = new HotCode2Logger("ROOT");
        root.avtiveDailyFileAppender("core.log", "UTF-8");
        root.setLevel(Level.INFO);
        Logger_Factory.put("ROOT", root);

        sdkLogger = new HotCode2Logger("com.taobao.hotcode2.HotCodeSDKLogger");
        sdkLogger.avtiveDailyFileAppender("sdk.log", "UTF-8");
        sdkLogger.setLevel(Level.INFO);
        Logger_Factory.put("com.taobao.hotcode2.HotCodeSDKLogger", sdkLogger);
    }

    public static Logger getLogger(String name) {
        // Resolution example: "com.taobao.hotcode2.HotCodeSDKLogger.x" is not registered, so ".x"
        // is cut off, "com.taobao.hotcode2.HotCodeSDKLogger" is found, and the SDK logger is
        // returned. A name with no registered prefix ends at a string without dots and gets ROOT.
        if (Logger_Factory.containsKey(name)) {
            return Logger_Factory.get(name);
        } else {
            Logger log = null;
            String namespace = name;
            while(true) {
                if(Logger_Factory.containsKey(namespace)) {
                    log = Logger_Factory.get(namespace);
                    break;
                }
                int index = namespace.lastIndexOf(".");
                if(index <= -1) {
                    //default
                    log = Logger_Factory.get("ROOT");
                    break;
                } else {
                    namespace = namespace.substring(0, index);
                }
            }
            
            // The cached value is the same Logger instance as the prefix entry, so a setLevel on
            // it affects every name resolved to it.
            Logger_Factory.put(name, log);
            return log;
        }
    }

    /**
     * Uses Class.getName, so a nested class name containing '$' matches only through the dotted
     * prefixes of its package and outer class name.
     */
    public static Logger getLogger(Class<?> clazz) {
        String name = clazz.getName();
        return getLogger(name);
    }

}
