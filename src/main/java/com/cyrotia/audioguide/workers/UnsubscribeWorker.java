/*
 * Unsubscribes this device from push notifications for one owner id as a WorkManager job, holding
 * the FirebaseService class monitor for the whole run. A pending id stored under
 * "owner_id_to_unsubscribe" takes priority; it is sent as is and cleared only after a successful
 * response, so a failed run keeps it for the next attempt. Without a pending id, the hotel id is
 * sent instead, and that path stores and clears nothing.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.prefs.AppPreferences;
import utils.NetworkUtils;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;

public class UnsubscribeWorker extends Worker {

	public UnsubscribeWorker( Context context, WorkerParameters workerParams){
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		synchronized (FirebaseService.class) {
            String id = AppPreferences.instance.preferences.getString("owner_id_to_unsubscribe", null);
            // With no pending id, the hotel id is used; with no hotel id either, no request is
            // sent and the job succeeds.
            if (id == null) {
                id = AppPreferences.instance.getHotelId();
				if (id != null) {
					String currentFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");

					FirebaseRequest request1 = new FirebaseRequest();
					request1.setDeviceToken(currentFirebaseToken);
					request1.setDeviceCode(NetworkUtils.getDeviceId());
					request1.setDeviceOS("Android");
					request1.setOwnerId(id);
					ResponseHolder holder = HttpRequestHelper.sendHttpRequest("https://app-backend.example/rest/notifications/unsubscribe", request1, ResponseData.class);

					// Only a failed response changes the outcome here; a successful one falls
					// through to the shared success return.
					if (holder != null && holder.getResponse() != null && holder.getResponseCode() == null) {
					} else {
						return Result.failure();
					}
				}

				return Result.success();
            }
			String currentFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");

			FirebaseRequest request = new FirebaseRequest();
			request.setDeviceToken(currentFirebaseToken);
			request.setDeviceCode(NetworkUtils.getDeviceId());
			request.setDeviceOS("Android");
			request.setOwnerId(id);
            ResponseHolder holder = HttpRequestHelper.sendHttpRequest("https://app-backend.example/rest/notifications/unsubscribe", request, String.class);
			// Success needs a non-null holder, a non-null response and a null response code.
			if (holder != null && holder.getResponse() != null && holder.getResponseCode() == null) {
                // The pending id is cleared only after confirmed success, so a failure keeps it
                // stored for a retry.
                AppPreferences.instance.setOwnerIdToUnsubscribe(null);
				return Result.success();
			} else {
				return Result.failure();
			}
		}
	}
}
