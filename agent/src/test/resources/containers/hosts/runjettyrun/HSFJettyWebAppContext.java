package runjettyrun;

public class HSFJettyWebAppContext {
    public org.mortbay.resource.Resource getResource(String path) {
        return null;
    }
}
