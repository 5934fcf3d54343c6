/*
 * When the dialog is dismissed, this posts a task to the host activity's UI thread that runs
 * superBackPressed and then quits the HandlerThread. If posting throws, the exception is logged
 * and both steps run directly on the calling thread.
 */
package app.listeners;

import android.content.DialogInterface;
import android.os.HandlerThread;

import com.cyrotia.audioguide.ui.activities.WebActivity2;
import logging.Logger;

public final class DismissQuitListener implements DialogInterface.OnDismissListener {
    public final WebActivity2 activity;
    public final HandlerThread thread;

    public DismissQuitListener(WebActivity2 webActivity2, HandlerThread handlerThread) {
        this.activity = webActivity2;
        this.thread = handlerThread;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        try {
            activity.hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.superBackPressed();
                    thread.quit();
                }
            });
        } catch (Exception e) {
            Logger.error("WebActivity2", "Exception!!!", e);

            // The fallback keeps the same order as the posted task, back step first and thread
            // quit second.
            activity.superBackPressed();
            thread.quit();
        }
    }
}
