package com.taobao.hotcode2.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import org.junit.Test;

public class AutoParseUtilTest {

    private static File pom(File dir, String artifactId, String packaging) throws IOException {
        FileUtils.writeStringToFile(new File(dir, "pom.xml"), "<project><artifactId>" + artifactId
                + "</artifactId><version>1.2</version><packaging>" + packaging + "</packaging></project>");
        return dir;
    }

    @Test
    public void scansAMavenProjectWithExtraAndExcludedFolders() throws IOException {
        // web folders are skipped anywhere below a path containing "target", so not in the build dir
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
        expected.put("WEB-INF" + File.separator + "classes", new File(project, "target/classes").getPath());
        expected.put("webroot", new File(project, "src/main/webapp").getPath());
        expected.put("core-1.2.jar", new File(project, "core/target/classes").getPath());
        expected.put("docs", new File(project, "docs").getPath());
        try {
            assertEquals(expected, AutoParseUtil.parseMappings(project.getPath() + "?docs&!tools"));
        } finally {
            FileUtils.deleteDirectory(project);
        }
    }
}
