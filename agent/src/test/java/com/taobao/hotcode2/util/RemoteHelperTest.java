/*
 * Builds a workspace whose workspace.xml has a mapping whose src is "autoconfig " (with a trailing
 * space), then starts RemoteHelper with a method standing in for a successful auto-config run. It
 * checks that auto-config is still reported as on. The remote server it starts is stopped in
 * finally, and the workspace is deleted.
 */
package com.taobao.hotcode2.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import com.taobao.hotcode2.remote.HotCode2RemoteServer;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import org.junit.Test;

public class RemoteHelperTest {

    /** Stands for antx's AutoConfigExecution.doAutoConfig, here a run that succeeds. */
    public static Boolean autoconfig(String[] paths, String[] unused, String projectBase) {
        return Boolean.TRUE;
    }

    @Test
    public void autoconfigStaysOnWhenTheWorkspaceXmlAlreadyMapsIt() throws Exception {
        File root = Files.createTempDirectory("remote-helper").toFile();
        FileUtils.writeStringToFile(new File(root, "workspace.xml"), "<workspace><deploy>"
                + "<mapping src=\"app\" dest=\"app/target/classes\"/><mapping src=\"autoconfig \" dest=\"x\"/>"
                + "</deploy></workspace>");
        new File(root, "app/target/classes").mkdirs();
        // The folder is made under the user's home before start, which may look for it there.
        new File(System.getProperty("user.home"), ".norbetro/autoconfig").mkdirs();
        // Binds the remote server to the loopback address for this test.
        System.setProperty("hotcode.remote.bindAddress", "127.0.0.1");
        try {
            RemoteHelper.start(new String[] {root.getPath(), "0"}, getClass().getMethod("autoconfig",
                    String[].class, String[].class, String.class));
            assertTrue(RemoteHelper.isAutoConfig());
        } finally {
            HotCode2RemoteServer.stop();
            FileUtils.deleteQuietly(root);
        }
    }
}
