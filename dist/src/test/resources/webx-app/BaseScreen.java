/*
 * Screen base class whose execute returns a fixed versioned string, inherited by Extended.
 */
package app;

public class BaseScreen {
    public String execute() {
        return "base v1";
    }
}
