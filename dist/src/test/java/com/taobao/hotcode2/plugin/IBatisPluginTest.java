/*
 * Starts SqlMapApp or SpringApp in a child JVM through AgentJvm with the agent jar, a fresh home
 * folder and the workspace configuration, then sends it queries and edits the workspace's sqlMap
 * files between them. Each test first checks that only the iBATIS plug-in is enabled. It then
 * compares the RESULT or ERROR line of each query before and after an edit, and closes the JVM in
 * a finally block so a failed assertion does not leave the process running.
 */
package com.taobao.hotcode2.plugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The iBATIS plug-in as the packaged agent starts it: a statement's SQL changed in a sqlMap XML of
 * the mapped workspace is what the next session runs, without a restart.
 */
public class IBatisPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates TemporaryFolder folders named workspace and home, so it can run only once per test,
     * because newFolder fails when a folder of that name already exists.
     */
    private AgentJvm start(String mainClass, String... libraries) throws Exception {
        File workspace = tmp.newFolder("workspace");
        File classes = AgentJvm.workspace(workspace);
        AgentJvm jvm = new AgentJvm(AgentJvm.AGENT_JAR, tmp.newFolder("home"),
                classes + File.pathSeparator + AgentJvm.libraries(libraries), mainClass,
                "hotcode.confFile=" + new File(workspace, "workspace.xml"));
        assertEquals("Enabled Plugins: [ibatis_plugin]", jvm.next("Enabled Plugins"));
        return jvm;
    }

    /**
     * Builds a path only; it points into the workspace folder that start created, so it is
     * meaningful only after start.
     */
    private File file(String name) {
        return new File(tmp.getRoot(), "workspace/target/classes/" + name);
    }

    @Test
    public void changedSqlMapTakesEffectOnTheNextSession() throws Exception {
        AgentJvm jvm = start("SqlMapApp", "ibatis-sqlmap", "h2-");
        try {
            assertEquals("RESULT A", jvm.query());
            AgentJvm.change(file("sqlMap.xml"), file("sqlMap.xml"), "'A'", "'B'");
            assertEquals("RESULT B", jvm.query());
        } finally {
            jvm.close();
        }
    }

    @Test
    public void changedSpringConfigLocationTakesEffect() throws Exception {
        AgentJvm jvm = start("SpringApp", "ibatis-sqlmap", "h2-", "spring-", "commons-logging", "aopalliance");
        try {
            assertEquals("RESULT A", jvm.query());
            // The new SQL goes into sqlMap2.xml, and the Spring configuration is then switched to
            // that file, so RESULT B can only come from the changed config location.
            AgentJvm.change(file("sqlMap.xml"), file("sqlMap2.xml"), "'A'", "'B'");
            AgentJvm.change(file("springSqlMapConfig.xml"), file("springSqlMapConfig.xml"), "sqlMap.xml", "sqlMap2.xml");
            assertEquals("RESULT B", jvm.query());
        } finally {
            jvm.close();
        }
    }

    @Test
    public void brokenSqlMapFailsTheSessionAndTheFixedOneLoads() throws Exception {
        AgentJvm jvm = start("SqlMapApp", "ibatis-sqlmap", "h2-");
        try {
            assertEquals("RESULT A", jvm.query());
            // Removing the closing tag makes the XML malformed, so the app prints ERROR with the
            // exception; the next edit puts the tag back along with the new value.
            AgentJvm.change(file("sqlMap.xml"), file("sqlMap.xml"), "</select>", "");
            assertTrue(jvm.query().startsWith("ERROR java.lang.RuntimeException: Failed to doReload SqlMapConfig"));
            AgentJvm.change(file("sqlMap.xml"), file("sqlMap.xml"), "'A'", "'C'</select>");
            assertEquals("RESULT C", jvm.query());
        } finally {
            jvm.close();
        }
    }
}
