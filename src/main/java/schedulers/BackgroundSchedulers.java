/*
 * A shared cached pool: idle threads are reused, a new thread is made whenever all are busy, and a
 * thread idle for 60 seconds ends.
 */
package schedulers;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Threads for blocking work: IO runs each task on a pooled background thread. */
public final class BackgroundSchedulers {

    public static final Executor IO = Executors.newCachedThreadPool();

    private BackgroundSchedulers() {
    }
}
