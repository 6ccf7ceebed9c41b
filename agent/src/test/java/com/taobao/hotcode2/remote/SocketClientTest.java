/*
 * Checks that SocketClient.pushHeartBeat sends the line "heartBeat" to the address set by
 * createClient, returns true once the server answers, and then closes its socket. The heartbeat
 * runs on its own thread because it waits for the reply, while the test thread plays the server.
 */
package com.taobao.hotcode2.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SocketClientTest {

    @Test
    public void aHeartbeatClosesItsSocketOnceAnswered() throws Exception {
        // Port 0 lets the system pick a free port; the client is pointed at that port before any
        // heartbeat is pushed.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        SocketClient.createClient("127.0.0.1:" + server.getLocalPort());
        Future<Boolean> heartBeat = Executors.newSingleThreadExecutor().submit(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return SocketClient.pushHeartBeat();
            }
        });
        Socket socket = server.accept();
        // The five-second timeout keeps both readLine calls from hanging the test if the client
        // never writes or never closes.
        socket.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        assertEquals("heartBeat", in.readLine());
        socket.getOutputStream().write("ECHO\n".getBytes());
        assertTrue(heartBeat.get(5, TimeUnit.SECONDS));
        // the client's end is closed: the server reads the end of the stream
        assertNull(in.readLine());
        socket.close();
        server.close();
    }
}
