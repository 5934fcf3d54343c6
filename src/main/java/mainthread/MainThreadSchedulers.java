/*
 * Supplies an Executor whose execute posts each task to a Handler on the main looper.
 */
package mainthread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Runs tasks on the main (UI) thread. */
public final class MainThreadSchedulers {

    private MainThreadSchedulers() {
    }

    public static Executor mainThread() {
        // Tasks run later, in posting order, even when execute is called from the main thread.
        return new Handler(Looper.getMainLooper())::post;
    }
}
