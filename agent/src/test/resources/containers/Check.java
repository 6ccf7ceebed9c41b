import com.taobao.hotcode2.integration.IntegrationFactory;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Steps the container launchers share: whether the agent counts the container as started, before
 * and after it starts, and the probe page and a static file of the web application at /app.
 */
public class Check {

    /**
     * The callable starts the container and returns the port it listens on.
     */
    static void run(Callable<Integer> start) throws Exception {
        // The value is printed once before the start and once after, so the test can compare the
        // two.
        System.out.println("started before: " + IntegrationFactory.getInstance().isContainerStarted());
        int port = start.call();
        System.out.println("started after: " + IntegrationFactory.getInstance().isContainerStarted());
        System.out.println(get(port, "/app/probe"));
        // a second web application of the same classes, with its own class loader
        System.out.println("app2: " + get(port, "/app2/probe"));
        System.out.println("static=" + get(port, "/app/only.html"));
        // the test ends this JVM once it has read what it waits for
        Thread.sleep(60000);
        System.exit(0);
    }

    static String get(int port, String path) throws Exception {
        try {
            InputStream in = new URL("http://127.0.0.1:" + port + path).openStream();
            // With the "\\A" delimiter, next() returns the whole stream as one token. An empty
            // body throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (FileNotFoundException e) {
            return "missing";
        }
    }
}
