/*
 * Self-rescheduling poll run on a HandlerThread. Each run requests partner history using the
 * builder's text and, on success, stores the two returned values joined by "@@" under "hidAndCid".
 * It quits the thread in four cases: the thread's name no longer contains the last recorded thread
 * name, a result arrives, the attempt limit is reached, or an exception or error is thrown.
 */
package app.listeners;

import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.WebActivity2;
import utils.NetworkUtils;
import app.prefs.AppPreferences;
import logging.Logger;

public final class CidPollingTask implements Runnable {
    public final WebActivity2 activity;
    public final HandlerThread thread;
    public final StringBuilder builder;
    /**
     * Counts the runs that got no result. It is set straight to 25 on success, so the limit check
     * below ends polling.
     */
    public int attempts;

    public CidPollingTask(WebActivity2 activity, HandlerThread thread, StringBuilder builder) {
        this.activity = activity;
        this.thread = thread;
        this.builder = builder;
        this.attempts = 0;
    }

    @Override
    public void run() {
        // When the recorded name no longer matches this thread, the task quits the thread instead
        // of polling again.
        if (!thread.getName().contains(AppData.getInstance().getLastThreadName_3())) {
            thread.quit();
            return;
        }
        try {
            String[] params = null;
            // Without network no request is made and params stays null, so the run counts as a
            // failed attempt.
            if (NetworkUtils.isNetworkAvailable()) {
                activity.isAnonymous = true;
                params = WebActivity2.fetchPartnerHistory(builder.toString());
            }
            if (params != null) {
                attempts = 25;
                // For example, params {"h1","c9"} is stored as "h1@@c9". Only the first two
                // elements are read.
                AppPreferences.instance.setPreference("hidAndCid", params[0] + "@@" + params[1]);
            } else {
                attempts++;
            }
            // Retries every 30 seconds, at most 25 times
            if (attempts < 25) {
                activity.partnerHandler.postDelayed(this, 30000L);
            } else {
                thread.quit();
            }
        } catch (Exception | Error e) {
            // On failure the stored pair is cleared to null before the thread quits.
            AppPreferences.instance.setPreference("hidAndCid", null);
            Logger.error("WebActivity2", "Exception!!!", e);
            thread.quit();
        }
    }
}
