/**
 * Returns the fixed name that Greeter appends after its version tag.
 */
public class Helper {
    public String name() {
        return "helper";
    }
}
