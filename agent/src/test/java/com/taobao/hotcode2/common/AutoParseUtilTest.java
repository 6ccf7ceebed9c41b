/*
 * Tests AutoParseUtil's scan that turns a project tree into a map from deployed name to
 * build-output folder, plus its parseDests list. Each test builds a tree in a canonical temp
 * folder, with small pom.xml files written by pom. It compares the exact result and deletes the
 * tree in a finally block. The cases cover a Maven project with modules and an added and an
 * excluded folder, a base given with a trailing separator or as a relative path, and a tree
 * holding a named pipe.
 */
package com.taobao.hotcode2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import org.junit.Test;

public class AutoParseUtilTest {

    /**
     * The expected keys show jar modules named artifactId-version.jar, so core with version 1.2
     * becomes core-1.2.jar. The folder is returned so a call can be nested inside another.
     */
    private static File pom(File dir, String artifactId, String packaging) throws IOException {
        FileUtils.writeStringToFile(new File(dir, "pom.xml"), "<project><artifactId>" + artifactId
                + "</artifactId><version>1.2</version><packaging>" + packaging + "</packaging></project>");
        return dir;
    }

    @Test
    public void scansAMavenProjectWithExtraAndExcludedFolders() throws IOException {
        // web folders below a folder named "target" are build output
        File project = Files.createTempDirectory("scanned-project").toFile().getCanonicalFile();
        pom(project, "web", "war");
        new File(project, "target/classes").mkdirs();
        new File(project, "src/main/webapp/WEB-INF").mkdirs();
        pom(new File(project, "core"), "core", "jar");
        new File(project, "core/target/classes").mkdirs();
        pom(new File(project, "tools"), "tools", "jar");
        new File(project, "tools/target/classes").mkdirs();
        new File(project, "docs").mkdirs();

        Map<String, String> expected = new HashMap<String, String>();
        // For the war project, its target/classes maps to WEB-INF/classes (joined with the
        // platform separator), and src/main/webapp maps to "webroot".
        expected.put("WEB-INF" + File.separator + "classes", new File(project, "target/classes").getPath());
        expected.put("webroot", new File(project, "src/main/webapp").getPath());
        expected.put("core-1.2.jar", new File(project, "core/target/classes").getPath());
        expected.put("docs", new File(project, "docs").getPath());
        try {
            // After "?", "docs" adds the docs folder under its own name, and "!tools" drops the
            // tools module, so tools/target/classes gets no entry.
            assertEquals(expected, AutoParseUtil.parseMappings(project.getPath() + "?docs&!tools"));
        } finally {
            FileUtils.deleteDirectory(project);
        }
    }

    @Test
    public void scansABaseGivenWithATrailingSeparatorOrRelatively() throws IOException {
        // no pom.xml on the way up from the folders to the base
        File project = Files.createTempDirectory("plain-project").toFile().getCanonicalFile();
        new File(project, "site/target/classes").mkdirs();
        // The path from the working directory to the project, for example ../../tmp/plain-project1
        // when the working directory is /home/u/proj.
        String relative = new File("").getAbsoluteFile().toPath().relativize(project.toPath()).toString();
        try {
            // With no pom.xml anywhere, the output folder gets the key "classes"; the trailing
            // separator must not change the result.
            assertEquals(Collections.singletonMap("classes", new File(project, "site/target/classes").getPath()),
                    AutoParseUtil.parseMappings(project.getPath() + File.separator));
            // The expected value is absolute but keeps the relative path's ".." segments, because
            // getAbsolutePath does not normalise them.
            assertEquals(Collections.singletonMap("classes", new File(relative, "site/target/classes").getAbsolutePath()),
                    AutoParseUtil.parseMappings(relative));
        } finally {
            FileUtils.deleteDirectory(project);
        }
    }

    @Test
    public void skipsWhatCannotBeListed() throws Exception {
        // listFiles gives null for a named pipe as for a folder that cannot be read
        File project = Files.createTempDirectory("piped-project").toFile().getCanonicalFile();
        pom(project, "core", "jar");
        new File(project, "target/classes").mkdirs();
        try {
            // A non-zero exit or a 10-second timeout skips the test; when waitFor gives false,
            // exitValue is never called.
            Process mkfifo = new ProcessBuilder("mkfifo", new File(project, "build.pipe").getPath()).start();
            assumeTrue(mkfifo.waitFor(10, TimeUnit.SECONDS) && mkfifo.exitValue() == 0);
            // The pipe gets no entry, and the scan still finds the module's output folder.
            assertEquals(Collections.singletonMap("core-1.2.jar", new File(project, "target/classes").getPath()),
                    AutoParseUtil.parseMappings(project.getPath()));
            List<String> dests = new ArrayList<String>();
            // The expected list holds only target/classes, so the pipe neither adds an entry nor
            // stops the walk.
            AutoParseUtil.parseDests(project, dests, true);
            assertEquals(Collections.singletonList(new File(project, "target/classes").getPath()), dests);
        } finally {
            FileUtils.deleteDirectory(project);
        }
    }
}
