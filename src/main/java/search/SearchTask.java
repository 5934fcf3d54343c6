/*
 * Callers share one Throttle, record each change in lastChangeTime, and start a task only while
 * lastChangeTime is 0. The task keeps posting itself again until DELAY has passed since the latest
 * change.
 */
package search;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

/**
 * Waits on the main thread until the search text has not changed for DELAY ms, then hands the
 * trimmed text to the listener. The text is read only then, so it is the last one typed.
 */
public final class SearchTask implements Runnable {
    public static final long DELAY = 1000;

    /** When the text last changed; 0 while no task waits, so the next change starts one. */
    public static final class Throttle {
        public long lastChangeTime;
    }

    public interface ResultListener {
        void onSearchResult(String word);
    }

    public final Throttle throttle;
    public final ResultListener listener;
    public final CharSequence text;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public SearchTask(Throttle throttle, ResultListener listener, CharSequence text) {
        this.throttle = throttle;
        this.listener = listener;
        this.text = text;
    }

    public void execute() {
        // The first check always comes a full DELAY after the task starts, whenever the last
        // change happened.
        handler.postDelayed(this, DELAY);
    }

    @Override
    public void run() {
        // Example: last change at 5000 ms and now at 5600 ms give a wait of 400 ms, so the task
        // posts itself again. At 6000 ms the wait is 0 and the task fires.
        long wait = throttle.lastChangeTime + DELAY - new Date().getTime();
        if (wait > 0) {
            handler.postDelayed(this, wait);
            return;
        }
        // Reset before the listener runs, so a change made during or after the callback starts a
        // new task.
        throttle.lastChangeTime = 0;
        listener.onSearchResult(text.toString().trim());
    }
}
