/*
 * Screen module whose execute returns a versioned string that the tests edit and recompile.
 */
package app.module.screen;

public class First {
    public String execute() {
        return "first v1";
    }
}
