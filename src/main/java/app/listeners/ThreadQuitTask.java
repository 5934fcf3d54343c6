/*
 * Runnable that runs the activity's superBackPressed and then quits the given HandlerThread, the
 * same two steps, in the same order, that the dismiss listeners post.
 */
package app.listeners;

import android.os.HandlerThread;

import com.cyrotia.audioguide.ui.activities.WebActivity2;

public final class ThreadQuitTask implements Runnable {
    public final WebActivity2 activity;
    public final HandlerThread thread;

    public ThreadQuitTask(WebActivity2 activity, HandlerThread thread) {
        this.activity = activity;
        this.thread = thread;
    }

    @Override
    public void run() {
        activity.superBackPressed();
        thread.quit();
    }
}
