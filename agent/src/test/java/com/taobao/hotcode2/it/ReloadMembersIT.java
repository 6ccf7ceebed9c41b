/*
 * Checks reloads that change a class's members: added fields, methods, anonymous classes and
 * helper classes, a method added to an interface, static fields kept across versions, removed
 * methods still in use, synchronized methods, and listener order. start() compiles the given
 * classes together with a generated Main, runs it under the agent and waits for v1. Main's prelude
 * declares g, and its loop prints g.greet("x") every 200 ms. compile() then writes and compiles
 * each next version. The pause at the end of start keeps new class files from sharing the loaded
 * files' timestamp.
 */
package com.taobao.hotcode2.it;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /**
     * Main runs g.greet("x") every 200 ms; classes: a class name, its source, the next...
     */
    private void start(String main, String... classes) throws Exception {
        // Main is appended after the given pairs. The prelude must declare a variable g whose type
        // has greet(String), since the loop calls it.
        List<String> all = new ArrayList<String>(Arrays.asList(classes));
        all.addAll(Arrays.asList("Main", "import com.taobao.hotcode2.reloader.ReloaderFactory;"
                + "import com.taobao.hotcode2.reloader.event.*;"
                + "public class Main { public static void main(String[] a) throws Exception {" + main
                + " for (int i = 0; i < 150; i++) { System.out.println(g.greet(\"x\")); Thread.sleep(200); } } }"));
        compile(all.toArray(new String[0]));
        File xml = run.write("workspace.xml", "<workspace><deploy><mapping src=\"c\" dest=\"classes\"/></deploy></workspace>");
        run.start("-Dhotcode.confFile=" + xml);
        // Every first version's greeting begins with v1, so this waits until the loop has run at
        // least once.
        run.awaitOutput("v1");
        Thread.sleep(1100);
    }

    /**
     * Compiles the classes (a name, its source, the next...) in one javac run, in that order.
     */
    private void compile(String... classes) throws Exception {
        // Integer division, so an odd count drops a trailing name that has no source. For example,
        // four strings give src/Greeter.java and src/Helper.java.
        String[] sources = new String[classes.length / 2];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = "src/" + classes[2 * i] + ".java";
            run.write(sources[i], classes[2 * i + 1]);
        }
        // All sources go to one compile call, so classes that refer to each other are compiled
        // together.
        run.compile(sources);
    }

    @Test
    public void membersAddedByANewVersionAreReachable() throws Exception {
        // the loaded Greeter$1 is not the new version's Greeter$1, which branches
        start("Greeter g = new Greeter();", "Greeter", "public class Greeter { public String greet(String w) {"
                + " new Runnable() { public void run() { } }.run(); return \"v1\"; } }");
        // v2 adds an instance field, a static field with an initializer, a private method, and a
        // public method that calls a static one. It also adds a capturing anonymous class and the
        // new class Helper, which calls back into the added method.
        compile("Greeter", "public class Greeter { private int calls; private static int total = 100;"
                + " public String greet(String w) { calls++; total++; final StringBuilder sb = new StringBuilder();"
                + "   new Runnable() { public void run() { if (sb.length() == 0) sb.append(\"anon\"); } }.run();"
                + "   return \"v2 \" + mark(w) + calls + \" \" + total + \" \" + sb + \" \" + Helper.help(this); }"
                + " private String mark(String w) { return \"[\" + w + \"]\"; }"
                + " public String extra() { return \"extra-\" + stat(); }"
                + " static String stat() { return \"stat\"; } }",
                "Helper", "public class Helper { public static String help(Greeter g) { return g.extra(); } }");
        // First v2 call: calls becomes 1 on the existing instance. total starts from its
        // initializer 100 and becomes 101, the Runnable appends anon, and Helper reaches extra().
        // The next call shows 2 and 102.
        run.awaitOutput("v2 [x]1 101 anon extra-stat");
        run.awaitOutput("v2 [x]2 102 anon extra-stat");
    }

    @Test
    public void aCallerCompiledWithItsCalleeCallsWhatTheCalleeAdds() throws Exception {
        // In v1, Helper has only name(). Both classes' v2 is compiled in one run, so Greeter's new
        // body calls added(), which exists only in the new Helper.
        start("Greeter g = new Greeter();",
                "Greeter", "public class Greeter { Helper h = new Helper(); public String greet(String w) { return \"v1 \" + h.name(); } }",
                "Helper", "public class Helper { public String name() { return \"one\"; } }");
        compile("Greeter", "public class Greeter { Helper h = new Helper(); public String greet(String w) { return \"v2 \" + h.added(); } }",
                "Helper", "public class Helper { public String name() { return \"one\"; } public String added() { return \"added\"; } }");
        run.awaitOutput("v2 added");
    }

    @Test
    public void aMethodAddedToAnInterfaceIsCalledOnItsImplementations() throws Exception {
        run.library("javassist.ClassPool");
        // Impl is made by javassist at run time and already has both methods. Plain and Api have
        // only name() in the first version.
        start("javassist.ClassPool pool = javassist.ClassPool.getDefault();"
                        + " pool.appendClassPath(new javassist.LoaderClassPath(Main.class.getClassLoader()));"
                        + " javassist.CtClass cc = pool.makeClass(\"Impl\"); cc.addInterface(pool.get(\"Api\"));"
                        + " cc.addMethod(javassist.CtNewMethod.make(\"public String name() { return \\\"impl\\\"; }\", cc));"
                        + " cc.addMethod(javassist.CtNewMethod.make(\"public String other() { return \\\"impl-other\\\"; }\", cc));"
                        + " Greeter g = new Greeter(); g.apis = new Api[] { new Plain(), (Api) cc.toClass().newInstance() };",
                "Greeter", "public class Greeter { public Api[] apis; public String greet(String w) {"
                        + " String s = \"v1\"; for (Api a : apis) s += \" \" + a.name(); return s; } }",
                "Api", "public interface Api { String name(); }",
                "Plain", "public class Plain implements Api { public String name() { return \"plain\"; } }");
        // v2 adds other() to Api and Plain and makes greet call it on both elements. Impl is never
        // recompiled.
        compile("Greeter", "public class Greeter { public Api[] apis; public String greet(String w) {"
                        + " String s = \"v2\"; for (Api a : apis) s += \" \" + a.other(); return s; } }",
                "Api", "public interface Api { String name(); String other(); }",
                "Plain", "public class Plain implements Api { public String name() { return \"plain\"; }"
                        + " public String other() { return \"plain-other\"; } }");
        // Elements print in array order: Plain first, then Impl.
        run.awaitOutput("v2 plain-other impl-other");
    }

    @Test
    public void aStaticFieldOfAnEarlierVersionKeepsItsValue() throws Exception {
        start("Greeter g = new Greeter();", "Greeter", "public class Greeter { public String greet(String w) { return \"v1\"; } }");
        String audit = "public class Greeter { static java.util.List<String> audit = new java.util.ArrayList<String>();";
        // v2 adds the static list. Its size counts calls since v2 arrived, so 3 means three calls
        // have been recorded.
        compile("Greeter", audit + " public String greet(String w) { audit.add(w); return \"v2 \" + audit.size(); } }");
        run.awaitOutput("v2 3");
        Thread.sleep(1100);
        compile("Greeter", audit + " static int limit = 77;"
                + " public String greet(String w) { audit.add(w); return \"v3 \" + audit.size() + \" \" + limit; } }");
        // only the field new in v3 is initialised
        run.awaitOutput(" 77\n");
        // Takes the text after the first v3. Its leading number is the list size at that call, for
        // example 9 from "v3 9 77". It must exceed 3, so audit kept its v2 entries instead of
        // starting empty.
        String first = run.output().split("v3 ")[1];
        assertTrue(first, Integer.parseInt(first.substring(0, first.indexOf(' '))) > 3);
    }

    @Test
    public void oldCallersKeepRemovedMethodsAndLocksStillHold() throws Exception {
        // Main prints old() once and starts two threads. Each thread calls inc() 400 times, with a
        // 3 s pause after 200 calls. A third thread prints inc() and old() after 9 s, once the
        // other two are done.
        start("final Greeter g = new Greeter(); System.out.println(g.old());"
                        + " Thread[] t = new Thread[2]; for (int k = 0; k < 2; k++) { t[k] = new Thread() { public void run() {"
                        + "  for (int j = 0; j < 400; j++) { if (j == 200) try { Thread.sleep(3000); } catch (Exception e) {} g.inc(); } } }; t[k].start(); }"
                        + " new Thread() { public void run() { try { Thread.sleep(9000); System.out.println(\"count \" + g.inc() + \" \" + g.old()); } catch (Exception e) {} } }.start();",
                "Greeter", "public class Greeter { int n; public String old() { return \"old\"; } public String greet(String w) { return \"v1\"; }"
                        + " public synchronized int inc() { return ++n; } }");
        // v2 drops old() and turns inc() into read, yield, write, which keeps its count only if
        // synchronized still excludes the other thread.
        compile("Greeter", "public class Greeter { int n; public String greet(String w) { return \"v2\"; }"
                + " public synchronized int inc() { int v = n; Thread.yield(); n = v + 1; return n; } }");
        run.awaitOutput("v2");
        // 800 calls by two threads, half of them after the reload, and none lost
        run.awaitOutput("count 801 old");
    }

    @Test
    public void dependencyListenersHearReloadsInPriorityOrder() throws Exception {
        // Local class L prints its priority, the event and the class. It is registered twice on
        // Greeter, with priorities 1 and 9, and once as a dependency listener on Main naming
        // Greeter, with priority 5.
        start("Greeter g = new Greeter(); class L implements ClassReloaderListener { final int p; L(int p) { this.p = p; }"
                        + " public void onClassEvent(ClassReloaderEvent e, Class<?> c) { System.out.println(p + \" \" + e + \" \" + c.getName()); }"
                        + " public int priority() { return p; } }"
                        + " ReloaderFactory.getInstance().addClassReloaderListener(Greeter.class, new L(1));"
                        + " ReloaderFactory.getInstance().addClassReloaderListener(Greeter.class, new L(9));"
                        + " ReloaderFactory.getInstance().addDependencyReloaderListener(Main.class, new Class[] { Greeter.class }, new L(5));",
                "Greeter", "public class Greeter { public String greet(String w) { return \"v1\"; } }");
        compile("Greeter", "public class Greeter { public String greet(String w) { return \"v2\"; } }");
        // The dependency event names the dependent class Main, not the reloaded Greeter.
        run.awaitOutput("5 DEPENDENCY_CLASS_RELOADED Main");
        String output = run.output();
        int high = output.indexOf("9 CLASS_RELOADED Greeter");
        int low = output.indexOf("1 CLASS_RELOADED Greeter");
        // The line for priority 9 must appear before the line for priority 1, so the higher
        // priority is heard first.
        assertTrue(output, high >= 0 && low > high);
    }
}
