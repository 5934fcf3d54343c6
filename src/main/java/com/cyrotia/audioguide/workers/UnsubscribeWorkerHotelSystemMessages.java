/*
 * Unsubscribes this device from the hotel's system messages. The owner id is "sm_" plus the hotel
 * id, so hotel "42" gives "sm_42". Without a hotel id, no request is sent. The response is never
 * examined, so the job reports success even when the request fails, and WorkManager does not retry
 * it.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.prefs.AppPreferences;
import utils.NetworkUtils;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.utils.hotels.HttpRequestHelper;

public class UnsubscribeWorkerHotelSystemMessages extends Worker {

	public UnsubscribeWorkerHotelSystemMessages(Context context, WorkerParameters workerParams){
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		if (AppPreferences.instance.getHotelId() == null) {
			return Result.success();
		}

		String currentFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");

		FirebaseRequest request1 = new FirebaseRequest();
		request1.setDeviceToken(currentFirebaseToken);
		request1.setDeviceCode(NetworkUtils.getDeviceId());
		request1.setDeviceOS("Android");
		request1.setOwnerId("sm_" + AppPreferences.instance.getHotelId());
		HttpRequestHelper.sendHttpRequest("https://app-backend.example/rest/notifications/unsubscribe", request1, String.class);

		return Result.success();
	}
}
