import javax.xml.stream.XMLInputFactory;

/**
 * jboss-modules 1.1 (org.jboss.modules.Main arguments) on a JDK after 8: the JDK's XML factory is
 * set up before jboss-modules redirects the XML factories, which it cannot do first there.
 */
public class JBossLaunch {

    public static void main(String[] args) throws Throwable {
        XMLInputFactory.newInstance();
        org.jboss.modules.Main.main(args);
    }
}
