/*
 * Starts the agent in a child JVM against a Main that prints app runs and then sleeps three
 * seconds. It checks the startup lines for a workspace file given by path, one given by bare name,
 * a Maven project found through hotcode.base, and a workspace file that does not exist. Each test
 * gets its own AgentRun from the constructor, which stop removes afterwards.
 */
package com.taobao.hotcode2.it;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class AgentStartIT {

    private final AgentRun run;

    public AgentStartIT() throws Exception {
        run = new AgentRun();
        run.write("src/Main.java", "public class Main { public static void main(String[] a) throws Exception {"
                + " System.out.println(\"app runs\"); Thread.sleep(3000); } }");
    }

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void startsFromAWorkspaceFile() throws Exception {
        run.compile("src/Main.java");
        File xml = run.write("workspace.xml", "<workspace><deploy><mapping src=\"WEB-INF/classes\" dest=\"classes\"/>"
                + "</deploy><plugins><plugin name=\"ibatis_plugin\"/></plugins></workspace>");
        // The expected output has the agent's before line for Main.main directly ahead of app
        // runs.
        run.start("-Dhotcode.confFile=" + xml, "-Dhotcode.sysout.before=true");
        run.awaitOutput("before Main.main([Ljava/lang/String;)V\napp runs");
        // dest is the relative classes, and the banner is expected to show it resolved to
        // run.classes.
        run.awaitOutput("    WEB-INF/classes -----> " + run.classes.getPath());
        // the banner lists the plug-ins that run: none without iBATIS in the application
        run.awaitOutput("Enabled Plugins: []");
        assertTrue(new File(run.home, ".norbetro/logs/core.log").exists());
    }

    @Test
    public void startsFromAWorkspaceFileNamedWithoutAFolder() throws Exception {
        run.compile("src/Main.java");
        run.write("workspace.xml", "<workspace><deploy><mapping src=\"WEB-INF/classes\" dest=\"classes\"/>"
                + "</deploy></workspace>");
        // the child JVM runs in run.dir
        run.start("-Dhotcode.confFile=workspace.xml");
        run.awaitOutput("app runs");
        run.awaitOutput("    WEB-INF/classes -----> " + run.classes.getPath());
    }

    @Test
    public void startsFromAScannedMavenProject() throws Exception {
        File project = new File(run.dir, "project");
        run.write("project/pom.xml", "<project><artifactId>core</artifactId><version>1.2</version></project>");
        new File(project, "target/classes").mkdirs();
        run.compile("src/Main.java");
        // No workspace file is given; the pom's artifactId core and version 1.2 give the expected
        // mapping of core-1.2.jar to the project's target/classes.
        run.start("-Dhotcode.base=" + project);
        run.awaitOutput("app runs");
        run.awaitOutput("    core-1.2.jar -----> " + new File(project, "target/classes").getPath());
        // The expected mapping's src has a space after the jar name, exactly as written here.
        run.awaitOutput("<mapping src=\"core-1.2.jar \" dest=\"" + new File(project, "target/classes").getPath());
    }

    @Test
    public void aMissingWorkspaceFileEndsTheJvm() throws Exception {
        run.compile("src/Main.java");
        run.start("-Dhotcode.confFile=" + new File(run.dir, "missing.xml"));
        // The JVM must exit with a non-zero status, print the missing path, and never reach Main.
        assertNotEquals(0, run.waitFor());
        assertTrue(run.output(), run.output().contains("workspace file: " + new File(run.dir, "missing.xml") + " not exist."));
        assertTrue(!run.output().contains("app runs"));
    }
}
