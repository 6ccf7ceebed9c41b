import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Equinox: args = bundle jar, storage folder. Bundles delegate to the application class path,
 * where -javaagent puts the agent.
 */
public class EquinoxLaunch {

    public static void main(String[] args) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put("org.osgi.framework.storage", args[1]);
        // The value "app" makes the application class loader the bundles' parent, so they see what
        // -javaagent put there.
        config.put("org.osgi.framework.bundle.parent", "app");
        // The first FrameworkFactory found is used. If none is found, next() throws
        // NoSuchElementException.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        framework.getBundleContext().installBundle(new File(args[0]).toURI().toString()).start();
        // The framework stops right after the activator has printed. waitForStop bounds the wait
        // to ten seconds.
        framework.stop();
        framework.waitForStop(10000);
    }
}
