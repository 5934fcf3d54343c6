/*
 * Timer task that dismisses the held dialog when the timer fires it, so a dialog can close after a
 * delay.
 */
package app.listeners;

import android.app.Dialog;

import java.util.TimerTask;

public final class DialogDismissTask extends TimerTask {
    public final Dialog dialog;

    public DialogDismissTask(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        dialog.dismiss();
    }
}
