/*
 * Launches the remote file server from the agent jar in child JVMs and checks it over HTTP. It
 * covers contents with Last-Modified and 304 answers, directory listings, refusal of paths that
 * leave the context, the host limit with a tools server, the console writing workspace.xml, the
 * older argument form and a dot root. The last test also runs an application under the agent,
 * pointed at the server, and checks that it copies and reruns a changed class. Each test gets a
 * temp folder from scratch() and children from start(), and the @After method kills every child
 * and deletes every folder.
 */
package com.taobao.hotcode2.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import com.taobao.hotcode2.it.AgentRun;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;
import com.taobao.norbetro.stubs.RemoteToolsServer;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The remote file server as users start it (java -jar on the agent jar), and an agent that
 * mirrors it.
 */
public class RemoteServerIT {

    /**
     * Used both as the java -jar target and as the -javaagent path.
     */
    private static final String JAR = AgentRun.agentJar().getPath();

    /**
     * Banner printed once the server listens. The older form's banner is spelled differently and
     * is waited for with its own text.
     */
    private static final String STARTED = "Start Norbetro Remote Server on";

    private final List<Process> processes = new ArrayList<Process>();

    private final List<File> dirs = new ArrayList<File>();

    /**
     * Children are killed first, because their output files and homes sit inside the folders
     * deleted next.
     */
    @After
    public void stopProcesses() {
        for (Process process : processes) {
            process.destroyForcibly();
        }
        for (File dir : dirs) {
            FileUtils.deleteQuietly(dir);
        }
    }

    @Test
    public void servesFilesDirectoriesAndNothingOutsideTheContext() throws Exception {
        File root = scratch("protocol");
        FileUtils.writeStringToFile(new File(root, "workspace.xml"),
                "<workspace><deploy><mapping src=\"app\" dest=\"app/target/classes\"/></deploy></workspace>");
        File file = new File(root, "app/target/classes/demo/a.txt");
        FileUtils.writeStringToFile(file, "hello");
        // .hidden sits next to a.txt, so a listing with a single entry shows that dot files are
        // left out.
        FileUtils.writeStringToFile(new File(root, "app/target/classes/demo/.hidden"), "x");
        int port = freePort();
        File out = start(root, null, "-jar", JAR, root.getPath(), String.valueOf(port));
        waitFor(out, STARTED);
        String base = "http://127.0.0.1:" + port + "/app/target/classes/demo";

        HttpURLConnection get = get(base + "/a.txt", null);
        assertEquals(200, get.getResponseCode());
        // Last-Modified carries lastModified() in milliseconds as a plain number, and sending that
        // number back as If-Modified-Since gives 304.
        assertEquals(String.valueOf(file.lastModified()), get.getHeaderField("Last-Modified"));
        assertEquals("hello", IOUtils.toString(get.getInputStream()));
        assertEquals(304, get(base + "/a.txt", String.valueOf(file.lastModified())).getResponseCode());

        HttpURLConnection dir = get(base, null);
        // A directory answers with this header and a JSON array holding a file flag and a name per
        // entry.
        assertEquals("true", dir.getHeaderField("NorbeTro-Workspace-Directory"));
        assertEquals("[{\"file\":true,\"name\":\"a.txt\"}]", IOUtils.toString(dir.getInputStream()));

        // workspace.xml lies in the root, but outside the context asked for
        assertEquals(404, get(base + "/../../../../workspace.xml", null).getResponseCode());
    }

    @Test
    public void withARemoteToolsServerFilesAnswerOnlyItsHost() throws Exception {
        File root = scratch("tools");
        FileUtils.writeStringToFile(new File(root, "workspace.xml"),
                "<workspace><deploy><mapping src=\"app\" dest=\"app\"/></deploy></workspace>");
        FileUtils.writeStringToFile(new File(root, "app/a.txt"), "hello");
        int toolsPort = freePort();
        // An in-process tools server on a free port. As a daemon thread, it never keeps the test
        // JVM alive.
        Thread tools = new Thread(new RemoteToolsServer(toolsPort));
        tools.setDaemon(true);
        tools.start();
        int port = freePort();
        waitFor(start(root, null, "-Dhotcode.remoteserver=127.0.0.1:" + toolsPort, "-jar", JAR,
                root.getPath(), String.valueOf(port)), STARTED);

        assertEquals(200, get("http://127.0.0.1:" + port + "/app/a.txt", null).getResponseCode());
        // another host: a client bound to 127.0.0.2
        Socket other = new Socket();
        try {
            other.bind(new InetSocketAddress("127.0.0.2", 0));
        } catch (IOException e) {
            Assume.assumeNoException("no 127.0.0.2 to ask from", e);
        }
        other.connect(new InetSocketAddress("127.0.0.1", port), 5000);
        other.setSoTimeout(5000);
        // A raw socket lets the request leave from the bound 127.0.0.2. Only the status line is
        // read.
        other.getOutputStream().write("GET /app/a.txt HTTP/1.0\r\n\r\n".getBytes());
        String status = new BufferedReader(new InputStreamReader(other.getInputStream())).readLine();
        other.close();
        assertTrue(status, status.contains(" 403 "));
    }

