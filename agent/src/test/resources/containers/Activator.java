/*
 * When the bundle starts, it loads IntegrationFactory through its own class loader and prints one
 * of two lines. A launcher reading the output can tell which outcome it got.
 */
package probe;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Tells whether a bundle's class loader sees the agent's classes.
 */
public class Activator implements BundleActivator {

    public void start(BundleContext context) {
        try {
            System.out.println("bundle sees " + Activator.class.getClassLoader()
                    .loadClass("com.taobao.hotcode2.integration.IntegrationFactory").getName());
        } catch (ClassNotFoundException e) {
            System.out.println("bundle misses the agent");
        }
    }

    /**
     * Nothing to undo when the bundle stops.
     */
    public void stop(BundleContext context) {
    }
}
