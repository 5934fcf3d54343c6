/*
 * Has a single abstract method, so a screen can supply it as a lambda.
 */
package com.cyrotia.audioguide.ui.activities.customtab;

/** A screen that notes a tap on the custom tab's bottom bar before the bar opens another screen. */
public interface ClickTracker {

    void trackClick();
}
