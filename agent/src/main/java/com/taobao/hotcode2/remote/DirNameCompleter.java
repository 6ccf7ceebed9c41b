/*
 * Completes directory names for a jline console. It reads the typed text as a path, lists the
 * folder that path points into, and adds each subdirectory whose name matches the last segment as
 * a candidate ending in the separator. complete tells jline where in the buffer the replacement
 * starts. complete picks the folder and the prefix to match, and dirsFilter keeps only the
 * directories that fit.
 */
package com.taobao.hotcode2.remote;

import java.io.File;
import java.util.List;

import jline.console.completer.Completer;
import jline.internal.Configuration;

public class DirNameCompleter implements Completer {

    /**
     * Set once at class load. On Windows it makes complete read '/' typed by the user as the
     * separator.
     */
    private static final boolean OS_IS_WINDOWS;

    static {
        String os = Configuration.getOsName(); //$NON-NLS-1$
        OS_IS_WINDOWS = os.contains("windows"); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see jline.console.completer.Completer#complete(java.lang.String, int, java.util.List)
     */
    public int complete(String buffer, final int cursor, final List<CharSequence> candidates) {
        // buffer can be null
        if (buffer == null) {
            // Returning the cursor with no candidates offers nothing to complete.
            return cursor;
        }

        if (OS_IS_WINDOWS) {
            buffer = buffer.replace('/', '\\');
        }

        String translated = buffer;

        // special character: ~ maps to the user's home directory
        if (translated.startsWith("~" + File.separator)) {
            // Only a leading "~" followed by a separator is swapped, so "~/src" becomes the home
            // path followed by "/src". A lone "~" stays literal.
            translated = Configuration.getUserHome().getPath() + translated.substring(1);
        }

        // The whole buffer is read as the path, and the cursor only shifts the returned index.
        // With a trailing separator, every subdirectory is listed and inserted at the cursor.
        if (translated.endsWith(File.separator)) {
            final File dir = new File(translated);
            final File[] files = dir.listFiles();
            dirsFilter(files, null, candidates);
        } else if (translated.contains(File.separator)) {
            // Example: "src/ma" with cursor 6 gives base "src/" and filter "ma". The return value
            // 4 tells jline to replace "ma" with the chosen name.
            final String base = translated.substring(0, translated.lastIndexOf(File.separator) + 1);
            final String filter = translated.substring(translated.lastIndexOf(File.separator) + 1);
            final File dir = new File(base);
            final File[] files = dir.listFiles();
            dirsFilter(files, filter, candidates);
            return cursor - filter.length();
        } else {
            // With no separator, the text is a name prefix in the working directory, so the whole
            // word is replaced.
            final File[] files = getWorkingDir();
            dirsFilter(files, translated, candidates);
            return cursor - translated.length();
        }
        return cursor;
    }

    private File[] getWorkingDir() {
        final File dir = new File(".");
        return dir.listFiles();
    }

    /**
     * 过滤目录，只显示文件夹
     */
    private void dirsFilter(final File[] files, final String filter, final List<CharSequence> candidates) {
        // listFiles gives null for a missing or unreadable folder, and then no candidates are
        // added.
        if (files == null) {
            return;
        }
        if (filter == null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    candidates.add(file.getName() + File.separator);
                }
            }
        } else {
            for (final File file : files) {
                // The match ignores case, so filter "sr" accepts "Src".
                if (file.isDirectory() && file.getName().toLowerCase().startsWith(filter.toLowerCase())) {
                    candidates.add(file.getName() + File.separator);
                }
            }
        }
    }
}
