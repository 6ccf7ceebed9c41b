package com.taobao.hotcode2.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * A scratch workspace and a child JVM that runs a tiny application, compiled for Java 7, under
 * the packaged agent.
 */
public class AgentRun {

    public final File dir;
    public final File home;
    public final File classes;
    private final File output;
    private Process process;

    public AgentRun() throws IOException {
        dir = Files.createTempDirectory("agent-run").toFile();
        home = new File(dir, "home");
        classes = new File(dir, "classes");
        output = new File(dir, "output.txt");
        classes.mkdirs();
    }

    public static File agentJar() {
        for (File file : new File("target").listFiles()) {
            if (file.getName().startsWith("norbetro-agent-") && file.getName().endsWith(".jar")) {
                return file.getAbsoluteFile();
            }
        }
        throw new IllegalStateException("the agent jar is not packaged");
    }

    public File write(String path, String content) throws IOException {
        File file = new File(dir, path);
        FileUtils.writeStringToFile(file, content, "UTF-8");
        return file;
    }

    /**
     * Compiles the given sources (paths under dir) for Java 7 into classes/.
     */
    public void compile(String... sources) {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        List<String> args = new ArrayList<String>(Arrays.asList("-nowarn", "-Xlint:-options", "--release", "7",
                "-cp", agentJar().getPath(), "-d", classes.getPath()));
        for (String source : sources) {
            args.add(new File(dir, source).getPath());
        }
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
    }

    public void start(String... properties) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + agentJar(), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Duser.home=" + home));
        command.addAll(Arrays.asList(properties));
        command.addAll(Arrays.asList("-cp", classes.getPath(), "Main"));
        process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(output).start();
    }

    public String output() throws IOException {
        return output.exists() ? FileUtils.readFileToString(output, "UTF-8") : "";
    }

    public String log() throws IOException {
        return FileUtils.readFileToString(new File(home, ".norbetro/logs/core.log"), "UTF-8");
    }

    /**
     * Waits at most 20 seconds for the output to contain the text.
     */
    public void awaitOutput(String text) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!output().contains(text)) {
            assertTrue("no \"" + text + "\" in:\n" + output(), System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    public int waitFor() throws Exception {
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return process.exitValue();
    }

    public void stop() throws IOException {
        if (process != null) {
            process.destroyForcibly();
        }
        FileUtils.deleteQuietly(dir);
    }
}
