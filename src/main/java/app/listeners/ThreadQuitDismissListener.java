/*
 * When the dialog is dismissed, this posts a task to the host activity's UI thread that runs
 * superBackPressed and then quits the HandlerThread.
 */
package app.listeners;

import android.content.DialogInterface;
import android.os.HandlerThread;

import com.cyrotia.audioguide.ui.activities.WebActivity2;
import logging.Logger;

public final class ThreadQuitDismissListener implements DialogInterface.OnDismissListener {
    public final WebActivity2 activity;
    public final HandlerThread thread;

    public ThreadQuitDismissListener(WebActivity2 activity, HandlerThread thread) {
        this.activity = activity;
        this.thread = thread;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            activity.hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.superBackPressed();
                    thread.quit();
                }
            });
        } catch (Exception e) {
            // If posting throws, the error is only logged, and neither the back step nor the
            // thread quit runs.
            Logger.error("WebActivity2", "Exception!!!", e);
        }
    }
}
