/*
 * Compiles a Main that registers a reload listener, which prints each event and class name. Main
 * then prints Greeter's instance greeting, its static version and other.Other's name every 200 ms.
 * Each test starts the child with a workspace file, which may be limited to some packages, and
 * waits for the first-version line. It then changes class files and checks which changes take
 * effect. The constructor compiles the first versions of all three classes, so every test starts
 * from the same state.
 */
package com.taobao.hotcode2.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class ReloadIT {

    /**
     * The listener prints the event followed by the class name, for example CLASS_RELOADED
     * Greeter, which is the text the tests wait for.
     */
    private static final String MAIN = "import com.taobao.hotcode2.reloader.ReloaderFactory;"
            + "import com.taobao.hotcode2.reloader.event.*;"
            + "public class Main { public static void main(String[] a) throws Exception {"
            + "  ReloaderFactory.getInstance().addClassReloaderListener(new ClassReloaderListener() {"
            + "    public void onClassEvent(ClassReloaderEvent e, Class<?> c) { System.out.println(e + \" \" + c.getName()); }"
            + "    public int priority() { return 0; } });"
            + "  Greeter g = new Greeter();"
            + "  for (int i = 0; i < 150; i++) { System.out.println(g.greet(\"x\") + \" \" + Greeter.version() + \" \" + other.Other.name()); Thread.sleep(200); }"
            + "} }";

    /**
     * count is instance state, so the number after the name keeps rising across a reload. version
     * is static and shows which class body answered.
     */
    private static String greeter(String word, int version) {
        return "public class Greeter { private int count;"
                + " public String greet(String who) { count++; return \"" + word + " \" + who + count; }"
                + " public static int version() { return " + version + "; } }";
    }

    private static String other(String name) {
        return "package other; public class Other { public static String name() { return \"" + name + "\"; } }";
    }

    private final AgentRun run;

    public ReloadIT() throws Exception {
        run = new AgentRun();
        run.write("src/Main.java", MAIN);
        run.write("src/Greeter.java", greeter("hello", 1));
        run.write("src/other/Other.java", other("one"));
        run.compile("src/Main.java", "src/Greeter.java", "src/other/Other.java");
    }

    @After
    public void stop() throws Exception {
        run.stop();
    }

    private void start(String packages) throws Exception {
        // packages is spliced in as raw attribute text: either empty, or a leading space and an
        // attribute such as packages="other".
        File xml = run.write("workspace.xml", "<workspace><deploy" + packages + "><mapping src=\"classes\" dest=\"classes\"/>"
                + "</deploy></workspace>");
        run.start("-Dhotcode.confFile=" + xml);
        // The first call's line: count 1, version 1 and Other's first name.
        run.awaitOutput("hello x1 1 one");
        // a class file written in the same second as the loaded one would look unchanged
        Thread.sleep(1100);
    }

    @Test
    public void newMethodBodiesRunWithoutRestart() throws Exception {
        start("");
        run.write("src/Greeter.java", greeter("hi", 2));
        run.write("src/other/Other.java", other("two"));
        run.compile("src/Greeter.java", "src/other/Other.java");
        run.awaitOutput("CLASS_RELOADED Greeter");
        // the instance keeps its state; instance and static methods both run the new body
        run.awaitOutput(" 2 two");
        // (?s) lets . cross line breaks. \d+ accepts any count, since the same instance has kept
        // counting since before the reload.
        assertTrue(run.output(), run.output().matches("(?s).*hi x\\d+ 2 two.*"));
    }

    @Test
    public void classesOutsideThePackagesStayAsLoaded() throws Exception {
        // Only package other is listed, so Greeter in the default package must keep its first body
        // while Other changes.
        start(" packages=\"other\"");
        run.write("src/Greeter.java", greeter("hi", 2));
        run.write("src/other/Other.java", other("two"));
        run.compile("src/Greeter.java", "src/other/Other.java");
        run.awaitOutput("hello x");
        run.awaitOutput(" 1 two");
        // Another second of output must pass with no line from the new Greeter body.
        Thread.sleep(1000);
        assertFalse(run.output(), run.output().contains("hi x"));
    }

    @Test
    public void aBrokenClassFileLeavesTheRunningVersion() throws Exception {
        start("");
        // The compiled class is overwritten with plain text, so the next scan sees a newer file
        // that cannot be read.
        run.write("classes/Greeter.class", "not a class file");
        // The log is polled for up to 20 s. The assert inside the loop fails with the log once the
        // deadline passes.
        long deadline = System.currentTimeMillis() + 20000;
        while (!run.log().contains("Failed to read new version of Greeter")) {
            assertTrue(run.log(), System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        // Only output printed after the failure is checked, so the old body must still be running
        // afterwards.
        int length = run.output().length();
        Thread.sleep(1000);
        assertTrue(run.output().substring(length).contains("hello x"));
    }
}
