package app;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows which class and resources the container hands the web application.
 */
public class Probe extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        URL page = getClass().getClassLoader().getResource("page.html");
        resp.getWriter().print("class=" + new Greeter().hi() + " extra=" + Main.extra()
                + " page=" + Main.read(page == null ? null : page.openStream())
                + " only=" + Main.read(getServletContext().getResourceAsStream("/only.html")));
    }
}
