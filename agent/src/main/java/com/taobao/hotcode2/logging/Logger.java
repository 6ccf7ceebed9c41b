/*
 * Logging contract used across the agent: a message method per level, some taking a Tag or a
 * Throwable, level queries, a level setter and getter, and two methods that add an appender and
 * return a Logger.
 */
package com.taobao.hotcode2.logging;

public interface Logger {

    void debug(Object message);

    void debug(Object message, Throwable t);

    void info(Object message);

    void info(Object message, Throwable t);

    void warn(Object message);

    void warn(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);

    void debug(Tag tag, Object message);

    void info(Tag tag, Object message);

    void warn(Tag tag, Object message);

    void error(Tag tag, Object message);

    void error(Tag tag, Object message, Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    /**
     * Entries whose Level is below this one are not written, going by Level's numeric order.
     */
    void setLevel(Level level);

    Level getLevel();

    Logger activeConsoleAppender();

    /**
     * Adds an appender writing to the given file under ~/.norbetro/logs, rolled over daily.
     */
    Logger avtiveDailyFileAppender(String file, String encoding);
}
