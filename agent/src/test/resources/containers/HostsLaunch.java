import com.alipay.cloudengine.extensions.equinox.KernelAceClassLoader;
import com.taobao.hotcode2.integration.IntegrationFactory;
import org.jboss.system.server.ServerImpl;
import runjettyrun.HSFJettyWebAppContext;
import runjettyrun.ProjectClassLoader;

import java.io.File;

/**
 * Loads the minimal classes named like the hosts that no registry serves (stubs/hosts), so the
 * agent patches each, and uses those whose patch shows from outside: args = workspace folder, then
 * the class names.
 */
public class HostsLaunch {

    public static void main(String[] args) throws Exception {
        // The loop starts at 1 because args[0] is the workspace folder.
        for (int i = 1; i < args.length; i++) {
            // Each class is loaded before use so the agent patches it on definition.
            Class.forName(args[i]);
        }
        System.out.println("started before: " + IntegrationFactory.getInstance().isContainerStarted());
        new ServerImpl().doStart();
        System.out.println("started after: " + IntegrationFactory.getInstance().isContainerStarted());
        System.out.println("runjettyrun loads " + new ProjectClassLoader().loadClass("app.Extra").newInstance());
        System.out.println("hsf jetty serves " + new HSFJettyWebAppContext().getResource("/only.html").getFile().getName());
        // The loader is built before the rename, so app.Late loads only if the loader picks up
        // jars added later.
        KernelAceClassLoader ace = new KernelAceClassLoader();
        // a jar that shows up in the workspace after the loader was built
        new File(args[0], "late.jar.new").renameTo(new File(args[0], "late.jar"));
        System.out.println("cloudengine loads " + ace.loadClass("app.Extra").newInstance() + " "
                + ace.loadClass("app.First").newInstance() + " " + ace.loadClass("app.Late").newInstance());
    }
}
