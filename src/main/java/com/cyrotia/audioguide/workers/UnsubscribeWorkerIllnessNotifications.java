/*
 * Unsubscribes this device using the raw user id from HotelInfoPreferences as the owner id, with
 * no "user_" prefix as used for user messages. Unlike the other unsubscribe workers, it sets no
 * device code. The response is ignored and the job always reports success, so a failed request is
 * never retried.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.prefs.AppPreferences;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.utils.hotels.HttpRequestHelper;

public class UnsubscribeWorkerIllnessNotifications extends Worker {

	public UnsubscribeWorkerIllnessNotifications( Context context, WorkerParameters workerParams){
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		String currentFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");
		FirebaseRequest request = new FirebaseRequest();
		request.setDeviceToken(currentFirebaseToken);
		request.setDeviceOS("Android");
		request.setOwnerId(HotelInfoPreferences.getUserId());
		HttpRequestHelper.sendHttpRequest("https://app-backend.example/rest/notifications/unsubscribe", request, String.class);

		return Result.success();
	}
}
