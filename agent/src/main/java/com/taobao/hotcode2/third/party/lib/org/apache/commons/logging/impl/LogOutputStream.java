/*
 * Buffers the bytes written to it until a '\n', drops every '\r', and then logs the buffered line
 * at the configured level. flush also logs any partial line. A line with no bytes, such as the
 * second one in "\n\n", is never logged.
 */
package com.taobao.hotcode2.third.party.lib.org.apache.commons.logging.impl;

import com.taobao.hotcode2.logging.Level;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Writes what is printed to it to the agent's logger at the given level, one entry per line.
 */
public class LogOutputStream extends OutputStream {

    private static final Logger logger = LoggerFactory.getLogger(LogOutputStream.class);

    private final Level level;

    /**
     * Shared by write and flush, which is why both are synchronized; flushLine relies on its
     * callers holding the lock.
     */
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LogOutputStream(Level level) {
        this.level = level;
    }

    @Override
    public synchronized void write(int b) {
        if (b == '\n') {
            flushLine();
        } else if (b != '\r') {
            line.write(b);
        }
    }

    @Override
    public synchronized void flush() {
        flushLine();
    }

    private void flushLine() {
        if (line.size() == 0) {
            return;
        }
        // Decoded with the platform default charset only once the whole line is in, so multibyte
        // characters split across write calls come out whole.
        String message = line.toString();
        line.reset();
        switch (level) {
            case DEBUG:
                logger.debug(message);
                break;
            case INFO:
                logger.info(message);
                break;
            case WARN:
                logger.warn(message);
                break;
            // ERROR and any other level not named above are logged as errors.
            default:
                logger.error(message);
        }
    }
}
