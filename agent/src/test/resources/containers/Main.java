/*
 * Prints one line with Greeter's greeting, an app.Extra instance or "missing", and page.html's
 * content or "missing", all as seen through this class's loader.
 */
package app;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * The jboss-modules application: shows which class and resource its module loader hands it.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        URL page = Main.class.getClassLoader().getResource("page.html");
        System.out.println("class=" + new Greeter().hi() + " extra=" + extra()
                + " page=" + read(page == null ? null : page.openStream()));
        // Keeps the JVM alive so the line can be read before the process is ended.
        Thread.sleep(60000);
    }

    static String extra() {
        try {
            // Any failure, whether the class is absent or cannot be made, is shown as "missing"
            // instead of failing the line.
            return Class.forName("app.Extra").newInstance().toString();
        } catch (Exception e) {
            return "missing";
        }
    }

    static String read(InputStream in) {
        return in == null ? "missing" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
