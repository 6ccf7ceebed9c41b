/*
 * Starts Jetty on the loopback address with a free port. It deploys the same web application
 * folder at /app and at /app2, each with app.Probe at /probe, then returns the port to Check.run,
 * which queries both.
 */
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

import java.net.InetSocketAddress;

/**
 * Jetty 9: args = web application folder.
 */
public class JettyLaunch {

    public static void main(final String[] args) throws Exception {
        Check.run(() -> {
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            ContextHandlerCollection contexts = new ContextHandlerCollection();
            // Each path gets its own WebAppContext and so its own class loader over the same
            // folder.
            for (String path : new String[] { "/app", "/app2" }) {
                WebAppContext context = new WebAppContext(args[0], path);
                context.addServlet("app.Probe", "/probe");
                contexts.addHandler(context);
            }
            server.setHandler(contexts);
            server.start();
            // The local port is only known once the server has started and bound port 0.
            return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        });
    }
}
