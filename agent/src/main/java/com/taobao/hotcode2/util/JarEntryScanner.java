package com.taobao.hotcode2.util;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the entries of a jar that a URL such as jar:file:/path/to/lib.jar!/com/example/ names.
 */
public class JarEntryScanner {

    /**
     * The scanner holds no state, so one instance serves every caller.
     */
    private static final JarEntryScanner SINGLETON = new JarEntryScanner();

    public static JarEntryScanner getSingleton() {
        return SINGLETON;
    }

    /**
     * The entry the URL's path names and, for a directory, the entries under it: all of them when
     * recursive, else only its direct children.
     */
    public Set<JarEntry> scan(URL jarEntryURL, boolean recursive) throws IOException {
        Set<JarEntry> result = new LinkedHashSet<JarEntry>();
        JarFile jarFile = JarUtil.toJarFile(jarEntryURL);
        // A URL that is neither jar nor file, or a jar that is not on disk, gives an empty set
        // instead of an error.
        if (jarFile == null) {
            return result;
        }
        try {
            String path = JarUtil.getRelativePath(jarEntryURL);
            // For example, the path com/example gives the dir com/example/. An empty path (the jar
            // root) stays empty, so every entry starts with it.
            String dir = path.endsWith("/") || path.isEmpty() ? path : path + "/";
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.equals(path) || name.equals(dir)) {
                    result.add(entry);
                } else if (name.startsWith(dir)) {
                    String rest = name.substring(dir.length());
                    int slash = rest.indexOf('/');
                    // Non-recursive mode keeps only direct children. A rest of a.class (no slash)
                    // passes, sub/ (slash only at the end) passes, and sub/a.class does not.
                    if (recursive || slash < 0 || slash == rest.length() - 1) {
                        result.add(entry);
                    }
                }
            }
        } finally {
            // The jar is closed before the set is returned. To read an entry, a caller opens its
            // own JarFile, as getFileInputStream does.
            jarFile.close();
        }
        return result;
    }
}
