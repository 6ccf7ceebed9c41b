/*
 * Evaluates a template that reads $bean.name every 200 ms against one Bean placed in the context.
 * It then recompiles Bean so getName returns another value, and expects the rendered text to
 * follow. Finally it reads the SDK log under run.home and requires the entry saying Velocity's
 * introspection cache for Bean was removed. Besides Velocity, commons-collections and commons-lang
 * are put into the run.
 */
package com.taobao.hotcode2.it;

import static org.junit.Assert.assertTrue;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * Velocity 1.7 drops its introspection data of a reloaded class and renders the new version.
 */
public class VelocityIT {

    /**
     * The same Bean instance and context are reused every round, so a new value can only come from
     * the reloaded class, not from a new object.
     */
    private static final String MAIN = "import java.io.StringWriter; import org.apache.velocity.VelocityContext;"
            + "import org.apache.velocity.app.Velocity;"
            + "public class Main { public static void main(String[] a) throws Exception {"
            + "  Velocity.init(); VelocityContext context = new VelocityContext(); context.put(\"bean\", new Bean());"
            + "  for (int i = 0; i < 150; i++) {"
            + "    StringWriter out = new StringWriter(); Velocity.evaluate(context, out, \"page\", \"name=$bean.name\");"
            + "    System.out.println(out); Thread.sleep(200); } } }";

    private final AgentRun run;

    public VelocityIT() throws Exception {
        run = new AgentRun();
    }

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void rendersTheReloadedClass() throws Exception {
        run.library("org.apache.velocity.app.Velocity", "org.apache.commons.collections.ExtendedProperties",
                "org.apache.commons.lang.StringUtils");
        run.write("src/Main.java", MAIN);
        run.write("src/Bean.java", "public class Bean { public String getName() { return \"one\"; } }");
        run.compile("src/Main.java", "src/Bean.java");
        run.start("-Dhotcode.confFile=" + run.write("workspace.xml",
                "<workspace><deploy><mapping src=\"classes\" dest=\"classes\"/></deploy></workspace>"));
        run.awaitOutput("name=one");
        // Waiting past one second makes the new class file's time differ from the loaded one's.
        Thread.sleep(1100);
        run.write("src/Bean.java", "public class Bean { public String getName() { return \"two\"; } }");
        run.compile("src/Bean.java");
        run.awaitOutput("name=two");
        // The log is read once, right after the new text appears, so the cache entry must already
        // be written by then.
        String log = FileUtils.readFileToString(new File(run.home, ".norbetro/logs/sdk.log"), "UTF-8");
        assertTrue(log, log.contains("Removed velocity introspection cache of class Bean"));
    }
}
