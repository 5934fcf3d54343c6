/*
 * Dismiss listener that does nothing when its dialog is dismissed.
 */
package app.listeners;

import android.content.DialogInterface;

public final class NoOpDismissListener2 implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
    }
}
