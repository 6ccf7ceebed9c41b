/*
 * Drives MonitorResource over files written into a target/classes folder under the user's home. It
 * marks them through AutoConfigUtil's insideAutoconfig and afterAutoconfig calls and checks
 * modified for a plugin tag after each time-stamp change. Each test writes its file first, stamped
 * at step one, then wraps it and moves the stamp forward, so every touch is a later time than the
 * one before.
 */
package com.taobao.hotcode2.res.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.plugin.AutoConfigUtil;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import org.junit.Test;

/**
 * A file under target/classes that auto-config generates may reload only once auto-config has
 * finished with it, and once per run; other files follow their time stamp alone.
 */
public class MonitorResourceAutoConfigTest {

    /**
     * The path ends in target/classes, the kind of folder the class comment speaks of; user.home
     * is the base.
     */
    private final File classes = new File(System.getProperty("user.home"), "monitor/target/classes").getAbsoluteFile();

    @Test
    public void anAutoConfiguredFileReloadsOnceAfterEachAutoConfigRun() throws IOException {
        File file = write("beans.xml");
        MonitorResource resource = new MonitorResource(new FileResource(file));
        String container = classes.getPath();

        // The container is the classes folder, and the file is named by its path relative to it,
        // starting with a separator.
        AutoConfigUtil.insideAutoconfig(container, File.separator + "beans.xml");
        touch(file, 2);
        assertFalse(resource.modified(Tag.SPRING)); // auto-config has not finished with it
        AutoConfigUtil.afterAutoconfig(container);
        touch(file, 3);
        assertTrue(resource.modified(Tag.SPRING));
        touch(file, 4);
        // Step 4 is a newer stamp than step 3, yet no reload follows until auto-config runs again.
        assertFalse(resource.modified(Tag.SPRING)); // once per run
        AutoConfigUtil.insideAutoconfig(container, File.separator + "beans.xml");
        AutoConfigUtil.afterAutoconfig(container);
        touch(file, 5);
        assertTrue(resource.modified(Tag.SPRING));
    }

    @Test
    public void anotherPluginReloadsAnAutoConfiguredFile() throws IOException {
        File file = write("webx.xml");
        MonitorResource resource = new MonitorResource(new FileResource(file));
        String container = classes.getPath();

        // auto-config keeps a flag for spring alone
        AutoConfigUtil.insideAutoconfig(container, File.separator + "webx.xml");
        AutoConfigUtil.afterAutoconfig(container);
        touch(file, 2);
        // With no flag for WEBX_3, the step-2 stamp alone decides, so the change is reported.
        assertTrue(resource.modified(Tag.WEBX_3));
    }

    @Test
    public void aFileAutoConfigDoesNotKnowFollowsItsTimeStamp() throws IOException {
        File file = write("other.xml");
        MonitorResource resource = new MonitorResource(new FileResource(file));

        touch(file, 2);
        assertTrue(resource.modified(Tag.SPRING));
        // The second check sees the same step-2 stamp, so no change is reported.
        assertFalse(resource.modified(Tag.SPRING));
    }

    private File write(String name) throws IOException {
        File file = new File(classes, name);
        FileUtils.writeStringToFile(file, "<beans/>");
        touch(file, 1);
        return file;
    }

    private static void touch(File file, int step) {
        // Steps are ten seconds apart on a fixed base, for example step 2 gives 1000000020000 ms
        // and step 3 gives 1000000030000 ms, so each touch is strictly later.
        file.setLastModified(1000000000000L + step * 10000L);
    }
}
