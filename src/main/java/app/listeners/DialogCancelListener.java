/*
 * When the dialog it is attached to is cancelled, this calls cancelSelection on the MarkerActivity
 * passed to the constructor and does nothing else.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.MarkerActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final MarkerActivity activity;

    public DialogCancelListener(MarkerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.cancelSelection();
    }
}
