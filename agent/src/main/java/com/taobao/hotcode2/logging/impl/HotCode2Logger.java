/*
 * Builds each log record as one text line: timestamp, level label, short logger name, message,
 * thread name, an optional test case name, and any throwable with its stack trace. It hands that
 * line to every registered appender in the order they were added. Filtering compares numeric
 * levels against currentLogLevel, which is ERROR until setLevel changes it. With no appender
 * added, records are formatted and then dropped.
 */
package com.taobao.hotcode2.logging.impl;

import com.taobao.hotcode2.logging.Appender;
import com.taobao.hotcode2.logging.Level;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.Tag;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HotCode2Logger implements Logger, Serializable {

    private static final long serialVersionUID = 390270689570326831L;
    
    protected static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";
    protected static final String dateTimeFormat = DEFAULT_DATE_TIME_FORMAT;
    /**
     * A single SimpleDateFormat is shared by all loggers. It is not thread-safe, which is why log
     * formats under a lock on it.
     */
    protected static final DateFormat dateFormatter = new SimpleDateFormat(dateTimeFormat);

    protected String logName = null;

    protected Level currentLogLevel = Level.ERROR;

    private String shortLogName = null;
    
    private List<Appender> appenders = new ArrayList<Appender>();
    
    /**
     * Read once at class initialisation; only the exact property value "true" turns it on.
     */
    private static boolean testModel = false;
    
    static {
        String value = System.getProperty("hotcode.testModel", "false");
        if(value.equals("true")) {
            testModel = true;
        }
    }
    

    public HotCode2Logger(String name) {
        this.logName = name;
    }

    public void setLevel(Level level) {
        this.currentLogLevel = level;
    }
    
    public Logger activeConsoleAppender() {
        appenders.add(new ConsoleAppender());
        return this;
    }
    
    public Logger avtiveDailyFileAppender(String file, String encoding) {
        // Files go under the user's home directory, for example "core.log" becomes
        // <user.home>/.norbetro/logs/core.log.
        String logPath = System.getProperty("user.home") + File.separator 
                + ".norbetro" + File.separator + "logs";
        appenders.add(new DailyRollingFileAppender(logPath + File.separator + file, encoding));
        return this;
    }

    public Level getLevel() {
        return currentLogLevel;
    }

    protected void log(Level type, Object message, Throwable t) {
        StringBuffer buf = new StringBuffer();
        Date now = new Date();
        String dateText = null;
        synchronized (dateFormatter) {
            dateText = dateFormatter.format(now);
        }

        buf.append(dateText);
        buf.append(" ");
        // Numeric levels 1 to 4 get a fixed-width label; any other value gets no label.
        switch (type.getLevel()) {
        case 1: {
            buf.append("[DEBUG] ");
            break;
        }
        case 2: {
            buf.append("[INFO ] ");
            break;
        }
        case 3: {
            buf.append("[WARN ] ");
            break;
        }
        case 4: {
            buf.append("[ERROR] ");
            break;
        }
        default:
            break;
        }
        
        // Computed on the first record and then reused. It keeps the text after the last '.' and
        // then after the last '/': "com.taobao.hotcode2.HotCodeSDKLogger" becomes
        // "HotCodeSDKLogger", while "ROOT" has neither character and stays whole.
        if (shortLogName == null) {
            shortLogName = logName.substring(logName.lastIndexOf(".") + 1);
            shortLogName = shortLogName.substring(shortLogName.lastIndexOf("/") + 1);
        }
        buf.append(shortLogName).append(" - ");
        buf.append(String.valueOf(message));
        buf.append(" [" + Thread.currentThread().getName() + "] ");

        if(testModel) {
            // Unlike testModel, the case name is read again for every record, so it can change
            // between records.
            String caseName = System.getProperty("hotcode.caseName", null);
            if(caseName != null) buf.append("[case:" + caseName + "] ");
        }
        
        // The throwable's toString goes in angle brackets, and the full printed stack trace
        // follows it directly.
        if (t != null) {
            buf.append(" <");
            buf.append(t.toString());
            buf.append(">");

            StringWriter sw = new StringWriter(1024);
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.close();

            buf.append(sw.toString());
        }
        write(buf);
    }

    protected void write(StringBuffer buffer) {
        String text = buffer.toString();
        for(Appender appender : appenders) {
            appender.doAppend(text);
        }
    }

    protected boolean isLevelEnabled(Level level) {
        // A level passes when its number is at least the current one. With the labels above, a
        // logger at 2 (INFO) writes 3 and 4 and skips 1.
        return level.getLevel() >= currentLogLevel.getLevel();
    }

    @Override
    public final void debug(Object message) {
        // The level check comes before log, so a disabled record is never formatted.
        if (isLevelEnabled(Level.DEBUG)) {
            log(Level.DEBUG, message, null);
        }
    }

    @Override
    public final void debug(Object message, Throwable t) {
        if (isLevelEnabled(Level.DEBUG)) {
            log(Level.DEBUG, message, t);
        }
    }

    @Override
    public final void info(Object message) {
        if (isLevelEnabled(Level.INFO)) {
            log(Level.INFO, message, null);
        }
    }

    @Override
    public final void info(Object message, Throwable t) {
        if (isLevelEnabled(Level.INFO)) {
            log(Level.INFO, message, t);
        }
    }

    @Override
    public final void warn(Object message) {
        if (isLevelEnabled(Level.WARN)) {
            log(Level.WARN, message, null);
        }
    }

    @Override
    public final void warn(Object message, Throwable t) {
        if (isLevelEnabled(Level.WARN)) {
            log(Level.WARN, message, t);
        }
    }

    @Override
    public final void error(Object message) {
        if (isLevelEnabled(Level.ERROR)) {
            log(Level.ERROR, message, null);
        }
    }

    @Override
    public final void error(Object message, Throwable t) {
        if (isLevelEnabled(Level.ERROR)) {
            log(Level.ERROR, message, t);
        }
    }

    @Override
    public final boolean isDebugEnabled() {
        return isLevelEnabled(Level.DEBUG);
    }

    @Override
    public final boolean isErrorEnabled() {
        return isLevelEnabled(Level.ERROR);
    }

    @Override
    public final boolean isInfoEnabled() {
        return isLevelEnabled(Level.INFO);
    }

    @Override
    public final boolean isWarnEnabled() {
        return isLevelEnabled(Level.WARN);
    }

    public void debug(Tag tag, Object message) {
        // The prefix uses the enum constant name, giving for example "[ TOMCAT ] message". This
        // string is built before the level check inside debug, so it is created even when the
        // record is then dropped.
        String msg = "[ " + tag.toString() + " ] " + String.valueOf(message);
        debug(msg);
    }

    public void info(Tag tag, Object message) {
        String msg = "[ " + tag.toString() + " ] " + String.valueOf(message);
        info(msg);
    }

    public void warn(Tag tag, Object message) {
        String msg = "[ " + tag.toString() + " ] " + String.valueOf(message);
        warn(msg);
    }

    public void error(Tag tag, Object message) {
        String msg = "[ " + tag.toString() + " ] " + String.valueOf(message);
        error(msg);
    }

    public void error(Tag tag, Object message, Throwable t) {
        String msg = "[ " + tag.toString() + " ] " + String.valueOf(message);
        error(msg, t);
    }
}
