package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.prefs.AppPreferences;
import device.NetworkUtils;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.utils.hotels.HttpRequestHelper;

public class UnsubscribeWorkerUserMessages extends Worker {

	public UnsubscribeWorkerUserMessages( Context context, WorkerParameters workerParams){
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		// Only null is rejected. An empty id still sends "user_" as the owner id.
		if (HotelInfoPreferences.getUserId() == null) {
			return Result.success();
		}

		String currentFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");

		FirebaseRequest request1 = new FirebaseRequest();
		request1.setDeviceToken(currentFirebaseToken);
		request1.setDeviceCode(NetworkUtils.getDeviceCode());
		request1.setDeviceOS("Android");
		// Same "user_"-prefixed owner id that SubscribeWorkerUserMessages subscribes.
		request1.setOwnerId("user_" + HotelInfoPreferences.getUserId());
		// The response is ignored and the run always succeeds. The id is not removed from
		// "registered_users_ids" here.
		HttpRequestHelper.sendHttpRequest("https://app-backend.example/rest/notifications/unsubscribe", request1, String.class);

		return Result.success();
	}
}
