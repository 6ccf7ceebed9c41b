/*
 * Serves the Webx application in the folder given as args[0] from an embedded Jetty. It turns each
 * stdin line into an HTTP GET of that path on the server and prints RESULT with the whole response
 * body, or ERROR with the exception. The server stops when stdin ends.
 */
import com.alibaba.citrus.webx.context.WebxContextLoaderListener;
import com.alibaba.citrus.webx.servlet.WebxFrameworkFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;

import javax.servlet.DispatcherType;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;
import java.util.Scanner;

/**
 * The Webx application of the web folder (args[0]) on an embedded Jetty at 127.0.0.1; each input
 * line is a path whose answer it prints.
 */
public class WebxApp {
    public static void main(String[] args) throws Exception {
        // citrus 3.2.4 reads java.version as a float, which "17.0.1" is not
        System.setProperty("java.version", "1.7");
        // Port 0 lets the system pick a free port, which is read back from the first connector
        // once the server has started.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(args[0]);
        context.addEventListener(new WebxContextLoaderListener());
        // The listener sets up the Webx context at startup, and the Webx filter takes every plain
        // REQUEST dispatch on all paths.
        context.addFilter(WebxFrameworkFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(DefaultServlet.class, "/");
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String path; (path = in.readLine()) != null; ) {
            try {
                InputStream body = new URL("http://127.0.0.1:" + port + "/" + path).openStream();
                try {
                    // The \A delimiter makes next return the whole body as one token; an empty
                    // body makes next throw, which is printed as ERROR.
                    System.out.println("RESULT " + new Scanner(body, "UTF-8").useDelimiter("\\A").next());
                } finally {
                    body.close();
                }
            } catch (Exception e) {
                System.out.println("ERROR " + e);
            }
        }
        server.stop();
    }
}
