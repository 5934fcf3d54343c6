/*
 * A mutable boolean box, shared by reference between two pieces of code.
 */
package app.ui.listeners;

/** A flag that a callee sets for its caller. */
public class BooleanHolder {
    public boolean value;
}
