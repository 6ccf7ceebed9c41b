package com.taobao.hotcode2.plugin;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginManager {

    public interface ZipEntryProcessor {

        void process(ZipEntry zipEntry) throws IOException;
    }

    public static class PluginLoadUtil {

        /**
         * Hands every entry of the archive to the processor, in the archive's order.
         */
        public static void process(File archive, ZipEntryProcessor processor) throws IOException {
            ZipFile zipFile = new ZipFile(archive);
            try {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    processor.process(entries.nextElement());
                }
            } finally {
                zipFile.close();
            }
        }
    }
}
