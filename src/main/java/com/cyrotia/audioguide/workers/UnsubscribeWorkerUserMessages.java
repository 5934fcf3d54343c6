/*
 * Undoes SubscribeWorkerUserMessages. It sends an unsubscribe for the owner id "user_" plus the
 * user id, then drops that id from the persisted "registered_users_ids" set. The set is edited
 * under FirebaseService.lock, the same lock the subscribe worker holds. A concurrent subscribe
 * therefore cannot read the set between this worker's read and its write.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import java.util.Set;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.prefs.AppPreferences;
import utils.NetworkUtils;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;

public class UnsubscribeWorkerUserMessages extends Worker {

	public UnsubscribeWorkerUserMessages( Context context, WorkerParameters workerParams){
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		// Only a null user id skips the work; an empty id still sends "user_" and removes the
		// empty string from the set.
		if (HotelInfoPreferences.getUserId() == null) {
			return Result.success();
		}

		String currentFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");

		FirebaseRequest request1 = new FirebaseRequest();
		request1.setDeviceToken(currentFirebaseToken);
		request1.setDeviceCode(NetworkUtils.getDeviceId());
		request1.setDeviceOS("Android");
		request1.setOwnerId("user_" + HotelInfoPreferences.getUserId());
		// The response is ignored and the run always succeeds. The id leaves
		// "registered_users_ids", so that a later subscribe sends again.
		HttpRequestHelper.sendHttpRequest("https://app-backend.example/rest/notifications/unsubscribe", request1, String.class);
		synchronized (FirebaseService.lock) {
			Set<String> registeredUsers = AppPreferences.instance.getRegisteredUsersIds();
			// Removing an id that is not in the set leaves it unchanged, though the set is still
			// written back.
			registeredUsers.remove(HotelInfoPreferences.getUserId());
			// commit() writes synchronously, so the set is stored before the lock is released.
			AppPreferences.instance.preferences.edit().putStringSet("registered_users_ids", registeredUsers).commit();
		}

		return Result.success();
	}
}
