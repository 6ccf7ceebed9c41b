/*
 * Output sink for finished log lines; AppenderType names the two sink kinds.
 */
package com.taobao.hotcode2.logging;

public interface Appender { 
    
    public static enum AppenderType {
        DAILY_FILE,
        CONSOLE
    }
    
    void doAppend(String text);
}
