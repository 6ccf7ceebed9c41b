/*
 * Checks that a logger with a daily file appender writes only entries at WARN or above. Each entry
 * holds the date and time with milliseconds, a padded level, the short class name, an optional
 * tag, the message and the thread. It also checks that LoggerFactory resolves an unregistered name
 * to the nearest registered ancestor, or to root when there is none.
 */
package com.taobao.hotcode2.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taobao.hotcode2.logging.impl.HotCode2Logger;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class HotCode2LoggerTest {

    @Test
    public void writesFormattedEntriesAtOrAboveTheLevel() throws IOException {
        // The file is created in the logs folder under user.home, where the test reads it back.
        Logger logger = new HotCode2Logger("demo.pkg.Worker").avtiveDailyFileAppender("format-test.log", "UTF-8");
        logger.setLevel(Level.WARN);
        logger.info("dropped");
        logger.warn(Tag.MAP_CLS, "kept");
        logger.error("failed", new IllegalStateException("why"));

        File file = new File(System.getProperty("user.home"), ".norbetro/logs/format-test.log");
        String[] lines = FileUtils.readFileToString(file, "UTF-8").split("\n");
        // The level is padded to five characters, the name is cut to Worker, the tag is bracketed
        // with spaces, and the thread name follows the message.
        assertTrue(lines[0], lines[0].matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} \\[WARN \\] Worker - \\[ MAP_CLS \\] kept \\[main\\] "));
        // An error line ends with the exception in angle brackets, followed by its text again.
        assertTrue(lines[1], lines[1].matches(".* \\[ERROR\\] Worker - failed \\[main\\]  "
                + "<java.lang.IllegalStateException: why>java.lang.IllegalStateException: why"));
        assertEquals(-1, FileUtils.readFileToString(file, "UTF-8").indexOf("dropped"));
    }

    @Test
    public void namesFallBackToTheirNearestRegisteredLogger() {
        // A name below the SDK logger's name resolves to that logger. A name under no registered
        // prefix gets root.
        assertSame(LoggerFactory.sdkLogger, LoggerFactory.getLogger("com.taobao.hotcode2.HotCodeSDKLogger.Inner"));
        assertSame(LoggerFactory.root, LoggerFactory.getLogger("org.example.Unknown"));
    }
}
