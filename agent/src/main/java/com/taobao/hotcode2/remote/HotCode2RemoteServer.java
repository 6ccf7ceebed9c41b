/*
 * Runs an HTTP server that publishes directories under a project root and reports which files
 * changed. Each context serves either a file's bytes or a JSON listing of a directory, with a
 * millisecond Last-Modified value for conditional fetches. JNotify watches on the same directories
 * feed FileListener, which fills CHANGE_INFOS, and /clist returns and removes those entries.
 * start(String[]) turns command-line arguments into mappings for start(int, ...).
 * startRemoteServer is a second setup that adds a peer filter, a heartbeat and registration with a
 * remote server. Both call stop() first and replace CHANGE_INFOS.
 */
package com.taobao.hotcode2.remote;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taobao.hotcode2.common.AutoParseUtil;
import com.taobao.hotcode2.executor.HotCodeExecutorFactory;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;
import com.taobao.hotcode2.util.RemoteHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.contentobjects.jnotify.IJNotify;
import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;

import com.taobao.hotcode2.third.party.lib.org.json.simple.JSONArray;

public class HotCode2RemoteServer {

    /**
     * The running server. Each start replaces it, and stop() stops it.
     */
    private static HttpServer httpServer;

    private static ExecutorService executor;

    private static String AUTO_CONFIG_PATH = System.getProperty("user.home")
                                             + File.separator + ".norbetro"
                                             + File.separator + "autoconfig";

    /**
     * Read once at class load as "host:port". When set, startRemoteServer's handlers answer only
     * that host, start the heartbeat and register the local port with it.
     */
    private static String remoteServer = System
        .getProperty("hotcode.remoteserver");

    private static int count = 0;

    /**
     * Set by the first /clist call in startRemoteServer, so the heartbeat loop starts only once
     * per process.
     */
    private static boolean startTimeoutWorker = false;

    private static IJNotify watcher;

    /**
     * Marks that a load was attempted, so a failed load is not retried and watcher stays null.
     */
    private static boolean watcherLoaded;

    /**
     * True after a start method has started the server, and false after stop().
     */
    public static AtomicBoolean serverRunning = new AtomicBoolean(false);

    /**
     * Keyed by the relative path "dest/name", and each value holds "name" and "dest". It is null
     * until a start method runs, and each start installs a new empty map.
     */
    public static ConcurrentHashMap<String, Map<String, String>> CHANGE_INFOS = null;

