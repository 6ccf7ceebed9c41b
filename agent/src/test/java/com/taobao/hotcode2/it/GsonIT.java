/*
 * Runs a loop that serialises a Box<String> through Gson with an explicit TypeToken. It then
 * recompiles Box so that fill adds the value twice, and waits for the JSON to show a second list
 * entry. box() builds both versions of Box from one template, and the versions differ only in the
 * statements spliced into fill.
 */
package com.taobao.hotcode2.it;

import org.junit.After;
import org.junit.Test;

/**
 * Gson, whose type resolution the agent patches, serialises a generic instance of a reloaded
 * class.
 */
public class GsonIT {

    /**
     * 150 rounds of 200 ms give the child about 30 seconds of output to watch.
     */
    private static final String MAIN = "import com.google.gson.Gson; import com.google.gson.reflect.TypeToken;"
            + "public class Main { public static void main(String[] a) throws Exception {"
            + "  for (int i = 0; i < 150; i++) {"
            + "    System.out.println(new Gson().toJson(new Box<String>().fill(\"x\"), new TypeToken<Box<String>>() { }.getType()));"
            + "    Thread.sleep(200); } } }";

    private static String box(String fill) {
        return "import java.util.*; public class Box<T> { T value; List<T> items = new ArrayList<T>();"
                + " public Box<T> fill(T v) { value = v; " + fill + " return this; } }";
    }

    private final AgentRun run;

    public GsonIT() throws Exception {
        run = new AgentRun();
    }

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void serialisesAnInstanceOfAReloadedClass() throws Exception {
        run.library("com.google.gson.Gson");
        run.write("src/Main.java", MAIN);
        run.write("src/Box.java", box("items.add(v);"));
        run.compile("src/Main.java", "src/Box.java");
        run.start("-Dhotcode.confFile=" + run.write("workspace.xml",
                "<workspace><deploy><mapping src=\"classes\" dest=\"classes\"/></deploy></workspace>"));
        run.awaitOutput("{\"value\":\"x\",\"items\":[\"x\"]}");
        // Waiting past one second makes the new class file's modification time differ from the
        // loaded one's.
        Thread.sleep(1100);
        run.write("src/Box.java", box("items.add(v); items.add(v);"));
        run.compile("src/Box.java");
        // The same Main keeps serialising. The doubled list can only come from the reloaded fill
        // body.
        run.awaitOutput("{\"value\":\"x\",\"items\":[\"x\",\"x\"]}");
    }
}
