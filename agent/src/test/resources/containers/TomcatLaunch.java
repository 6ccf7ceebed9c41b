/*
 * Starts embedded Tomcat under the given base folder on a loopback address with a free port. It
 * deploys the web application folder at /app and /app2, each with app.Probe at /probe, and then
 * returns the port to Check.run.
 */
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Embedded Tomcat (7 or 8): args = web application folder, base folder.
 */
public class TomcatLaunch {

    public static void main(final String[] args) throws Exception {
        Check.run(() -> {
            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(args[1]);
            tomcat.setPort(0);
            tomcat.getConnector().setAttribute("address", "127.0.0.1");
            tomcat.getEngine().setName("Catalina");
            Context context = tomcat.addContext("/app", args[0]);
            Tomcat.addServlet(context, "probe", "app.Probe");
            context.addServletMapping("/probe", "probe");
            Context second = tomcat.addContext("/app2", args[0]);
            Tomcat.addServlet(second, "probe", "app.Probe");
            second.addServletMapping("/probe", "probe");
            // The default servlet is mapped only in /app, so a static file such as only.html is
            // served there and not in /app2.
            Tomcat.addServlet(context, "default", "org.apache.catalina.servlets.DefaultServlet");
            context.addServletMapping("/", "default");
            tomcat.start();
            // The connector's local port is read after start, when port 0 has been bound to a real
            // port.
            return tomcat.getConnector().getLocalPort();
        });
    }
}
