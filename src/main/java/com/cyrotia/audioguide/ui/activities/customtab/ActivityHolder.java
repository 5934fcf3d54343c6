/*
 * Holds a static reference to the foreground screen. get() gives null once the reference is
 * cleared, so readers must check the result.
 */
package com.cyrotia.audioguide.ui.activities.customtab;

import android.app.Activity;

import java.lang.ref.Reference;

/** The screen in front, for the custom tab's bottom bar receiver. */
public final class ActivityHolder {

    public static Reference<Activity> currentActivityRef;

    private ActivityHolder() {
    }
}
