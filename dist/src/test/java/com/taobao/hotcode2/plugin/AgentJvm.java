package com.taobao.hotcode2.plugin;

import javax.tools.ToolProvider;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A child JVM started with an agent jar attached, talked to over its standard streams; and the
 * workspace of the test application it runs.
 */
class AgentJvm implements Closeable {

    /**
     * The value is null when the build does not pass this property.
     */
    static final String AGENT_JAR = System.getProperty("norbetro.agent.jar");

    private final Process process;

    /**
     * The reader thread fills this queue and next drains it. Lines no caller asked for stay queued
     * until next skips them.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    AgentJvm(String agentJar, File home, String classPath, String mainClass, String... properties)
            throws IOException {
        this(agentJar, home, classPath, mainClass, properties, new String[0]);
    }

    AgentJvm(String agentJar, File home, String classPath, String mainClass, String[] properties, String[] args)
            throws IOException {
        // The child's user.home is the given folder, so whatever the agent keeps under the home
        // lands there. --add-opens needs a JDK 9 or later to start.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-javaagent:" + agentJar,
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Duser.home=" + home));
        for (String property : properties) {
            command.add("-D" + property);
        }
        command.addAll(Arrays.asList("-cp", classPath, mainClass));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so one reader drains both and the child never blocks on a
        // full pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                    // the child has gone
                }
            }
        };
        // The reader is a daemon, so it cannot keep the test JVM alive after the child is gone.
        reader.setDaemon(true);
        reader.start();
    }

    /** The next output line starting with one of the prefixes, or null after 30 s. */
    String next(String... prefixes) throws InterruptedException {
        // One 30 s deadline covers all lines read. Lines matching no prefix are dropped. Once time
        // is up, poll gets a zero or negative wait and returns null at once if nothing is queued.
        long end = System.currentTimeMillis() + 30000;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            for (String prefix : prefixes) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
        }
        return null;
    }

    /** One more query of the application, past the reloader's one-second pause between checks. */
    String query() throws Exception {
        return query("");
    }

    /** The same with a line of input. */
    String query(String line) throws Exception {
        // The 1.1 s wait is longer than the reloader's one-second pause, so a change made just
        // before is checked.
        Thread.sleep(1100);
        process.getOutputStream().write((line + "\n").getBytes("UTF-8"));
        process.getOutputStream().flush();
        // An ERROR line also ends the wait, so a failure does not cost the full 30 s.
        return next("RESULT", "ERROR");
    }

    public void close() {
        // destroy does not wait for the child to exit.
        process.destroy();
    }

    /**
     * Lays the test application out as a project: its classes (compiled for Java 7) and XML files in
     * dir/target/classes, which dir/workspace.xml maps. Returns the classes folder.
     */
    static File workspace(File dir) throws IOException {
        return workspace(dir, "ibatis-app", libraries("ibatis-sqlmap", "spring-"), "SqlMapApp.java", "SpringApp.java",
                "sqlMapConfig.xml", "springSqlMapConfig.xml", "sqlMap.xml", "beans.xml", "workspace.xml");
    }

    /** The same for the files of another test application, compiled against the class path given. */
    static File workspace(File dir, String app, String classPath, String... names) throws IOException {
        File classes = new File(dir, "target/classes");
        classes.mkdirs();
        List<File> sources = new ArrayList<File>();
        for (String name : names) {
            // workspace.xml goes in dir, where it maps target/classes. Every other file goes under
            // the classes folder, in subfolders if the name has them.
            File file = new File(name.equals("workspace.xml") ? dir : classes, name);
            file.getParentFile().mkdirs();
            InputStream in = AgentJvm.class.getResourceAsStream("/" + app + "/" + name);
            try {
                // Files.copy fails if the file exists, so a folder can be laid out only once.
                Files.copy(in, file.toPath());
            } finally {
                in.close();
            }
            if (name.endsWith(".java")) {
                sources.add(file);
            }
        }
        // All sources are compiled together after the copy, so they can refer to each other.
        compile(classes, classPath, sources.toArray(new File[0]));
        return classes;
    }

    /** Compiles the sources for Java 7 into the classes folder. */
    static void compile(File classes, String classPath, File... sources) {
        // The compiler must still accept release 7.
        List<String> args = new ArrayList<String>(Arrays.asList("--release", "7", "-nowarn", "-cp", classPath,
                "-d", classes.getPath()));
        for (File source : sources) {
            args.add(source.getPath());
        }
        // Null streams send the compiler's messages to System.out and System.err. A nonzero result
        // means errors.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("the test application does not compile");
        }
    }

    /** The test class path's jars whose names start with one of the prefixes, as a class path. */
    static String libraries(String... prefixes) {
        StringBuilder result = new StringBuilder();
        // The property is set by surefire. Outside it, getProperty returns null.
        for (String entry : System.getProperty("surefire.test.class.path").split(File.pathSeparator)) {
            for (String prefix : prefixes) {
                if (new File(entry).getName().startsWith(prefix)) {
                    // An entry matching two prefixes is added twice.
                    result.append(result.length() == 0 ? "" : File.pathSeparator).append(entry);
                }
            }
        }
        return result.toString();
    }

    /** Writes the file with one text replaced, dated later than before so the change is seen. */
    static void change(File from, File to, String text, String replacement) throws IOException {
        long before = to.lastModified();
        String content = new String(Files.readAllBytes(from.toPath()), "UTF-8").replace(text, replacement);
        Files.write(to.toPath(), content.getBytes("UTF-8"));
        // The new stamp is at least two seconds past the old one. For example, before = 10000 and
        // now = 11000 gives 12000, so a coarse time stamp still shows a change.
        to.setLastModified(Math.max(System.currentTimeMillis(), before + 2000));
    }
}
