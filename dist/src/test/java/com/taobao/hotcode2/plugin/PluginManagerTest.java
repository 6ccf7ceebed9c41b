/*
 * Starts SqlMapApp under a given agent jar and reads back only the Enabled Plugins banner line, to
 * see which plug-ins the start step turned on. One test leaves the iBATIS library off the class
 * path. The other rebuilds the agent jar entry by entry, rewriting the plug-in's nested jar so its
 * plugin.properties says pluginEnable=false. It keeps the library present, so only the property
 * can explain the empty list.
 */
package com.taobao.hotcode2.plugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The start's plug-in step: an enabled plug-in runs only when the application's loader holds its
 * dependencies and its plugin.properties says pluginEnable=true; the banner lists what runs.
 */
public class PluginManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the banner line as AgentJvm.next gives it, and closes the JVM right after, whether
     * or not the read succeeded.
     */
    private String enabledPlugins(String agentJar, String... libraries) throws Exception {
        File workspace = tmp.newFolder("workspace");
        File classes = AgentJvm.workspace(workspace);
        AgentJvm jvm = new AgentJvm(agentJar, tmp.newFolder("home"),
                classes + File.pathSeparator + AgentJvm.libraries(libraries), "SqlMapApp",
                "hotcode.confFile=" + new File(workspace, "workspace.xml"));
        try {
            return jvm.next("Enabled Plugins");
        } finally {
            jvm.close();
        }
    }

    @Test
    public void pluginWhoseDependencyIsAbsentIsNotStarted() throws Exception {
        // Only h2 is on the class path, so the iBATIS library is absent.
        assertEquals("Enabled Plugins: []", enabledPlugins(AgentJvm.AGENT_JAR, "h2-"));
    }

    @Test
    public void pluginEnableOtherThanTrueDisablesThePlugin() throws Exception {
        File agentJar = tmp.newFile("agent.jar");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(agentJar));
        ZipInputStream in = new ZipInputStream(new FileInputStream(AgentJvm.AGENT_JAR));
        try {
            // Each entry is re-created from its name alone, so ZipOutputStream computes sizes and
            // CRCs afresh for the new contents.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                if (entry.getName().startsWith("plugins/ibatis_plugin/")) {
                    // Entries under plugins/ibatis_plugin/ are read as jars themselves; wrapping
                    // the outer stream stays inside the current entry, because ZipInputStream
                    // reads stop at the entry's end.
                    disable(new ZipInputStream(in), out);
                } else {
                    copy(in, out);
                }
            }
        } finally {
            in.close();
            out.close();
        }
        assertEquals("Enabled Plugins: []", enabledPlugins(agentJar.getPath(), "ibatis-sqlmap", "h2-"));
    }

    /** Copies a plug-in jar with pluginEnable=false in its plugin.properties. */
    private static void disable(ZipInputStream pluginJar, OutputStream target) throws IOException {
        ZipOutputStream out = new ZipOutputStream(target);
        for (ZipEntry entry; (entry = pluginJar.getNextEntry()) != null; ) {
            out.putNextEntry(new ZipEntry(entry.getName()));
            if (entry.getName().equals("plugin.properties")) {
                ByteArrayOutputStream properties = new ByteArrayOutputStream();
                copy(pluginJar, properties);
                // ISO-8859-1 maps each byte to one char and back, so every other byte of the
                // properties is kept exactly; a file without pluginEnable=true is copied
                // unchanged.
                out.write(properties.toString("ISO-8859-1").replace("pluginEnable=true", "pluginEnable=false")
                        .getBytes("ISO-8859-1"));
            } else {
                copy(pluginJar, out);
            }
        }
        // finish, not close, writes the nested jar's central directory while keeping the outer
        // stream open for the next entry.
        out.finish();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which here is the end of the current zip
        // entry; with a non-empty buffer it returns at least one byte before that.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
