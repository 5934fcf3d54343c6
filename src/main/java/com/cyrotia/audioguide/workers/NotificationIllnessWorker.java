/*
 * WorkManager worker whose doWork returns Success without doing any work.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NotificationIllnessWorker extends Worker {

    public NotificationIllnessWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @Override
    public final ListenableWorker.Result doWork() {
        return new ListenableWorker.Result.Success();
    }
}
