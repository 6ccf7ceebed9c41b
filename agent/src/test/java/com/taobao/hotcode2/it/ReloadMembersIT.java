package com.taobao.hotcode2.it;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class ReloadMembersIT {

    private final AgentRun run;

    public ReloadMembersIT() throws Exception {
        run = new AgentRun();
    }

    @After
    public void stop() throws Exception {
        run.stop();
    }

    private void start(String main, String greeter) throws Exception {
        run.write("src/Main.java", "import com.taobao.hotcode2.reloader.ReloaderFactory;"
                + "import com.taobao.hotcode2.reloader.event.*;"
                + "public class Main { public static void main(String[] a) throws Exception {" + main
                + " for (int i = 0; i < 150; i++) { System.out.println(g.greet(\"x\")); Thread.sleep(200); } } }");
        run.write("src/Greeter.java", greeter);
        run.compile("src/Main.java", "src/Greeter.java");
        File xml = run.write("workspace.xml", "<workspace><deploy><mapping src=\"c\" dest=\"classes\"/></deploy></workspace>");
        run.start("-Dhotcode.confFile=" + xml);
        run.awaitOutput("v1");
        Thread.sleep(1100);
    }

    private void reload(String greeter, String helper) throws Exception {
        run.write("src/Greeter.java", greeter);
        if (helper == null) {
            run.compile("src/Greeter.java");
            return;
        }
        run.write("src/Helper.java", helper);
        run.compile("src/Greeter.java", "src/Helper.java");
    }

    @Test
    public void membersAddedByANewVersionAreReachable() throws Exception {
        // the loaded Greeter$1 is not the new version's Greeter$1
        start("Greeter g = new Greeter();", "public class Greeter { public String greet(String w) {"
                + " new Runnable() { public void run() { } }.run(); return \"v1\"; } }");
        reload("public class Greeter { private int calls; private static int total = 100;"
                + " public String greet(String w) { calls++; total++; final StringBuilder sb = new StringBuilder();"
                + "   new Runnable() { public void run() { sb.append(\"anon\"); } }.run();"
                + "   return \"v2 \" + mark(w) + calls + \" \" + total + \" \" + sb + \" \" + Helper.help(this); }"
                + " private String mark(String w) { return \"[\" + w + \"]\"; }"
                + " public String extra() { return \"extra-\" + stat(); }"
                + " static String stat() { return \"stat\"; } }",
                "public class Helper { public static String help(Greeter g) { return g.extra(); } }");
        run.awaitOutput("v2 [x]1 101 anon extra-stat");
        run.awaitOutput("v2 [x]2 102 anon extra-stat");
    }

    @Test
    public void oldCallersKeepRemovedMethodsAndLocksStillHold() throws Exception {
        start("final Greeter g = new Greeter(); System.out.println(g.old());"
                        + " Thread[] t = new Thread[2]; for (int k = 0; k < 2; k++) { t[k] = new Thread() { public void run() {"
                        + "  for (int j = 0; j < 400; j++) { if (j == 200) try { Thread.sleep(3000); } catch (Exception e) {} g.inc(); } } }; t[k].start(); }"
                        + " new Thread() { public void run() { try { Thread.sleep(9000); System.out.println(\"count \" + g.inc() + \" \" + g.old()); } catch (Exception e) {} } }.start();",
                "public class Greeter { int n; public String old() { return \"old\"; } public String greet(String w) { return \"v1\"; }"
                        + " public synchronized int inc() { return ++n; } }");
        reload("public class Greeter { int n; public String greet(String w) { return \"v2\"; }"
                + " public synchronized int inc() { int v = n; Thread.yield(); n = v + 1; return n; } }", null);
        run.awaitOutput("v2");
        // 800 calls by two threads, half of them after the reload, and none lost
        run.awaitOutput("count 801 old");
    }

    @Test
    public void dependencyListenersHearReloadsInPriorityOrder() throws Exception {
        start("Greeter g = new Greeter(); class L implements ClassReloaderListener { final int p; L(int p) { this.p = p; }"
                        + " public void onClassEvent(ClassReloaderEvent e, Class<?> c) { System.out.println(p + \" \" + e + \" \" + c.getName()); }"
                        + " public int priority() { return p; } }"
                        + " ReloaderFactory.getInstance().addClassReloaderListener(Greeter.class, new L(1));"
                        + " ReloaderFactory.getInstance().addClassReloaderListener(Greeter.class, new L(9));"
                        + " ReloaderFactory.getInstance().addDependencyReloaderListener(Main.class, new Class[] { Greeter.class }, new L(5));",
                "public class Greeter { public String greet(String w) { return \"v1\"; } }");
        reload("public class Greeter { public String greet(String w) { return \"v2\"; } }", null);
        run.awaitOutput("5 DEPENDENCY_CLASS_RELOADED Main");
        String output = run.output();
        int high = output.indexOf("9 CLASS_RELOADED Greeter");
        int low = output.indexOf("1 CLASS_RELOADED Greeter");
        assertTrue(output, high >= 0 && low > high);
    }
}
