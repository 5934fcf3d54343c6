/*
 * WorkManager worker that calls FirebaseService.requestNotifications(true) on the worker thread
 * and reports Success whenever that call returns.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotia.audioguide.services.FirebaseService;

public class NotificationsUpdateWorker extends Worker {

    public NotificationsUpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);


    }

    @Override
    public final ListenableWorker.Result doWork() {
        FirebaseService.requestNotifications(true);
        return new ListenableWorker.Result.Success();
    }
}
