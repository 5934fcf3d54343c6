package app.ui.listeners;

/** A boolean that a callee sets for its caller. */
public class BooleanHolder {
    public boolean value;
}
