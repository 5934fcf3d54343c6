/*
 * Holds one process-wide int that any code may read or set, with no locking.
 */
package app.listeners;

/**
 * The state of the dialog on screen, which the shared dialog listeners read (ButtonClickListener, NoOpDismissListener).
 */
public final class DialogOwner {
    public static int state;
}