    /**
     * @param args
     * - args[0]: rootPath, eg: D:/hotcode_demo/context_root/demo1/
     * eg: D:/hoitcode_demo/context_root/demo1/;D:/hoitcode_demo/context_root/demo1/templates/?756894589
     * - 中间参数: 追加到 rootPath 之后的映射参数
     * - 最后一个参数: port
     * @throws InterruptedException
     */
    public static void start(String[] args) throws IOException,
            InterruptedException {
        // Needs at least the root and the port. Otherwise it prints the usage and returns without
        // starting.
        if (args == null || args.length < 2) {
            System.out.println("arg is null, args[0]: RootPath, args[1]: port");
            return;
        }
        String projectBase = args[0];
        File baseFile = new File(projectBase);
        if (!baseFile.exists() || !baseFile.isDirectory()) {
            System.out.println("rootPath must be a exist directory");
            return;
        }

        StringBuilder baseSB = new StringBuilder(projectBase);
        // Middle arguments become a query string on the root. Example: ["D:/demo1/", "webroot",
        // "-x", "8080"] gives "D:/demo1/?webroot&!x" and port 8080. In an argument starting with
        // '-', every '-' becomes '!', and the args array itself is changed.
        if (args.length > 2) {
            for (int i = 1; i < args.length - 1; i++) {
                if (i == 1) {
                    baseSB.append("?");
                } else {
                    baseSB.append("&");
                }
                if (args[i].startsWith("-")) {
                    args[i] = args[i].replace('-', '!');
                }
                baseSB.append(args[i]);
            }
        }

        String base = baseSB.toString();

        String portString = args[args.length - 1];
        // A non-numeric last argument throws NumberFormatException out of start.
        int port = Integer.parseInt(portString);

        Map<String, String> mappings = AutoParseUtil.parseMappings(base);
        List<String> workspaces = new ArrayList<String>();
        // The dests are absolute paths, so they are cut at the root's absolute path (a root
        // given as D:/demo1/ is D:/demo1 there).
        int baseLength = baseFile.getAbsolutePath().length();
        for (String dest : mappings.values()) {
            // Each mapped dest starts with the root plus one separator. Dropping that prefix
            // leaves a relative context path with forward slashes.
            workspaces.add(dest.substring(baseLength + 1).replace("\\", "/"));
        }

        // The root is passed in absolute form, so the handlers' path checks use the same root that
        // the dests were cut against.
        start(port, baseFile.getAbsolutePath(), workspaces);

        System.out.println("\nStart NorbeTro Remote Server on: " + port);


        // The sample workspace.xml is only printed. Each mapping is listed with its dest relative
        // to the root, and keys starting with "templates" also get a saveto attribute.
        StringBuilder remote = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>                                               \n");
        remote.append("<workspace>                                                                    \n");
        remote.append("    <!-- remote 为 norbetro 远程 http 服务（当使用 -Dhotcode.remote 时，这里的 remote 属性不是必须的 --> \n");
        remote.append("    <!-- packages 用于过滤加载的类，启动更快 -->                                   \n");
        remote.append("    <deploy remote=\"http://ip:port\" packages=\"com.alibaba\">                 \n");
        // When AutoParseUtil reports a duplicate mapping, a warning comment is placed before the
        // mappings.
        if(AutoParseUtil.hasDuplicateMapping()) {
            remote.append("        <!-- mappings 中存在重复的 webroot, WEB-INF/classes 或是 templates, 请删除不必要的 mapping -->\n");
        }
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            String dest = entry.getValue().substring(baseLength + 1).replace("\\", "/");
            if (entry.getKey().startsWith("templates")) {
                remote.append("        <mapping src=\"" + entry.getKey() + " \" dest=\"" + dest + "\" saveto=\"远程模板文件所在的目录\"/>\n");
            } else {
                remote.append("        <mapping src=\"" + entry.getKey() + " \" dest=\"" + dest + "\" />\n");
            }
        }
        remote.append("    </deploy>\n                                                                          \n"
                + "    <plugins>                                                                            \n"
                + "        <plugin name=\"spring_plugin\"></plugin>                                         \n"
                + "        <plugin name=\"ibatis_plugin\"></plugin>                                         \n"
                + "        <plugin name=\"webx3_plugin\"></plugin>                                          \n"
                + "    </plugins>                                                                           \n");
        remote.append("</workspace>                                                                             \n");

