/*
 * Builds a throwaway workspace under the user's home with two class files and a workspace.xml
 * whose deploy element names the demo.app package. It then points hotcode.confFile at that file
 * and asks the shared configuration which workspace file each class name maps to. The property is
 * set only in the setup, so the setup must run before ConfigurationFactory.getInstance is first
 * called.
 */
package com.taobao.hotcode2.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import org.junit.BeforeClass;
import org.junit.Test;

public class HotCodeConfigurationTest {

    /**
     * Shared by the setup and the test, so expected paths are built against the same root.
     */
    private static File workspace;

    @BeforeClass
    public static void writeWorkspace() throws IOException {
        workspace = new File(System.getProperty("user.home"), "workspace-config");
        // Deleting first keeps class files left by an earlier run out of the workspace the
        // assertions inspect.
        FileUtils.deleteDirectory(workspace);
        // The test compares only file locations, so a one-character body is enough.
        FileUtils.writeStringToFile(new File(workspace, "app/target/classes/demo/app/Foo.class"), "x");
        FileUtils.writeStringToFile(new File(workspace, "app/target/classes/other/Bar.class"), "x");
        File xml = new File(workspace, "workspace.xml");
        FileUtils.writeStringToFile(xml, "<workspace><deploy packages=\"demo.app\">"
                + "<mapping src=\"WEB-INF/classes\" dest=\"app/target/classes\"/></deploy>"
                + "<plugins><plugin name=\"ibatis_plugin\"/></plugins></workspace>");
        // Set as a JVM-wide system property, so it is visible to any later code in the same JVM
        // that reads it.
        System.setProperty("hotcode.confFile", xml.getAbsolutePath());
    }

    @Test
    public void mapsClassesOfTheConfiguredPackagesToTheWorkspace() {
        Configuration configuration = ConfigurationFactory.getInstance();
        ClassLoader loader = getClass().getClassLoader();

        // demo.app.Foo is expected at the dest folder plus demo/app/Foo.class; both sides are made
        // absolute so only the location counts, not how each path was written.
        assertEquals(new File(workspace, "app/target/classes/demo/app/Foo.class").getAbsoluteFile(),
                configuration.getMappedClassFile("demo.app.Foo", loader).getAbsoluteFile());
        // A class inside the package filter with no file in the workspace yields null rather than
        // a File.
        assertNull(configuration.getMappedClassFile("demo.app.Missing", loader));
        // present in the workspace, but outside the packages filter
        assertNull(configuration.getMappedClassFile("other.Bar", loader));
    }
}
