/*
 * Compiles small applications and launchers with the system Java compiler into a JUnit temporary
 * folder, writes a workspace.xml that maps the application's classes folder to a ws folder, and
 * starts a child JVM with the agent. Each test then checks the child's combined output for
 * expected lines. The tests build their files through app, greeter, javac and jar, and compile a
 * launcher against the container jars plus the agent. They hand everything to run, which adds the
 * agent and configuration flags. All helpers share tmp's root, so the fixed names launch, ws and
 * workspace.xml are reused within one test.
 */
package com.taobao.hotcode2.integration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each container from Maven Central runs in a child JVM with the packaged agent attached. Its
 * application's folder holds Greeter ("container") and page.html; the workspace that
 * workspace.xml maps holds another Greeter ("workspace"), another page.html, and Extra and
 * only.html that the application's folder lacks. A second web application (module) of the same
 * classes must get the workspace classes from its own class loader.
 */
public class ContainersIT {

    /**
     * Path of the packaged agent jar, read from a system property; it goes both on the launcher's
     * compile class path and into -javaagent.
     */
    private static final String AGENT = System.getProperty("agent.jar");
    /**
     * Folder with one subfolder per container name, each holding that container's jars, which
     * classpath joins.
     */
    private static final File CONTAINERS = new File(System.getProperty("containers"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tomcat7() throws Exception {
        // The Tomcat tests also expect a line showing that a static request was answered with the
        // workspace-only file.
        web("tomcat7", "TomcatLaunch", "Tomcat", "static=workspace only");
    }

    @Test
    public void tomcat8() throws Exception {
        web("tomcat8", "TomcatLaunch", "Tomcat", "static=workspace only");
    }

    @Test
    public void jetty9() throws Exception {
        // Jetty is checked with only the common lines that web always expects.
        web("jetty9", "JettyLaunch", "Jetty");
    }

    @Test
    public void jbossModules() throws Exception {
        File dir = tmp.getRoot();
        // module.xml declares classes as its resource root, so the application's classes folder
        // must sit beside it in modules/app/main.
        File module = new File(dir, "modules/app/main");
        app(new File(module, "classes"), classpath("jboss-modules"));
        write(new File(module, "module.xml"), "<module xmlns=\"urn:jboss:module:1.1\" name=\"app\">"
                + "<main-class name=\"app.Main\"/><resources><resource-root path=\"classes\"/></resources></module>");
        // A second module with no resources of its own; the last expected line checks that it
        // still gets its own app.Extra.
        write(new File(dir, "modules/app2/main/module.xml"), "<module xmlns=\"urn:jboss:module:1.1\" name=\"app2\"/>");
        File launch = launcher(classpath("jboss-modules"), "JBossLaunch.java");
        // The arguments after JBossLaunch go to the launcher: the module path and the name of the
        // module to run.
        run(Arrays.asList("-Djboss.home.dir=" + dir, "--add-exports", "java.xml/com.sun.xml.internal.stream=ALL-UNNAMED",
                "-cp", launch + File.pathSeparator + classpath("jboss-modules"), "JBossLaunch",
                "-mp", new File(dir, "modules").getPath(), "app"),
                "class=workspace extra=extra page=workspace page", "Web  Container: JBoss",
                "app2 defines its own app.Extra: true");
    }

    @Test
    public void equinox() throws Exception {
        File dir = tmp.getRoot();
        String host = classpath("equinox");
        File classes = new File(dir, "bundle");
        // Compiled against the Equinox jars so the activator can use org.osgi.framework, which the
        // manifest then imports.
        javac(classes, host, "7", resource("Activator.java"));
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        // These headers make the jar an OSGi bundle with symbolic name probe, whose activator is
        // probe.Activator.
        attributes.putValue("Manifest-Version", "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", "probe");
        attributes.putValue("Bundle-Activator", "probe.Activator");
        attributes.putValue("Import-Package", "org.osgi.framework");
        File bundle = new File(dir, "probe.jar");
        // The jar holds only the compiled activator, stored under its package path.
        jar(bundle, manifest, classes, "probe/Activator.class");
        File launch = launcher(host, "EquinoxLaunch.java");
        // The launcher gets the bundle jar and a storage folder; the expected line shows that the
        // bundle can reach the agent's IntegrationFactory class.
        run(Arrays.asList("-cp", launch + File.pathSeparator + host, "EquinoxLaunch",
                bundle.getPath(), new File(dir, "storage").getPath()),
                "bundle sees com.taobao.hotcode2.integration.IntegrationFactory");
    }

    /**
     * Hosts no registry serves get a minimal class of each name the agent patches (stubs/hosts);
     * each must take its patch, and the start mark, the runjettyrun and HSF Jetty lookups and the
     * CloudEngine loader (workspace class, a workspace jar, and a jar put there later) must work.
     */
    @Test
    public void hostsNoRegistryServes() throws Exception {
        File dir = tmp.getRoot();
        // The stub hosts compile and run against both the hosts jars and the Equinox jars.
        String host = classpath("hosts") + File.pathSeparator + classpath("equinox");
        File hosts = new File(dir, "hosts");
        // Root of the stub host sources; each file's path below it gives the class name, e.g.
        // a/b/C.java becomes a.b.C.
        File root = new File(System.getProperty("hosts"));
        List<File> sources = new ArrayList<File>();
        List<String> names = new ArrayList<String>();
        for (Path path : Files.walk(root.toPath()).filter(p -> p.toString().endsWith(".java")).toArray(Path[]::new)) {
            sources.add(path.toFile());
            String name = root.toPath().relativize(path).toString().replace(".java", "").replace(File.separatorChar, '.');
            // BundleEntry classes are compiled but kept out of names, so they are neither passed
            // to the launcher nor expected in the transform log.
            if (!name.endsWith(".BundleEntry")) {
                names.add(name);
            }
        }
        javac(hosts, host, "7", sources.toArray(new File[0]));
        // app also writes ws and workspace.xml; the workspace jars below are added to that same ws
        // folder.
        app(new File(dir, "app"), host);
        File ws = new File(dir, "ws");
        File jars = new File(dir, "jars");
        // First and Late are compiled into a separate jars folder so that only their jars, not
        // their class files, end up in ws.
        javac(jars, host, "7", greeter("first", "First", "toString"), greeter("late", "Late", "toString"));
        jar(new File(ws, "first.jar"), new Manifest(), jars, "app/First.class");
        // Named .jar.new rather than .jar, so when the child starts ws holds only one file ending
        // in .jar.
        jar(new File(ws, "late.jar.new"), new Manifest(), jars, "app/Late.class");
        // The compiled stubs go first on the class path, ahead of the hosts and Equinox jars.
        host = hosts + File.pathSeparator + host;
        List<String> args = new ArrayList<String>(Arrays.asList("-cp",
                launcher(host, "HostsLaunch.java") + File.pathSeparator + host, "HostsLaunch", ws.getPath()));
        // Every stub class name follows ws on the launcher's command line.
        args.addAll(names);
        run(args, "started before: false", "started after: true", "runjettyrun loads extra",
                "hsf jetty serves only.html", "cloudengine loads extra first late");
        // The log lies under the child's user.home, which run sets to tmp/home.
        String log = new String(Files.readAllBytes(new File(dir, "home/.norbetro/logs/sdk.log").toPath()), StandardCharsets.UTF_8);
        for (String name : names) {
            // Each stub class must have its own success line, and no class may have failed.
            assertTrue(name, log.contains("Success to transform for class: " + name + " with"));
        }
        assertFalse(log, log.contains("Failed to transform"));
    }

    /**
     * The probe servlet's page, and what the container answers with for the checks given.
     */
    private void web(String container, String launcher, String name, String... checks) throws Exception {
        File dir = tmp.getRoot();
        String host = classpath(container);
        File webapp = new File(dir, "webapp");
        // The probe servlet is compiled along with Main and Greeter into WEB-INF/classes, against
        // the container's jars.
        app(new File(webapp, "WEB-INF/classes"), host, resource("Probe.java"));
        // Check.java and the container-specific launcher are compiled together into the shared
        // launch folder.
        File launch = launcher(host, "Check.java", launcher + ".java");
        // the servlet context's stream of a mapped file leaves the application's file closed
        List<String> expected = new ArrayList<String>(Arrays.asList("started before: false", "started after: true",
                "class=workspace extra=extra page=workspace page only=workspace only open=0",
                "app2: class=workspace extra=extra page=workspace page only=workspace only open=0 own=true",
                "Web  Container: " + name));
        expected.addAll(Arrays.asList(checks));
        // jetty.home is set to tmp's root for every container; the launcher gets the webapp folder
        // and that root.
        run(Arrays.asList("-Djetty.home=" + dir, "-cp", launch + File.pathSeparator + host, launcher,
                webapp.getPath(), dir.getPath()), expected.toArray(new String[0]));
    }

    /**
     * The application (Main, Greeter, page.html, and the given sources) in classes; the
     * workspace's versions in the folder ws.
     */
    private void app(File classes, String classpath, File... sources) throws Exception {
        // ws is the same folder that run's default workspace.xml names and that
        // hostsNoRegistryServes puts its jars in.
        File ws = new File(tmp.getRoot(), "ws");
        List<File> all = new ArrayList<File>(Arrays.asList(sources));
        all.add(resource("Main.java"));
        // The container's Greeter answers container and the workspace's answers workspace, so the
        // output shows which copy was loaded.
        all.add(greeter("container", "Greeter", "hi"));
        javac(classes, classpath, "7", all.toArray(new File[0]));
        write(new File(classes, "page.html"), "container page");
        // Extra exists only in ws, so loading it shows that classes absent from the application
        // are still found.
        javac(ws, classpath, "7", greeter("workspace", "Greeter", "hi"), greeter("extra", "Extra", "toString"));
        write(new File(ws, "page.html"), "workspace page");
        write(new File(ws, "only.html"), "workspace only");
        // Maps the relative src classes to ws; because this file now exists, run keeps it rather
        // than writing its default.
        write(new File(tmp.getRoot(), "workspace.xml"),
                "<workspace><deploy><mapping src=\"classes\" dest=\"" + ws + "\"/></deploy></workspace>");
    }

    /**
     * Each source goes into a new temporary folder under an app/ package path, so two classes of
     * the same name (the container's and the workspace's Greeter) never overwrite each other. For
     * example, greeter("extra", "Extra", "toString") writes class Extra whose toString returns
     * extra.
     */
    private File greeter(String answer, String name, String method) throws IOException {
        File source = new File(tmp.newFolder(), "app/" + name + ".java");
        write(source, "package app; public class " + name + " { public String " + method
                + "() { return \"" + answer + "\"; } }");
        return source;
    }

    /**
     * Launchers are compiled for release 8, with the agent on the class path so they can use its
     * classes. They go into one shared launch folder, which is returned for the child's class
     * path.
     */
    private File launcher(String classpath, String... sources) throws Exception {
        File launch = new File(tmp.getRoot(), "launch");
        File[] files = new File[sources.length];
        for (int i = 0; i < sources.length; i++) {
            files[i] = resource(sources[i]);
        }
        javac(launch, classpath + File.pathSeparator + AGENT, "8", files);
        return launch;
    }

    /**
     * Runs a child JVM with the agent until every expected text shows in its output (at most 90
     * seconds) and asserts they all do.
     */
    private void run(List<String> args, String... expected) throws Exception {
        File dir = tmp.getRoot();
        // Writes a default mapping of classes to ws only when the test has not written one;
        // jbossModules gets its file from app, while equinox gets this default.
        if (!new File(dir, "workspace.xml").exists()) {
            write(new File(dir, "workspace.xml"), "<workspace><deploy><mapping src=\"classes\" dest=\""
                    + new File(dir, "ws") + "\"/></deploy></workspace>");
        }
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-javaagent:" + AGENT,
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Duser.home=" + new File(dir, "home"),
                "-Dhotcode.confFile=" + new File(dir, "workspace.xml")));
        command.addAll(args);
        // stderr is merged into stdout so that a single reader sees all output.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // A StringBuffer, because the reader thread appends to it while this thread searches it.
        final StringBuffer output = new StringBuffer();
        // Reading in its own thread keeps the child from blocking on a full pipe and lets the wait
        // loop poll.
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = in.readLine()) != null; ) {
                        output.append(line).append('\n');
                    }
                } catch (IOException e) {
                    // the process was ended
                }
            }
        };
        reader.start();
        try {
            long deadline = System.currentTimeMillis() + 90000;
            // The loop stops as soon as all texts appear, the child's output ends, or 90 seconds
            // pass; a child that dies at start ends the reader, and so the loop, at once.
            while (!containsAll(output, expected) && reader.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
        } finally {
            // The child is killed even when every text was seen, since a server would keep
            // running; waitFor makes sure it has exited before the reader is joined.
            process.destroyForcibly().waitFor();
            // A bounded join, so a reader that never finishes cannot hang the test.
            reader.join(5000);
        }
        for (String text : expected) {
            // The full output is the failure message, so a missing line comes with what the child
            // printed instead.
            assertTrue(output.toString(), output.indexOf(text) >= 0);
        }
    }

    /**
     * Returns true when no texts are given.
     */
    private static boolean containsAll(StringBuffer output, String... texts) {
        for (String text : texts) {
            if (output.indexOf(text) < 0) {
                return false;
            }
        }
        return true;
    }

    private static String classpath(String container) {
        StringBuilder path = new StringBuilder();
        // listFiles order sets the class path order; if the container folder is missing, listFiles
        // returns null and the loop throws.
        for (File jar : new File(CONTAINERS, container).listFiles()) {
            // The separator goes only between entries, e.g. a.jar:b.jar on Unix.
            path.append(path.length() == 0 ? "" : File.pathSeparator).append(jar.getPath());
        }
        return path.toString();
    }

    private static void javac(File out, String classpath, String release, File... sources) {
        out.mkdirs();
        List<String> args = new ArrayList<String>(Arrays.asList("-nowarn", "-d", out.getPath(), "-cp", classpath,
                "--release", release));
        for (File source : sources) {
            args.add(source.getPath());
        }
        // The compiler must exit with status 0; null streams mean diagnostics go to the standard
        // streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    private static void jar(File file, Manifest manifest, File classes, String entry) throws IOException {
        // The manifest is written first; the workspace jars pass an empty one.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest);
        // entry is both the jar entry name and the class's path under classes, so the jar mirrors
        // the package layout.
        jar.putNextEntry(new JarEntry(entry));
        jar.write(Files.readAllBytes(new File(classes, entry).toPath()));
        jar.close();
    }

    private static File resource(String name) throws Exception {
        // Resources come from /containers on the test class path and must be plain files, since
        // they are opened as File.
        return new File(ContainersIT.class.getResource("/containers/" + name).toURI());
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are created, so callers may write deep paths such as
        // modules/app2/main/module.xml.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
