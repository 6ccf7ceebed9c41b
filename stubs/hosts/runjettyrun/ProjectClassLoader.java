// Stand-in for runjettyrun's class of this name, only the members the agent patches or tests call.
package runjettyrun;

import java.net.URL;
import java.net.URLClassLoader;

public class ProjectClassLoader extends URLClassLoader {
    public ProjectClassLoader() {
        super(new URL[0]);
    }

    public URL getResource(String name) {
        return super.getResource(name);
    }
}
