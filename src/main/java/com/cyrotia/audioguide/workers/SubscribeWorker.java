/*
 * Subscribes the device to notifications for the current hotel. On success, the hotel moves from
 * the pending "must be pushed" owners to the enabled owners. The body holds the FirebaseService
 * class lock, which the other subscribe workers also take, so their preference reads and writes do
 * not interleave.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

public class SubscribeWorker extends Worker {

    public SubscribeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @Override
    public final ListenableWorker.Result doWork() {

        synchronized (FirebaseService.class) {

            String ownerId = AppPreferences.instance.getHotelId();

            // With no hotel id there is nothing to subscribe, so the worker succeeds without a
            // request.
            if (ownerId == null) return new ListenableWorker.Result.Success();
            String lastFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");

            FirebaseRequest firebaseRequest = new FirebaseRequest();
            firebaseRequest.setDeviceToken(lastFirebaseToken);
            firebaseRequest.setDeviceCode(NetworkUtils.getDeviceId());
            String os = "Android";
            firebaseRequest.setDeviceOS(os);
            firebaseRequest.setOwnerId(ownerId);
            // This uses the hotel language, whereas the system-message workers use the current
            // language.
            firebaseRequest.setLanguage(AppPreferences.instance.getHotelLanguage());

            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://notifications.example/rest/notifications/subscribe", firebaseRequest, ResponseData.class);

            // Success requires a holder, a response body and no response code; anything else
            // returns Failure and the owner stays pending.
            if (responseHolder != null && responseHolder.getResponse() != null && responseHolder.getResponseCode() == null) {
                AppPreferences.instance.addEnPushOwners(ownerId);
                AppPreferences.instance.removeMustBePushOwners(ownerId);
                return new ListenableWorker.Result.Success();
            }

            return new ListenableWorker.Result.Failure();

        }
    }
}
