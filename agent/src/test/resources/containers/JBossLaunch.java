import org.jboss.modules.LocalModuleLoader;
import org.jboss.modules.ModuleIdentifier;
import org.jboss.modules.ModuleLoader;

import java.io.File;

import javax.xml.stream.XMLInputFactory;

/**
 * jboss-modules 1.1 (org.jboss.modules.Main arguments) on a JDK after 8: the JDK's XML factory is
 * set up before jboss-modules redirects the XML factories, which it cannot do first there. First
 * the modules app and app2 each load the workspace's app.Extra.
 */
public class JBossLaunch {

    public static void main(String[] args) throws Throwable {
        // This call must come before anything from jboss-modules, as the class comment says.
        XMLInputFactory.newInstance();
        // args[1] is the module folder. The same args go to Main unchanged at the end.
        ModuleLoader modules = new LocalModuleLoader(new File[] { new File(args[1]) });
        modules.loadModule(ModuleIdentifier.create("app")).getClassLoader().loadClass("app.Extra");
        ClassLoader second = modules.loadModule(ModuleIdentifier.create("app2")).getClassLoader();
        // The check prints true only when app2's own loader defined the class, not one it
        // delegated to.
        System.out.println("app2 defines its own app.Extra: " + (second.loadClass("app.Extra").getClassLoader() == second));
        org.jboss.modules.Main.main(args);
    }
}
