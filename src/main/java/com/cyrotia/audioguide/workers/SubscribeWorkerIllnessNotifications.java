/*
 * Subscribes the stored Firebase token to notifications under the owner id from
 * HotelInfoPreferences.getUserId(), in the current language. Unlike the other subscribe workers,
 * it takes no FirebaseService lock, sends no device code and records nothing in preferences. Each
 * run therefore sends the request again.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.prefs.AppPreferences;

public class SubscribeWorkerIllnessNotifications extends Worker {

    public SubscribeWorkerIllnessNotifications(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @Override
    public final ListenableWorker.Result doWork() {

            FirebaseRequest firebaseRequest = new FirebaseRequest();
            firebaseRequest.setDeviceToken(AppPreferences.instance.getPreference("current_firebase_token"));
            firebaseRequest.setDeviceOS("Android");
            firebaseRequest.setOwnerId(HotelInfoPreferences.getUserId());
            firebaseRequest.setLanguage(AppPreferences.instance.getCurrentLanguage());

            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://notifications.example/rest/notifications/subscribe", firebaseRequest, Object.class);

            // The success test matches the other workers: a holder, a response body and no
            // response code. Anything else returns Failure.
            if (responseHolder != null && responseHolder.getResponse() != null && responseHolder.getResponseCode() == null) {
                return new ListenableWorker.Result.Success();
            }

            return new ListenableWorker.Result.Failure();

    }
}
