/*
 * Each test gets a fresh temporary project holding an antx.properties that sets app.greeting, and
 * the folder is deleted afterwards. The first test generates web.conf from a template through
 * AutoConfigExecution. It then edits the template and expects one fileModified call on
 * AutoConfigFileListener to rewrite the same generated file. The second test reports two changed
 * files of one name in different folders and reads the entries that end up in
 * HotCode2RemoteServer.CHANGE_INFOS.
 */
package com.taobao.hotcode2.antx;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.taobao.hotcode2.remote.HotCode2RemoteServer;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import org.junit.After;
import org.junit.Test;

/**
 * The remote file server's auto-config as its file watches drive it: a changed file under a
 * configured folder configures it again and is queued for /clist.
 */
public class AutoConfigFileListenerTest {

    private final File project;

    private final String antx;

    public AutoConfigFileListenerTest() throws IOException {
        // JUnit builds a new instance for every test method, so each test gets its own project
        // folder and antx file.
        project = Files.createTempDirectory("antx-project").toFile();
        antx = write("antx.properties", "app.greeting=hello\n").getPath();
    }

    @After
    public void delete() {
        FileUtils.deleteQuietly(project);
    }

    @Test
    public void aChangedWebrootTemplateConfiguresTheWebrootAgain() throws IOException {
        String webroot = new File(project, "src/main/webapp").getPath();
        write("src/main/webapp/META-INF/autoconf/auto-config.xml", "<config><group><property name=\"app.greeting\"/>"
                + "</group><script><generate template=\"WEB-INF/web.conf.vm\" destfile=\"WEB-INF/web.conf\"/></script></config>");
        write("src/main/webapp/WEB-INF/web.conf.vm", "web=${app.greeting}\n");
        AutoConfigExecution.configWebroot(webroot, antx, project.getPath());
        // Generated files land under ~/.norbetro/autoconfig followed by the webroot's absolute
        // path. For example, /tmp/antx-project1/src/main/webapp gives
        // ~/.norbetro/autoconfig/tmp/antx-project1/src/main/webapp/WEB-INF/web.conf.
        File generated = new File(System.getProperty("user.home"), ".norbetro/autoconfig" + webroot + "/WEB-INF/web.conf");
        assertEquals("web=hello", FileUtils.readFileToString(generated).trim());

        write("src/main/webapp/WEB-INF/web.conf.vm", "web=${app.greeting} again\n");
        // The changed file is given relative to the webroot, using the platform's separator.
        new AutoConfigFileListener(webroot, antx, project.getPath(), null).fileModified(1, webroot,
                "WEB-INF" + File.separator + "web.conf.vm");
        assertEquals("web=hello again", FileUtils.readFileToString(generated).trim());
    }

    @Test
    public void filesOfOneNameInTwoFoldersAreBothQueued() {
        // A fresh map keeps entries queued by other tests out of the count.
        HotCode2RemoteServer.CHANGE_INFOS = new ConcurrentHashMap<String, Map<String, String>>();
        AutoConfigFileListener listener = new AutoConfigFileListener(null, antx, project.getPath(), project.getPath());
        listener.fileModified(1, new File(project, "target/classes").getPath(), "app.properties");
        // Both changes have to show up as separate entries, so the queue must tell them apart by
        // more than the file name.
        listener.fileModified(2, new File(project, "src/main/webapp").getPath(), "app.properties");

        Set<String> dests = new HashSet<String>();
        for (Map<String, String> info : HotCode2RemoteServer.CHANGE_INFOS.values()) {
            assertEquals("app.properties", info.get("name"));
            dests.add(info.get("dest"));
        }
        // Each dest is expected as the folder's path relative to the project, written with forward
        // slashes.
        assertEquals(new HashSet<String>(Arrays.asList("target/classes", "src/main/webapp")), dests);
    }

    private File write(String path, String content) throws IOException {
        // UTF-8 is used throughout, and commons-io creates any missing parent folders.
        File file = new File(project, path);
        FileUtils.writeStringToFile(file, content, "UTF-8");
        return file;
    }
}
