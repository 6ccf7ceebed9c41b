/*
 * Screen module with no code of its own; it inherits execute from app.BaseScreen.
 */
package app.module.screen;

public class Extended extends app.BaseScreen {
}
