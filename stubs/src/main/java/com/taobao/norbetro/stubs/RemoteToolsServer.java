package com.taobao.norbetro.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the internal remote tools server, which cannot be had: the remote file server
 * started with -Dhotcode.remoteserver=host:port registers its HTTP port there and sends
 * heartbeats (SocketClient). This one listens on 127.0.0.1, records the registered port, answers
 * "data=N" with DONE and "heartBeat" with ECHO, one line per connection.
 * Run: java -cp stubs/target/norbetro-stubs-1.0-SNAPSHOT.jar com.taobao.norbetro.stubs.RemoteToolsServer PORT
 */
public class RemoteToolsServer implements Runnable {

    private final ServerSocket server;

    /** The port the remote file server registered, -1 before it has. */
    public volatile int registeredPort = -1;

    public RemoteToolsServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        RemoteToolsServer tools = new RemoteToolsServer(Integer.parseInt(args[0]));
        System.out.println("remote tools stand-in on 127.0.0.1:" + tools.server.getLocalPort());
        tools.run();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                PrintStream out = new PrintStream(socket.getOutputStream(), true);
                if (line != null && line.startsWith("data=")) {
                    registeredPort = Integer.parseInt(line.substring(5).trim());
                    System.out.println("registered port " + registeredPort);
                    out.println("DONE");
                } else if ("heartBeat".equals(line)) {
                    out.println("ECHO");
                }
            } catch (IOException e) {
                // a closed server ends the loop; a broken connection is dropped
            }
        }
    }
}
