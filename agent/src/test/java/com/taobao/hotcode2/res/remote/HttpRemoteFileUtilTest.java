/*
 * Runs a loopback HttpServer that answers fixed headers and bodies, and sends HttpRemoteFileUtil's
 * GET and POST requests to it. It checks the result code of a directory reply without
 * Last-Modified, and that several posts in a row all succeed. A fresh server is started before
 * each test and stopped after it.
 */
package com.taobao.hotcode2.res.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRemoteFileUtilTest {

    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The directory reply carries the workspace-directory header set to "true" and an empty
        // JSON array as its body.
        server.createContext("/dir", reply("NorbeTro-Workspace-Directory", "[]"));
        server.createContext("/port", reply("get-port", "ok"));
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void aDirectoryWithoutLastModifiedIsStillADirectory() {
        HttpFileResult result = HttpRemoteFileUtil.sendGetRequest(url("/dir"), null);
        assertNotNull(result);
        assertEquals(HttpResultCode.HF_DIR, result.code);
    }

    @Test
    public void postsGiveTheirConnectionsBack() throws Exception {
        final List<HttpResultCode> codes = Collections.synchronizedList(new ArrayList<HttpResultCode>());
        // more posts than the shared client holds connections to one host (two)
        Thread posts = new Thread() {
            public void run() {
                for (int i = 0; i < 4; i++) {
                    // Each call blocks until its reply arrives, so the four posts run one after
                    // another on this thread.
                    codes.add(HttpRemoteFileUtil.sendPostRequest(url("/port"), null, 8080).code);
                }
            }
        };
        posts.setDaemon(true);
        posts.start();
        // The join waits at most 20 s; if a post blocks waiting for a connection, the list stays
        // short and the assertion fails instead of the test hanging. The thread is a daemon so it
        // cannot keep the JVM alive.
        posts.join(20000);
        assertEquals(Arrays.asList(HttpResultCode.HF_OK, HttpResultCode.HF_OK, HttpResultCode.HF_OK,
                HttpResultCode.HF_OK), codes);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** 200 with the header set to "true" and the body, no Last-Modified. */
    private static HttpHandler reply(final String header, final String body) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set(header, "true");
                // The length is given in chars, which matches the byte count for the ASCII bodies
                // used here.
                exchange.sendResponseHeaders(200, body.length());
                OutputStream out = exchange.getResponseBody();
                out.write(body.getBytes());
                out.close();
            }
        };
    }
}
