/*
 * Screen module whose execute returns the fixed string other.
 */
package app.module.screen;

public class Other {
    public String execute() {
        return "other";
    }
}
