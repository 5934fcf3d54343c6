/*
 * Each execute call starts a new named thread and ignores its params.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import bus.EventBus;
import logging.Logger;
import utils.NetworkUtils;

/** Waits until the device is online, then posts "Executed TaskWaitForNetwork-<tag>" on the event bus. */
public class WaitForNetworkTask {

    private final String tag;

    public WaitForNetworkTask(String tag) {
        this.tag = tag;
    }

    public void execute(String... params) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                while (!NetworkUtils.isNetworkAvailable()) Thread.sleep(1000);
                // Posted through the main Looper, so the bus delivers the event on the UI thread.
                main.post(() -> EventBus.getInstance().post(new TaskResult("Executed TaskWaitForNetwork-" + tag)));
            } catch (InterruptedException e) {
                // An interrupt ends the wait without posting anything, so subscribers never hear
                // from this task.
                Logger.error("WaitForNetworkTask", "Exception!!!", e);
            }
        }, "TaskWaitForNetwork").start();
    }
}