        System.out.println("\n>>>>>>>You can define remote workspace.xml like this: \n\n" + remote.toString());
    }

    /**
     * Changes the caller's workspaces list in place by adding "workspace.xml". For each entry it
     * adds a watch when the directory exists and creates an HTTP context, then adds /clist and
     * /index. Calling it again stops the previous server, and the new CHANGE_INFOS map drops
     * changes not yet fetched.
     */
    public static void start(int port, final String basespace,
                             final List<String> workspaces) throws IOException {
        stop();
        // 将 CHANGE_INFOS new 出来
        CHANGE_INFOS = new ConcurrentHashMap<String, Map<String, String>>();
        httpServer = HttpServer.create(bindAddress(port), 0);
        // 同时提供 workspace.xml
        workspaces.add("workspace.xml");
        System.out.println(">>>>>>>Context list: \n");
        for (String space : workspaces) {
            String path = basespace + File.separator
                    + space.replace("/", File.separator);
            // One recursive watch per context for all event types. Each watch gets its own
            // listener. This form writes no workspace.xml, so an absent one is not watched.
            if (new File(path).exists()) {
                addWatch(path, JNotify.FILE_ANY, new FileListener(basespace));
            }
            System.out.println("Add context: /" + space);
            // Contexts match by path prefix, so "/webroot" also receives "/webroot/css/a.css".
            httpServer.createContext("/" + space, new HttpHandler() {
                @Override
                public void handle(HttpExchange httpExchange) throws IOException {
                    // The request path keeps the context prefix, so "/webroot/a.css" is looked up
                    // at the root plus "/webroot/a.css".
                    String path = httpExchange.getRequestURI().getPath();
                    path = path.replace("/", File.separator);
                    Headers reqHeaders = httpExchange.getRequestHeaders();
                    Headers header = httpExchange.getResponseHeaders();
                    OutputStream os = httpExchange.getResponseBody();
                    byte[] res = null;
                    try {
                        File file = new File(basespace + File.separator + path);
                        // Paths that normalize outside the root, such as "/webroot/../../x", get
                        // the same 404 as missing files.
                        if (isWithinBase(basespace, file) && file.exists()) {
                            String ifModifiedSince = reqHeaders
                                    .getFirst("If-Modified-Since");
                            String lastModified = String.valueOf(file
                                    .lastModified());
                            // Last-Modified is sent as epoch milliseconds in decimal, not as an
                            // HTTP date. A 304 therefore needs the client to echo that exact
                            // string back. A length of -1 sends no body.
                            if (lastModified.equals(ifModifiedSince)) {
                                httpExchange.sendResponseHeaders(304, -1);
                                return;
                            } else {
                                if (file.isDirectory()) {
                                    File[] subFiles = file.listFiles();
                                    List<Map<String, Object>> l = new ArrayList<>();
                                    // Names starting with "." are left out. Each entry is a "file"
                                    // flag (true for plain files) plus "name", e.g.
                                    // [{"file":false,"name":"css"}].
                                    for (File subFile : subFiles) {
                                        if(subFile.getName().startsWith(".")) {
                                            continue;
                                        }
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        if (subFile.isDirectory()) {
                                            map.put("file", false);
                                        } else {
                                            map.put("file", true);
                                        }
                                        map.put("name", subFile.getName());
                                        l.add(map);
                                    }
                                    // getBytes encodes with the platform default charset.
                                    res = JSONArray.toJSONString(l).getBytes();
                                    header.set(
                                            "NorbeTro-Workspace-Directory",
                                            "true");
                                    header.set("Last-Modified",
                                            String.valueOf(file.lastModified()));
                                } else {
                                    res = FileUtils.readFileToByteArray(file);
                                    header.set("Last-Modified", lastModified);
                                }
                            }
                        } else {
                            // Length 0 starts a chunked body, which the close in finally ends
                            // empty.
                            httpExchange.sendResponseHeaders(404, 0);
                            return;
                        }
                        // Both branches that reach this line have set res, so the length is known.
                        httpExchange.sendResponseHeaders(200, res.length);
                        os.write(res);
                        os.flush();
                    } finally {
                        // Closing the response stream ends the exchange on every path, including
                        // the 304 and 404 returns.
                        os.close();
                    }
                }
            });
        }

        httpServer.createContext("/clist", new HttpHandler() {
            @Override
            public void handle(HttpExchange httpExchange) throws IOException {
                OutputStream os = httpExchange.getResponseBody();
                byte[] res = null;
                try {
                    // 将需要变更的文件及信息写入 body 返回
                    // 返回之前清理 CHANGE_INFOS
                    // Only the changes returned are removed: one recorded meanwhile waits for the
                    // next call.
                    Map<String, Map<String, String>> changes = new HashMap<String, Map<String, String>>(CHANGE_INFOS);
                    // Each element is FileListener's {"name", "dest"} map, in HashMap order. An
                    // empty map gives "[]".
                    res = JSONArray.toJSONString(
                            new ArrayList<Map<String, String>>(changes.values()))
                            .getBytes();
                    CHANGE_INFOS.keySet().removeAll(changes.keySet());

                    Headers header = httpExchange.getResponseHeaders();
                    header.set("NorbeTro-Change-List", "true");

                    httpExchange.sendResponseHeaders(200, res.length);
                    os.write(res);
                    os.flush();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    os.close();
                }
            }
        });

        // 首页
        httpServer.createContext("/index", new HttpHandler() {
            @Override
            public void handle(HttpExchange httpExchange) throws IOException {
                OutputStream os = httpExchange.getResponseBody();
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("NorbeTro Remote Server running...<br/>Visit <a href=\"http://remote-tools.example\" target=\"_blank\">http://remote-tools.example</a> for more details.");
                    sb.append("<br /><br />Contexts: <br /><ul>");
                    // The links include "workspace.xml", since it was added to workspaces above.
                    for(String space : workspaces) {
                        sb.append("<li><a href=\"/" + space + "\" target=_blank>/" + space + "</a></li><br />");
                    }
                    sb.append("</ul>");
                    byte[] res = sb.toString().getBytes();

                    Headers header = httpExchange.getResponseHeaders();
                    header.set("Content-Type", "text/html;charset=UTF-8");
                    httpExchange.sendResponseHeaders(200, res.length);
                    os.write(res);
                    os.flush();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    os.close();
                }
            }
        });

        // Core size 1, maximum workspaces.size(), and 10 minutes of idle time. The 1000-slot queue
        // fills before extra threads are made, so a second thread appears only once 1000 exchanges
        // are waiting. Past that, at the maximum, CallerRunsPolicy runs the exchange on the thread
        // that submitted it.
        executor = new ThreadPoolExecutor(1, workspaces.size(), 10,
                TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(1000),
                TaskThreadFactory.createFactory("norbetro-remote-worker", true, 5),
                new ThreadPoolExecutor.CallerRunsPolicy());
        httpServer.setExecutor(executor);
        httpServer.start();
        // Set only after start() returns, so true means the server is accepting.
        serverRunning.set(true);
    }

    /**
     * A recursive watch, where JNotify can run: its native library is taken from the jar's
     * META-INF/native/linux64 on x86_64 Linux. Elsewhere no watch starts and /clist stays empty.
     */
    private static synchronized void addWatch(String path, int mask, JNotifyListener listener) throws IOException {
        // The flag is set before loading, so one failed attempt leaves watches off for the whole
        // process. Being synchronized, the check and the load happen only once.
        if (!watcherLoaded) {
            watcherLoaded = true;
            watcher = loadWatcher();
        }
        if (watcher != null) {
            watcher.addWatch(path, mask, true, listener);
        }
    }

    private static IJNotify loadWatcher() {
        // Example: os.name "Linux" with os.arch "amd64" gives "Linux amd64". A 32-bit pair such as
        // "Linux i386" does not match.
        String os = System.getProperty("os.name") + " " + System.getProperty("os.arch");
        if (!os.equals("Linux amd64") && !os.equals("Linux x86_64")) {
            System.out.println("File watches are off: JNotify has no native library for " + os);
            return null;
        }
        try {
            // The library is copied to a temp file because a native library cannot be loaded from
            // inside a jar. deleteOnExit removes the copy when the JVM exits.
            final File lib = File.createTempFile("libjnotify", ".so");
            lib.deleteOnExit();
            FileUtils.copyURLToFile(HotCode2RemoteServer.class.getResource("/META-INF/native/linux64/libjnotify.so"), lib);
            // JNotify_linux loads its library by name; a loader of its own finds the extracted copy
            ClassLoader loader = new ClassLoader(HotCode2RemoteServer.class.getClassLoader()) {
                protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    // Classes outside the JNotify Linux package come from the parent. IJNotify is
                    // therefore the same type on both sides, and the cast below works.
                    if (!name.startsWith("net.contentobjects.jnotify.linux.")) {
                        return super.loadClass(name, resolve);
                    }
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try {
                            // Defining the package's classes from the parent's class bytes makes
                            // this loader their defining loader. Their native-library lookups then
                            // call findLibrary below.
                            byte[] b = IOUtils.toByteArray(getParent().getResource(name.replace('.', '/') + ".class"));
                            c = defineClass(name, b, 0, b.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return c;
                }

                protected String findLibrary(String name) {
                    // Every requested library name resolves to the extracted file.
                    return lib.getAbsolutePath();
                }
            };
            // newInstance needs a public no-argument constructor. Any failure here, such as a
            // missing resource, is caught and turns watches off.
            return (IJNotify) loader.loadClass("net.contentobjects.jnotify.linux.JNotifyAdapterLinux").newInstance();
        } catch (Throwable e) {
            System.out.println("File watches are off: JNotify cannot load its native library: " + e);
            return null;
        }
    }

    /**
     * Compares name elements after normalizing, so with root "/p", "/p/a" is inside while "/p2/a"
     * is not, since "p2" is a different name from "p".
     */
    private static boolean isWithinBase(String basespace, File file) {
        Path base = new File(basespace + File.separator).toPath().toAbsolutePath().normalize();
        return file.toPath().toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Like start(int, ...), but writes the context list into sb and uses RemoteHelper's
     * auto-config mode to choose which paths to watch. It also limits each context to its own
     * directory. When hotcode.remoteserver is set, it answers only that host and blocks at the end
     * until the remote server acknowledges.
     */
    public static void startRemoteServer(int port, final String basespace,
                                         final List<String> workspaces, StringBuilder sb) throws IOException {
        stop();
        CHANGE_INFOS = new ConcurrentHashMap<String, Map<String, String>>();
        httpServer = HttpServer.create(bindAddress(port), 0);

        workspaces.add("workspace.xml");

        sb.append(">>>>>>>Context list: \n\n");
        // 建立目录监视器
        for (final String space : workspaces) {
            String path = null;

            // Outside auto-config, every space is watched, with no check that its directory
            // exists.
            if (!RemoteHelper.isAutoConfig()) {
                path = basespace + File.separator
                       + space.replace("/", File.separator);
                // 15: 监听创建、删除、修改、重命名
                addWatch(path, JNotify.FILE_ANY, new FileListener(basespace));

            } else {

                //如果是自动配置路径,根据操作系统类型偏移路径
                //如果空间名包含有autoconfig字段
                if (space.contains("autoconfig")) {
                    //检测空间性质
                    if (RemoteHelper.isWindows()) {
                        // A space containing "autoconfig" is watched at an absolute path: the
                        // RemoteHelper prefix on Windows, otherwise a leading separator. The
                        // listener gets this path as its root, so an event whose rootPath equals
                        // it keeps that full path as dest.
                        path = RemoteHelper.getPrefixPathinWin()
                               + space.replace("/", File.separator);
                    } else {
                        path = File.separator
                               + space.replace("/", File.separator);
                    }
                    System.out.println("autoconfig Path: " + path);
                    addWatch(path, JNotify.FILE_ANY, new FileListener(path));
                } else if (space.contains("webroot")
                           || space.contains("webapp")
                           || space.contains("target" + File.separator
                                             + "classes")) {
                    // 这些目录不监听
                } else {
                    // Spaces naming webroot, webapp or target/classes get a context but no watch
                    // in auto-config mode. The rest are watched under basespace, as outside
                    // auto-config.
                    path = basespace + File.separator
                           + space.replace("/", File.separator);
                    addWatch(path, JNotify.FILE_ANY, new FileListener(basespace));
                }

            }

            sb.append("Add context: /").append(space).append("\n");

            httpServer.createContext("/" + space, new HttpHandler() {

                public void handle(HttpExchange httpExchange)
                                                             throws IOException {
                    // Only the host part before ':' may fetch. It is compared as text with the
                    // peer's IP literal, so it must be written as an IP. Other peers get 403 with
                    // no body.
                    if (remoteServer != null) {
                        String remote = httpExchange.getRemoteAddress()
                            .getAddress().getHostAddress();
                        if (!remote.equals(remoteServer.split(":")[0])) {
                            httpExchange.sendResponseHeaders(403, -1);
                            return;
                        }
                    }
                    String path = httpExchange.getRequestURI().getPath()
                                              .replace("/", File.separator);
                    Headers reqHeaders = httpExchange.getRequestHeaders();

                    Headers header = httpExchange.getResponseHeaders();
                    OutputStream os = httpExchange.getResponseBody();
                    byte[] res = null;

                    try {
                        File file = null;
                        //如果是自动配置路径,根据操作系统类型偏移路径
                        //如果空间名包含有autoconfig字段
                        if (path.contains("autoconfig")) {
                            //检测空间性质
                            if (RemoteHelper.isWindows()) {
                                // The URI path begins with a separator. On Windows it is replaced
                                // by the prefix, elsewhere it stays as an absolute path. This
                                // matches contextRoot, so the check below compares paths built the
                                // same way.
                                path = RemoteHelper.getPrefixPathinWin()
                                       + path.substring(1);
                            }

                            System.out.println("path: " + path);
                            file = new File(path);
                        } else {
                            file = new File(basespace + File.separator + path);
                        }
                        // Each context is confined to its own directory. With space "webroot",
                        // "/webroot/../templates/x" normalizes outside root + "/webroot" and gets
                        // 404, the same as a missing file.
                        if (!isInside(contextRoot(basespace, space), file)) {
                            httpExchange.sendResponseHeaders(404, 0);
                            return;
                        }
                        if (!file.exists()) {
                            httpExchange.sendResponseHeaders(404, 0);
                            return;
                        }

                        String ifModifiedSince = reqHeaders
                            .getFirst("If-Modified-Since");

                        String lastModified = String.valueOf(file
                            .lastModified());
                        // Same millisecond-string comparison as in start. A match returns 304 with
                        // no body.
                        if (lastModified.equals(ifModifiedSince)) {

                            httpExchange.sendResponseHeaders(304, -1);
                            return;
                        }
                        if (file.isDirectory()) {
                            File[] subFiles = file.listFiles();
                            java.util.List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();

                            for (File subFile : subFiles) {
                                if (!subFile.getName().startsWith(".")) {
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    if (subFile.isDirectory()) {
                                        map.put("file", false);
                                    } else {
                                        map.put("file", true);
                                    }
                                    map.put("name", subFile.getName());
                                    l.add(map);
                                }
                            }
                            res = JSONArray.toJSONString(l).getBytes();

                            header.set("NorbeTro-Workspace-Directory", "true");
                            header.set("Last-Modified",
                                String.valueOf(file.lastModified()));
                        } else {
                            res = FileUtils.readFileToByteArray(file);
                            header.set("Last-Modified",
                                String.valueOf(lastModified));
                        }
                        httpExchange.sendResponseHeaders(200, res.length);
                        os.write(res);
                        os.flush();
                    } finally {
                        os.close();
                    }
                }

            });
        }

        httpServer.createContext("/clist", new HttpHandler() {

            public void handle(HttpExchange httpExchange) throws IOException {
                if (remoteServer != null) {
                    String remote = httpExchange.getRemoteAddress()
                        .getAddress().getHostAddress();
                    String expectRemote = remoteServer.split(":")[0];
                    if (!remote.equals(expectRemote)) {
                        httpExchange.sendResponseHeaders(403, -1);
                        return;
                    }
                }

                // The first /clist request starts an endless heartbeat task. startTimeoutWorker
                // keeps later calls from starting another.
                if (remoteServer != null && !startTimeoutWorker) {
                    startTimeoutWorker = true;
                    HotCodeExecutorFactory.submit(new Runnable() {
                        public void run() {
                            int count = 0;
                            System.out.println("start heartbeat thread");
                            while (true) {
                                try {
                                    // Runs every 3 seconds. count holds consecutive failures and
                                    // resets on success, so the warning prints on the 4th failure
                                    // in a row and on each one after it.
                                    if (!SocketClient.pushHeartBeat()) {
                                        count++;
                                    } else {
                                        count = 0;
                                    }
                                    if (count > 3) {
                                        System.out
                                            .println("服务端可能在重启,或者已经关闭,请重启客户端");
                                    }
                                    Thread.sleep(3000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
                }                
                OutputStream os = httpExchange.getResponseBody();
                try {
                    // Same drain as in start's /clist: copy the map, send the copy, then remove
                    // only the copied keys.
                    Map<String, Map<String, String>> changes = new HashMap<String, Map<String, String>>(CHANGE_INFOS);
                    byte[] res = JSONArray.toJSONString(
                        new ArrayList<Map<String, String>>(changes.values()))
                           .getBytes();
                    CHANGE_INFOS.keySet().removeAll(changes.keySet());
                    Headers header = httpExchange.getResponseHeaders();
                    header.set("NorbeTro-Change-List", "true");
                    
                    httpExchange.sendResponseHeaders(200, res.length);
                    os.write(res);
                    os.flush();
                } catch (Throwable e) {
                    e.printStackTrace();

                    return;
                } finally {
                    os.close();
                }

            }
        });

        httpServer.createContext("/index", new HttpHandler() {

            public void handle(HttpExchange httpExchange) throws IOException {

                OutputStream os = httpExchange.getResponseBody();

                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("NorbeTro Remote Server running...<br/>Visit <a href=\"http://docs.example\" target=\"_blank\">http://docs.example</a> for more details.");
                    sb.append("<br /><br />Contexts: <br /><ul>");
                    for (String space : workspaces) {
                        sb.append("<li><a href=\"/" + space
                                  + "\" target=_blank>/" + space
                                  + "</a></li><br />");
                    }
                    sb.append("</ul>");

                    byte[] res = sb.toString().getBytes();

                    Headers header = httpExchange.getResponseHeaders();
                    header.set("Content-Type", "text/html;charset=UTF-8");
                    httpExchange.sendResponseHeaders(200, res.length);
                    os.write(res);
                    os.flush();
                } catch (Throwable e) {
                    e.printStackTrace();

                    return;
                } finally {
                    os.close();
                }

            }
        });

        // Same pool settings as in start. The added workspace.xml keeps the maximum at least 1.
        executor = new ThreadPoolExecutor(1, workspaces.size(), 10L,
            TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(1000),
            TaskThreadFactory.createFactory(
                "norbetro-remote-worker", true, 5),
            new ThreadPoolExecutor.CallerRunsPolicy());

        httpServer.setExecutor(executor);
        httpServer.start();

        serverRunning.set(true);

        if (remoteServer != null) {
            // Blocks until the remote server answers DONE, so this method does not return before
            // then.
            remoteServerHandler(remoteServer, port);
        }

    }

    /**
     * Rebuilds a space's directory the way the context handler builds request paths. "webroot"
     * gives basespace + separator + separator + "webroot", and normalize in isInside drops the
     * doubled separator. A space with "autoconfig" gives an absolute path.
     */
    private static File contextRoot(String basespace, String space) {
        String path = File.separator + space.replace("/", File.separator);
        if (path.contains("autoconfig")) {
            if (RemoteHelper.isWindows()) {
                return new File(RemoteHelper.getPrefixPathinWin()
                                + path.substring(1));
            }
            return new File(path);
        }
        return new File(basespace + File.separator + path);
    }

    private static boolean isInside(File root, File file) {
        // Same element-wise prefix test as isWithinBase.
        return file.toPath().toAbsolutePath().normalize()
            .startsWith(root.toPath().toAbsolutePath().normalize());
    }

    /**
     * Every interface, unless hotcode.remote.bindAddress names one (e.g. 127.0.0.1).
     */
    private static InetSocketAddress bindAddress(int port) {
        String host = System.getProperty("hotcode.remote.bindAddress");
        return host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
    }

    public static void stop() {
        try {
            if (httpServer != null) {
                // Waits up to one second for open exchanges, then shutdownNow interrupts the
                // worker threads. Any exception is ignored, so stop can run before every start,
                // even when nothing was started.
                httpServer.stop(1);
            }
            if (executor != null) {
                executor.shutdownNow();
            }
            serverRunning.set(false);
        } catch (Exception e) {
        }
    }

    public static void remoteServerHandler(String remoteServer, int port) {
        try {
            SocketClient.createClient(remoteServer);
            // Tries pushData every 3 seconds until the remote server answers DONE.
            int failures = 0;
            while (true) {
                boolean result = SocketClient.pushData(port);
                if (!result) {
                    try {
                        // failures starts at 0, so the 1st failure logs and leaves it at 2 after
                        // the increment. It reaches 10 on the 10th failure, which logs again, so
                        // logs come on failures 1, 10, 19 and so on.
                        if (failures % 10 == 0) {
                            String timeStamp = new SimpleDateFormat(
                                "yyyy.MM.dd.HH:mm:ss").format(new Date());
                            System.out
                                .println(timeStamp
                                         + " can't send data to server, address is: "
                                         + remoteServer);
                            failures = 1;
                        }
                        failures++;
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // An interrupt is printed and the loop keeps trying.
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }

            String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss")
                .format(new Date());
            System.out.println(timeStamp
                               + " send data to server success, address is: "
                               + remoteServer);

        } catch (IOException e) {
            // An IOException from the client ends the attempts. It is printed and the method
            // returns without registering.
            e.printStackTrace();
        }

    }

    /**
     * 线程工厂,可设置守护线程、优先级和线程名前缀
     */
    public static class TaskThreadFactory implements ThreadFactory {

        private boolean daemon;
        private int threadPriority;
        private String threadName;
        /**
         * Numbers thread names from 0 upward.
         */
        private AtomicInteger num;

        private TaskThreadFactory(String threadName, boolean daemon,
                                  int threadPriority) {
            super();
            this.daemon = daemon;
            this.threadPriority = threadPriority;
            this.threadName = threadName;
            num = new AtomicInteger();
        }

        public static final ThreadFactory createFactory(final String threadName, boolean daemon,
                                                        int threadPriority) {
            // A null name is rejected at creation rather than when a thread is made.
            if (threadName == null) {
                throw new IllegalArgumentException(
                    "[TaskThreadFactory] createFactory : must have threadName.");
            }

            return new TaskThreadFactory(threadName, daemon, threadPriority);
        }

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // Daemon workers do not keep the JVM alive after the other threads end.
            thread.setDaemon(daemon);
            // The priority must lie in 1..10, or setPriority throws IllegalArgumentException here.
            // The 5 used by the server is the normal priority.
            thread.setPriority(threadPriority);
            // Names run threadName-0, threadName-1, and so on.
            thread.setName(threadName + "-" + num.getAndIncrement());

            return thread;
        }

    }

}
