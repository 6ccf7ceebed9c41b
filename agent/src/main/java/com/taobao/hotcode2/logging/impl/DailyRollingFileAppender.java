package com.taobao.hotcode2.logging.impl;

import com.taobao.hotcode2.logging.Appender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends each entry as one line to a file. When the day changes, the file is renamed to
 * "file.yyyy-MM-dd" of the day it was written and a new one is started.
 */
public class DailyRollingFileAppender implements Appender {

    private final File file;
    private final String encoding;
    /**
     * SimpleDateFormat is not thread-safe; it is used only while doAppend holds the monitor.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private String day;
    private Writer writer;

    public DailyRollingFileAppender(String path, String encoding) {
        this.file = new File(path);
        this.encoding = encoding;
    }

    @Override
    public synchronized void doAppend(String text) {
        try {
            String today = dayFormat.format(new Date());
            // The file is opened on the first entry and again on the first entry of each new day;
            // day holds the date the open file belongs to.
            if (writer == null || !today.equals(day)) {
                open(today);
            }
            writer.write(text);
            writer.write(System.getProperty("line.separator"));
            // Flushed per entry, so written lines reach the file even if the writer is never
            // closed.
            writer.flush();
        } catch (IOException e) {
            // Only an IOException is caught here; it goes to stderr and the entry is lost, so
            // logging does not throw it to the caller.
            System.err.println("Failed to write log file " + file + ": " + e);
        }
    }

    private void open(String today) throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
        // A file left from an earlier day is moved aside under that day's name.
        if (file.exists()) {
            // The name comes from the day the file was last written, so a file idle for several
            // days is still named after its own day.
            String fileDay = dayFormat.format(new Date(file.lastModified()));
            if (!fileDay.equals(today)) {
                file.renameTo(new File(file.getPath() + "." + fileDay));
            }
        }
        // Opened in append mode, so entries of the same day survive a restart.
        file.getParentFile().mkdirs();
        writer = new OutputStreamWriter(new FileOutputStream(file, true), encoding);
        day = today;
    }
}
