// Stand-in for runjettyrun's class of this name, only the members the agent patches or tests call.
package runjettyrun;

public class HSFJettyWebAppContext {
    public org.mortbay.resource.Resource getResource(String path) {
        return null;
    }
}
