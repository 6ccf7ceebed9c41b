/*
 * Builds a one-entry jar in a temporary folder, extracts it with JarUtil.extract, and checks the
 * entry's content. It then scans the process's open descriptors under /proc/self/fd to confirm
 * none still points at the jar.
 */
package com.taobao.hotcode2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import org.junit.After;
import org.junit.Test;

/**
 * Extracting a jar leaves no handle on it open.
 */
public class JarUtilTest {

    private final File dir;

    public JarUtilTest() throws IOException {
        // JUnit makes a new instance for each test method, so each test gets its own folder, which
        // delete removes afterwards.
        dir = Files.createTempDirectory("jar-util").toFile();
    }

    @After
    public void delete() {
        FileUtils.deleteQuietly(dir);
    }

    @Test
    public void extractionClosesTheJar() throws IOException {
        // Without /proc the descriptor check cannot run, so the test is skipped rather than
        // failed.
        assumeTrue("open files are listed in /proc/self/fd", new File("/proc/self/fd").isDirectory());
        File jar = jar("good.jar", "a/b.txt");
        JarUtil.extract(jar, new File(dir, "good"));
        assertEquals("b", FileUtils.readFileToString(new File(dir, "good/a/b.txt")));
        assertFalse(isOpen(jar));
    }

    private File jar(String name, String entry) throws IOException {
        File jar = new File(dir, name);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            out.putNextEntry(new JarEntry(entry));
            // A single byte, so the extracted file must read exactly "b".
            out.write('b');
        } finally {
            out.close();
        }
        return jar;
    }

    private static boolean isOpen(File file) throws IOException {
        // The real path resolves symbolic links, so it can be compared with the resolved targets
        // of the descriptor links.
        Path path = file.toPath().toRealPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor can close between listing and reading its link; reading it then
                // throws and it is skipped.
                if (Files.readSymbolicLink(fd.toPath()).equals(path)) {
                    return true;
                }
            } catch (IOException gone) {
                // the folder's own handle, closed by now
            }
        }
        return false;
    }
}
