/*
 * Dismiss listener whose onDismiss does nothing, for dialogs that need one.
 */
package app.listeners;

import android.content.DialogInterface;

public final class BlankDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface di) {
    }
}
