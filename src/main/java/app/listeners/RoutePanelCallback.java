/*
 * Callback type with a boolean isReady query and a reset call that takes no arguments.
 */
package app.listeners;

public interface RoutePanelCallback {
    boolean isReady();

    void reset();
}
