/*
 * Describes itself as a fixed version tag followed by the autowired Helper's name.
 */
import org.springframework.beans.factory.annotation.Autowired;

public class Greeter {
    @Autowired
    private Helper helper;

    public String describe() {
        return "v1-" + helper.name();
    }
}
