package app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows which class and resources the container hands the web application, how many files a
 * closed servlet-context stream left open, and whether the class loader defined the workspace
 * class it hands out.
 */
public class Probe extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        URL page = getClass().getClassLoader().getResource("page.html");
        // The stream is opened and closed at once. The open= count below then shows how many
        // descriptors stay on the file, where 0 means the close released it.
        InputStream file = getServletContext().getResourceAsStream("/WEB-INF/classes/page.html");
        if (file != null) {
            file.close();
        }
        String own;
        try {
            // The check is true when the web application's loader defined app.Extra itself rather
            // than a parent loader.
            own = String.valueOf(Class.forName("app.Extra").getClassLoader() == getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            own = "missing";
        }
        resp.getWriter().print("class=" + new Greeter().hi() + " extra=" + Main.extra()
                + " page=" + Main.read(page == null ? null : page.openStream())
                + " only=" + Main.read(getServletContext().getResourceAsStream("/only.html"))
                + " open=" + open(getServletContext().getRealPath("/WEB-INF/classes/page.html"))
                + " own=" + own);
    }

    /**
     * How many of this JVM's file descriptors are open on the given file (Linux's /proc).
     */
    static int open(String path) throws IOException {
        int count = 0;
        // Both sides are canonical, because each /proc/self/fd entry is a symbolic link that
        // getCanonicalPath resolves to the open file.
        String target = new File(path).getCanonicalPath();
        // This works only where /proc exists. Elsewhere listFiles returns null.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(target)) {
                count++;
            }
        }
        return count;
    }
}