    @Test
    public void consoleWritesTheWorkspaceXml() throws Exception {
        File root = scratch("console");
        // The same pom serves the root and the module web. web has a target/classes folder, and
        // tpl is a plain folder.
        String pom = "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId>"
                + "<artifactId>web</artifactId><version>1</version></project>";
        FileUtils.writeStringToFile(new File(root, "pom.xml"), pom);
        FileUtils.writeStringToFile(new File(root, "web/pom.xml"), pom);
        new File(root, "web/target/classes").mkdirs();
        new File(root, "tpl").mkdirs();
        // a command without its number, or with a word for it, is answered and the console goes on;
        // the root is given with a trailing separator, as a shell completes it
        File out = start(root, "m\nd x\nc\ntpl\ntpl\np com.demo\nq\n", "-jar", JAR,
                root.getPath() + File.separator, String.valueOf(freePort()));
        waitFor(out, STARTED);

        // The file is read as soon as the banner is seen, so it must be written before the server
        // starts listening.
        String xml = FileUtils.readFileToString(new File(root, "workspace.xml"));
        assertTrue(xml, xml.contains("<deploy packages=\"com.demo\">"));
        assertTrue(xml, xml.contains("dest=\"web/target/classes\""));
        assertTrue(xml, xml.contains("dest=\"tpl\""));
    }

    @Test
    public void olderFormServesWhatItFindsUnderARootWithATrailingSeparator() throws Exception {
        File root = scratch("older");
        FileUtils.writeStringToFile(new File(root, "app/target/classes/a.txt"), "hello");
        FileUtils.writeStringToFile(new File(root, "extra/b.txt"), "extra");
        int port = freePort();
        // Root with a trailing separator, then an extra folder name, then the port. There is no
        // workspace.xml in this root.
        waitFor(start(root, null, "-jar", JAR, root.getPath() + File.separator, "extra", String.valueOf(port)),
                "Start NorbeTro Remote Server on");
        String base = "http://127.0.0.1:" + port;
        // app/target/classes is served even without a workspace file, and the named extra folder
        // is served too.
        assertEquals("hello", IOUtils.toString(get(base + "/app/target/classes/a.txt", null).getInputStream()));
        assertEquals("extra", IOUtils.toString(get(base + "/extra/b.txt", null).getInputStream()));
    }

    @Test
    public void dotServesTheWorkingFolderUnderAHiddenOne() throws Exception {
        // start() runs the child with root as its working directory, so "." names a project inside
        // a dot-named folder.
        File root = new File(scratch("dot"), ".hidden/project");
        FileUtils.writeStringToFile(new File(root, "workspace.xml"),
                "<workspace><deploy><mapping src=\"app\" dest=\"app\"/></deploy></workspace>");
        FileUtils.writeStringToFile(new File(root, "app/a.txt"), "hello");
        int port = freePort();
        waitFor(start(root, null, "-jar", JAR, ".", String.valueOf(port)), STARTED);
        assertEquals(200, get("http://127.0.0.1:" + port + "/app/a.txt", null).getResponseCode());
    }

