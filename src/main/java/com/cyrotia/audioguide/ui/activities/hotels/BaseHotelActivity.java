package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Handler;
import android.os.Looper;

import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A screen that runs requests off the main thread and gets each result back by its tag. */
public abstract class BaseHotelActivity<P, Pr, R> extends AGActionBarActivity {

    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
    private static final ExecutorService PARALLEL = Executors.newCachedThreadPool();

    /** Called on the main thread with the result of the task started under tag. */
    public abstract void onPostExecute(R result, String tag);

    public void executeTask(AGAsyncTask<P, Pr, R> task, P param, String tag) {
        run(SERIAL, task, param, tag);
    }

    public void executeTaskInParallel(AGAsyncTask<P, Pr, R> task, P param, String tag) {
        run(PARALLEL, task, param, tag);
    }

    @SuppressWarnings("unchecked")
    private void run(ExecutorService executor, AGAsyncTask<P, Pr, R> task, P param, String tag) {
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            P[] params = (P[]) new Object[] {param};
            R result = task.doInBackground(params);
            main.post(() -> {
                if (!isFinishing() && !isDestroyed()) onPostExecute(result, tag);
            });
        });
    }

    public boolean flagUnused;
}
