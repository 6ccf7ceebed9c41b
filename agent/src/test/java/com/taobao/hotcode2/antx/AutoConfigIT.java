/*
 * Each test builds a fresh AgentRun holding a mapped classes folder and a home folder with an
 * antx.properties. The classes folder carries an auto-config descriptor, a template and an
 * app.properties with a placeholder value. A workspace.xml maps the classes folder, and Main is
 * compiled to read app.properties through the agent's mapping. start launches Main under the agent
 * with that workspace and with JNotify's natives on the library path, and both tests then wait for
 * Main's printed value. The second test also rewrites the template and waits for the regenerated
 * value, and stop ends the run after each test.
 */
package com.taobao.hotcode2.antx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.taobao.hotcode2.it.AgentRun;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import net.contentobjects.jnotify.JNotify;

import org.junit.After;
import org.junit.Test;

/**
 * A mapped folder that holds an antx descriptor and a template, run under the agent: the
 * configured file is generated under ~/.norbetro/autoconfig and the application reads it through
 * the agent's resource mapping.
 */
public class AutoConfigIT {

    private final AgentRun run;

    public AutoConfigIT() throws Exception {
        run = new AgentRun();
        run.write("classes/META-INF/autoconf/auto-config.xml", "<config><group><property name=\"app.greeting\"/></group>"
                + "<script><generate template=\"app.properties.vm\" destfile=\"app.properties\"/></script></config>");
        run.write("classes/META-INF/autoconf/app.properties.vm", "greeting=${app.greeting}\n");
        // The unconfigured value ensures "greeting=hello" can only come from the generated file,
        // never from this one.
        run.write("classes/app.properties", "greeting=unconfigured\n");
        run.write("home/antx.properties", "app.greeting=hello\n");
        run.write("workspace.xml", "<workspace><deploy><mapping src=\"classes\" dest=\"classes\"/></deploy></workspace>");
        // prints what it reads through the agent's mapping every 200 ms, for at most 30 s
        run.write("src/Main.java", "import java.net.URL; import java.util.Properties;\n"
                + "import com.taobao.hotcode2.config.ConfigurationFactory;\n"
                + "public class Main { public static void main(String[] a) throws Exception {\n"
                + "  ClassLoader l = Main.class.getClassLoader();\n"
                + "  for (int i = 0; i < 150; i++) {\n"
                + "    URL u = ConfigurationFactory.getInstance().findMappedResource(l.getResource(\"app.properties\"), \"app.properties\", l);\n"
                + "    Properties p = new Properties(); java.io.InputStream in = u.openStream(); p.load(in); in.close();\n"
                + "    System.out.println(\"greeting=\" + p.getProperty(\"greeting\")); Thread.sleep(200);\n"
                + "  } } }\n");
        run.compile("src/Main.java");
    }

    @After
    public void stop() throws Exception {
        // Runs after every test, including a failed one, so no agent process is left running.
        run.stop();
    }

    @Test
    public void generatesTheConfiguredFileAtStart() throws Exception {
        start();
        run.awaitOutput("greeting=hello");
        // The expected path is the run's home, then .norbetro/autoconfig, then the absolute path
        // of the classes folder, then the destfile named in the descriptor.
        File generated = new File(run.home, ".norbetro/autoconfig" + run.classes.getPath() + "/app.properties");
        assertEquals("greeting=hello", FileUtils.readFileToString(generated).trim());
    }

    @Test
    public void regeneratesWhenTheTemplateChanges() throws Exception {
        // Only the change test depends on JNotify's file watching; on other architectures, such as
        // aarch64, the assumption makes JUnit report the test as skipped instead of failed.
        String arch = System.getProperty("os.arch");
        assumeTrue("JNotify 0.94 ships x86 native libraries only; os.arch=" + arch,
                Arrays.asList("amd64", "x86_64", "x86", "i386", "i686").contains(arch));
        start();
        // Waiting for the first value makes sure the template edit below arrives as a change after
        // start, not as the initial state.
        run.awaitOutput("greeting=hello");
        run.write("classes/META-INF/autoconf/app.properties.vm", "greeting=${app.greeting} again\n");
        run.awaitOutput("greeting=hello again");
    }

    private void start() throws Exception {
        run.start("-Dhotcode.confFile=" + new File(run.dir, "workspace.xml"), "-Dhotcode.resource.skip=false",
                "-Djava.library.path=" + jnotifyNatives());
    }

    /** JNotify's native libraries for this machine, copied out of its jar. */
    private File jnotifyNatives() throws Exception {
        // Any os.arch containing "64" picks a 64-bit folder: amd64 and x86_64 give 64, while x86
        // and i386 give 32.
        boolean is64 = System.getProperty("os.arch").contains("64");
        String os = System.getProperty("os.name");
        // Examples: Linux on amd64 gives META-INF/native/linux64/, Windows on x86 gives
        // META-INF/native/windows32/, and any Mac gives META-INF/native/osx/.
        String dir = "META-INF/native/" + (os.startsWith("Windows") ? (is64 ? "windows64" : "windows32")
                : os.startsWith("Mac") ? "osx" : (is64 ? "linux64" : "linux32")) + "/";
        File natives = new File(run.dir, "native");
        // The jar is found through JNotify's code source, so JNotify must be loaded from a jar
        // file; a class folder cannot be opened as a ZipFile.
        ZipFile jar = new ZipFile(new File(JNotify.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        try {
            for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                // Each entry's folder prefix is cut off, so META-INF/native/linux64/lib.so is
                // written to native/lib.so, directly inside the folder passed to
                // java.library.path.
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
