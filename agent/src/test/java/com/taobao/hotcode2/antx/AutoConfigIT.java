package com.taobao.hotcode2.antx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import net.contentobjects.jnotify.JNotify;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A project whose target/classes holds an antx descriptor and a template, run under the agent:
 * the configured file is generated under ~/.norbetro/autoconfig and the application reads it
 * through the agent's resource mapping.
 */
public class AutoConfigIT {

    private File scratch;
    private File home;
    private File classes;
    private Process child;

    @Before
    public void writeProject() throws Exception {
        scratch = new File("target/it-autoconfig").getAbsoluteFile();
        FileUtils.deleteDirectory(scratch);
        home = new File(scratch, "home");
        classes = new File(scratch, "project/target/classes");
        FileUtils.writeStringToFile(new File(classes, "META-INF/autoconf/auto-config.xml"),
                "<config><group><property name=\"app.greeting\"/></group>"
                        + "<script><generate template=\"app.properties.vm\" destfile=\"app.properties\"/></script></config>");
        FileUtils.writeStringToFile(new File(classes, "META-INF/autoconf/app.properties.vm"), "greeting=${app.greeting}\n");
        FileUtils.writeStringToFile(new File(classes, "app.properties"), "greeting=unconfigured\n");
        FileUtils.writeStringToFile(new File(home, "antx.properties"), "app.greeting=hello\n");
        // prints the greeting it reads through the agent's mapping, every 200 ms, for at most 60 s
        File source = new File(scratch, "src/Main.java");
        FileUtils.writeStringToFile(source, "import java.net.URL; import java.util.Properties;\n"
                + "public class Main { public static void main(String[] a) throws Exception {\n"
                + "  Object c = Class.forName(\"com.taobao.hotcode2.config.ConfigurationFactory\").getMethod(\"getInstance\").invoke(null);\n"
                + "  ClassLoader l = Main.class.getClassLoader();\n"
                + "  for (int i = 0; i < 300; i++) {\n"
                + "    URL u = (URL) c.getClass().getMethod(\"findMappedResource\", URL.class, String.class, ClassLoader.class)\n"
                + "        .invoke(c, l.getResource(\"app.properties\"), \"app.properties\", l);\n"
                + "    Properties p = new Properties(); java.io.InputStream in = u.openStream(); p.load(in); in.close();\n"
                + "    System.out.println(\"greeting=\" + p.getProperty(\"greeting\")); Thread.sleep(200);\n"
                + "  } } }\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "7", "-nowarn",
                "-d", classes.getPath(), source.getPath()));
    }

    @After
    public void stopChild() {
        if (child != null) {
            child.destroyForcibly();
        }
    }

    @Test
    public void generatesTheConfiguredFileAtStart() throws Exception {
        BlockingQueue<String> lines = start();
        assertTrue(waitFor(lines, "greeting=hello"));
        File generated = new File(home, ".norbetro/autoconfig" + classes.getPath() + "/app.properties");
        assertEquals("greeting=hello", FileUtils.readFileToString(generated).trim());
    }

    @Test
    public void regeneratesWhenTheTemplateChanges() throws Exception {
        String arch = System.getProperty("os.arch");
        assumeTrue("JNotify 0.94 ships x86 native libraries only; os.arch=" + arch,
                Arrays.asList("amd64", "x86_64", "x86", "i386", "i686").contains(arch));
        BlockingQueue<String> lines = start();
        assertTrue(waitFor(lines, "greeting=hello"));
        FileUtils.writeStringToFile(new File(classes, "META-INF/autoconf/app.properties.vm"), "greeting=${app.greeting} again\n");
        assertTrue(waitFor(lines, "greeting=hello again"));
    }

    private BlockingQueue<String> start() throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + System.getProperty("agent.jar"),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Duser.home=" + home, "-Djava.library.path=" + jnotifyNatives(),
                "-Dhotcode.base=" + classes.getParentFile().getParent(), "-Dhotcode.resource.skip=false",
                "-cp", classes.getPath(), "Main"));
        child = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        final InputStream out = child.getInputStream();
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(out));
                    for (String line; (line = r.readLine()) != null;) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    // the child ended
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    private static boolean waitFor(BlockingQueue<String> lines, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (line.equals(expected)) {
                return true;
            }
        }
        return false;
    }

    /** JNotify's native libraries for this machine, copied out of its jar. */
    private File jnotifyNatives() throws Exception {
        boolean is64 = System.getProperty("os.arch").contains("64");
        String os = System.getProperty("os.name");
        String dir = "META-INF/native/" + (os.startsWith("Windows") ? (is64 ? "windows64" : "windows32")
                : os.startsWith("Mac") ? "osx" : (is64 ? "linux64" : "linux32")) + "/";
        File natives = new File(scratch, "native");
        natives.mkdirs();
        ZipFile jar = new ZipFile(new File(JNotify.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        try {
            for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().startsWith(dir) && !entry.isDirectory()) {
                    FileUtils.copyInputStreamToFile(jar.getInputStream(entry),
                            new File(natives, entry.getName().substring(dir.length())));
                }
            }
        } finally {
            jar.close();
        }
        return natives;
    }
}
