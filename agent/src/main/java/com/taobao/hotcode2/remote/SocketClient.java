/*
 * Talks to the remote server named by a "host:port" string, using a one-line request and one-line
 * reply over a new TCP connection per call. createClient must run first to set the static host and
 * port. pushData announces the local HTTP port and expects a reply containing "DONE".
 * pushHeartBeat sends "heartBeat" and expects "ECHO". Both report failure as false instead of
 * throwing.
 */
package com.taobao.hotcode2.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketClient {

    static Socket client;

    static int port;

    static String host;

    public static void createClient(String remoteServer) throws IOException {

        // A value with no ':' throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
        // NumberFormatException. Both reach the caller.
        host = remoteServer.split(":")[0];
        port = Integer.valueOf(remoteServer.split(":")[1]);

    }

    public static boolean pushData(int data) throws IOException {
        try {
            client = new Socket(host, port);
            // Two-second read timeout: a silent server makes readLine throw
            // SocketTimeoutException, which returns false.
            client.setSoTimeout(2000);
            String context = "data=" + String.valueOf(data);
            PrintStream out = new PrintStream(client.getOutputStream());
            BufferedReader buf = new BufferedReader(new InputStreamReader(
                client.getInputStream()));
            out.println(context);
            String echo = buf.readLine();
            // End of stream gives a null echo, which counts as failure.
            if (echo != null && echo.contains("DONE")) {
              return true;
            } else {
                return false;
            }   
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // The finally closes the socket whether the reply succeeded or not. An error from
            // close itself propagates as IOException.
            if (client != null) {
                client.close();
            }
        }
        
    }

    public static boolean pushHeartBeat() throws IOException {
        try {
            client = new Socket(host, port);
            client.setSoTimeout(2000);
            String context = "heartBeat";
            PrintStream out = new PrintStream(client.getOutputStream());
            BufferedReader buf = new BufferedReader(new InputStreamReader(
                client.getInputStream()));
            out.println(context);
            String echo = buf.readLine();
            // Any reply line containing "ECHO" counts as a live server.
            if (echo != null && echo.contains("ECHO")) {
                return true;
            } else {
                return false;
            }
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

}
