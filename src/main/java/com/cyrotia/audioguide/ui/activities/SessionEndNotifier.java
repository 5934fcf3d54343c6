/*
 * Holds only the context of the screen that is to be told a session has ended; it has no behavior
 * of its own.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.Context;

/** The screen to tell that a call's session has ended (ObfuscatedSwitchRunnable 5 shows the toast). */
public final class SessionEndNotifier {
    public final Context context;

    public SessionEndNotifier(Context context) {
        this.context = context;
    }
}
