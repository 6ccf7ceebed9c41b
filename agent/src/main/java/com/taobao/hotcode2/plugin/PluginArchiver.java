package com.taobao.hotcode2.plugin;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies archives packed inside the agent jar out to the file system.
 */
public class PluginArchiver {

    /**
     * commons-io returns quietly when the folder does not exist.
     */
    public static void deleteDir(File dir) throws IOException {
        FileUtils.deleteDirectory(dir);
    }

    /**
     * Writes the stream to the file, creating its folders, and closes the stream.
     */
    public static void unArchive(InputStream in, File file) throws IOException {
        try {
            FileUtils.copyInputStreamToFile(in, file);
        } finally {
            // In finally, so the stream is closed even when copying fails.
            in.close();
        }
    }
}
