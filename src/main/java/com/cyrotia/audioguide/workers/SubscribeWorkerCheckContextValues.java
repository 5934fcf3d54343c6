/*
 * WorkManager worker that calls FirebaseService.checkContextValues() and returns Success whenever
 * that call returns.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotia.audioguide.services.FirebaseService;

public class SubscribeWorkerCheckContextValues extends Worker {

    public SubscribeWorkerCheckContextValues(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final ListenableWorker.Result doWork() {

        FirebaseService.checkContextValues();

        return new ListenableWorker.Result.Success();
    }
}