    @Test
    public void agentMirrorsTheWorkspaceAndRunsAClassChangedOnTheServer() throws Exception {
        File root = scratch("mirror");
        FileUtils.writeStringToFile(new File(root, "workspace.xml"), "<workspace><deploy packages=\"demo\">"
                + "<mapping src=\"app\" dest=\"app/target/classes\"/></deploy></workspace>");
        File served = new File(root, "app/target/classes");
        // The application runs from its own copy of the v1 classes. The served copy is what the
        // server publishes and later changes.
        File app = new File(root, "deployed");
        compile(app, "v1");
        compile(served, "v1");
        int port = freePort();
        waitFor(start(root, null, "-jar", JAR, root.getPath(), String.valueOf(port)), STARTED);

        File home = new File(root, "home");
        // user.home is the same home that start() sets, so the mirrored file's path below is
        // known.
        File out = start(root, null, "-javaagent:" + JAR, "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Duser.home=" + home, "-Dhotcode.remote=http://127.0.0.1:" + port, "-cp", app.getPath(),
                "demo.Main");
        waitFor(out, "msg v1");
        // The class the agent copied into its remote folder must equal the served bytes exactly.
        assertArrayEquals(FileUtils.readFileToByteArray(new File(served, "demo/Hello.class")),
                FileUtils.readFileToByteArray(new File(home, ".norbetro/remote/app/target/classes/demo/Hello.class")));

        String os = System.getProperty("os.name") + " " + System.getProperty("os.arch");
        // Change detection on the server is only expected on Linux amd64 or x86_64. Elsewhere the
        // test ends here as skipped.
        Assume.assumeTrue("JNotify has no native library for os.arch " + System.getProperty("os.arch")
                + ", so the server sees no change", os.equals("Linux amd64") || os.equals("Linux x86_64"));
        // Waiting past one second makes the recompiled class's time differ from the served v1's.
        Thread.sleep(1100);
        compile(served, "v2");
        waitFor(out, "msg v2");
    }

    private File scratch(String name) throws IOException {
        File dir = Files.createTempDirectory("remote-" + name).toFile();
        dirs.add(dir);
        return dir;
    }

    private static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port, which is closed at once and passed to a child as a
        // number.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /** A child JVM in dir with the given arguments; its output goes to a file, which is returned. */
    private File start(File dir, String input, String... args) throws IOException {
        // The child uses this JVM's java, a home inside dir and a bind address of 127.0.0.1. These
        // options come before the caller's arguments, so -jar or the main class comes after them.
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Duser.home=" + new File(dir, "home"));
        command.add("-Dhotcode.remote.bindAddress=127.0.0.1");
        command.addAll(Arrays.asList(args));
        // The output file is numbered by how many children this test started, so two children in
        // one folder each get their own file.
        File out = new File(dir, "out-" + processes.size() + ".txt");
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(out).start();
        processes.add(process);
        // stdin is always closed, after any input is written, so a console reading it meets end of
        // input.
        OutputStream in = process.getOutputStream();
        if (input != null) {
            in.write(input.getBytes());
        }
        in.close();
        return out;
    }

    private static void waitFor(File out, String text) throws Exception {
        // 300 rounds of 100 ms make the 30 s in the message. The file may not exist yet while the
        // child is starting.
        for (int i = 0; i < 300; i++) {
            if (out.exists() && FileUtils.readFileToString(out).contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no \"" + text + "\" in 30 s:\n" + FileUtils.readFileToString(out));
    }

    private static HttpURLConnection get(String url, String ifModifiedSince) throws IOException {
        // HttpURLConnection sends nothing until the caller asks for the status or the body, so the
        // header can still be added here.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (ifModifiedSince != null) {
            connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
        }
        return connection;
    }

    /** demo.Main prints demo.Hello's message five times a second for a minute; Java 7 classes. */
    private static void compile(File classes, String version) throws IOException {
        // Sources go to a sibling folder named after the version, so v1 and v2 do not overwrite
        // each other. The version string is both the message and the folder suffix.
        File src = new File(classes.getParentFile(), "src-" + version);
        FileUtils.writeStringToFile(new File(src, "demo/Hello.java"),
                "package demo; public class Hello { public static String msg() { return \"" + version + "\"; } }");
        FileUtils.writeStringToFile(new File(src, "demo/Main.java"), "package demo; public class Main {"
                + " public static void main(String[] a) throws Exception { for (int i = 0; i < 300; i++) {"
                + " System.out.println(\"msg \" + Hello.msg()); Thread.sleep(200); } } }");
        classes.mkdirs();
        // A non-zero status from the system compiler fails the test before any child is started
        // with these classes.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "7", "-nowarn",
                "-d", classes.getPath(), new File(src, "demo/Hello.java").getPath(),
                new File(src, "demo/Main.java").getPath());
        assertEquals(0, status);
    }
}
