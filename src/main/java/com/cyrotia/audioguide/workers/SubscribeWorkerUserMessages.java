/*
 * Registers the signed-in user's device for push notifications with the backend as a WorkManager
 * job, at most once per user id. It acts only when both the user id and the token from
 * HotelInfoPreferences are non-null and non-empty. It then holds FirebaseService.lock while it
 * checks the persisted "registered_users_ids" set, sends the subscribe request and adds the id
 * after a successful response. UnsubscribeWorkerUserMessages removes ids from the same set under
 * the same lock.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.prefs.AppPreferences;
import utils.NetworkUtils;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.Set;

public class SubscribeWorkerUserMessages extends Worker{

	public SubscribeWorkerUserMessages( Context context, WorkerParameters workerParams){
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		if (HotelInfoPreferences.getUserId() != null && ! HotelInfoPreferences.getUserId().isEmpty() &&
		HotelInfoPreferences.getToken() != null && ! HotelInfoPreferences.getToken().isEmpty()) {
			synchronized (FirebaseService.lock) {
				// An id already in the set means an earlier run succeeded, so the job ends without
				// sending again.
				if (AppPreferences.instance.getRegisteredUsersIds().contains(HotelInfoPreferences.getUserId())) {
					return Result.success();
				}
				String currentFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");
				FirebaseRequest request = new FirebaseRequest();
				request.setDeviceToken(currentFirebaseToken);
				request.setDeviceCode(NetworkUtils.getDeviceId());
				request.setDeviceOS("Android");
				request.setOwnerId("user_" + HotelInfoPreferences.getUserId());
				request.setLanguage(AppPreferences.instance.getCurrentLanguage());
				// The user token goes onto the static helper before the send; the FirebaseRequest
				// itself carries only the device token, code, OS, owner and language.
				HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
				ResponseHolder holder = HttpRequestHelper.sendHttpRequest("https://app-backend.example/rest/notifications/subscribe", request, Object.class);
				// Success needs a non-null holder, a non-null response and a null response code.
				// Anything else returns failure and leaves the id out of the set, so a later run
				// sends again.
				if (holder != null && holder.getResponse() != null && holder.getResponseCode() == null) {
					Set<String> registeredUsers = AppPreferences.instance.getRegisteredUsersIds();
					registeredUsers.add(HotelInfoPreferences.getUserId());
					// commit() writes synchronously, so the updated set is stored before the lock
					// is released.
					AppPreferences.instance.preferences.edit().putStringSet("registered_users_ids", registeredUsers).commit();
				} else {
					return Result.failure();
				}
			}
		}
		return Result.success();
	}
}
