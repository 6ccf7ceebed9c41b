/*
 * Runs a program under the agent that first prints which loader owns CRMManager, then prints
 * Greeter.greet() every 200 ms. The test checks that the log holds the not-patched message exactly
 * once. It then recompiles Greeter with another word and expects the new text plus a reload
 * success line in the log. The constructor writes and compiles both sources, so the test itself
 * only writes the workspace file and starts.
 */
package com.taobao.hotcode2.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class JdkReflectPatchIT {

    /**
     * Built from this test JVM's java.version, so it matches only if the child logs the same
     * version string.
     */
    private static final String PATCH_FAILED = "JDK reflection is not patched on Java " + System.getProperty("java.version");

    private static String greeter(String word) {
        return "public class Greeter { public String greet() { return \"" + word + "\"; } }";
    }

    private final AgentRun run;

    public JdkReflectPatchIT() throws Exception {
        run = new AgentRun();
        run.write("src/Main.java", "public class Main { public static void main(String[] a) throws Exception {"
                + " System.out.println(\"agent loader: \" + Class.forName(\"com.taobao.hotcode2.reloader.CRMManager\").getClassLoader());"
                + " for (int i = 0; i < 150; i++) { System.out.println(new Greeter().greet()); Thread.sleep(200); } } }");
        run.write("src/Greeter.java", greeter("hello"));
        run.compile("src/Main.java", "src/Greeter.java");
    }

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theStartLogsOnceThatThisJdkCannotBePatchedAndReloadsGoOn() throws Exception {
        File xml = run.write("workspace.xml", "<workspace><deploy><mapping src=\"classes\" dest=\"classes\"/></deploy></workspace>");
        run.start("-Dhotcode.confFile=" + xml);
        // the helpers the patched JDK classes call come from the boot loader
        run.awaitOutput("agent loader: null");
        run.awaitOutput("hello");
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts occurrences even
        // when the message ends the log. For example, one occurrence gives two pieces, so the
        // count is 1.
        assertEquals(run.log(), 1, run.log().split(PATCH_FAILED, -1).length - 1);
        // a class file written in the same second as the loaded one would look unchanged
        Thread.sleep(1100);
        run.write("src/Greeter.java", greeter("hi"));
        run.compile("src/Greeter.java");
        run.awaitOutput("hi");
        assertTrue(run.log().contains("Success to reload Greeter"));
    }
}
