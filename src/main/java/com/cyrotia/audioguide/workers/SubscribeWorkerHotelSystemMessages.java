/*
 * Subscribes the device to system messages for the current hotel, at most once per hotel. The map
 * "partnersSubscribedOnSystemMessages" records subscribed hotels and is checked first, so later
 * runs send nothing. The server receives the owner id "sm_" plus the hotel id. The work holds the
 * FirebaseService lock, which the plural variant also takes while it edits the same map.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.Map;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

public class SubscribeWorkerHotelSystemMessages extends Worker {

    public SubscribeWorkerHotelSystemMessages(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @Override
    public final ListenableWorker.Result doWork() {

        synchronized (FirebaseService.class) {

            // With no hotel id, the worker succeeds without a request.
            if (AppPreferences.instance.getHotelId() == null) return new ListenableWorker.Result.Success();

            Map<String, String> partnersMap = AppPreferences.instance.getStringMap("partnersSubscribedOnSystemMessages");

            if (partnersMap.containsKey(AppPreferences.instance.getHotelId()))
                return new ListenableWorker.Result.Success();

            String lastFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");

            FirebaseRequest firebaseRequest = new FirebaseRequest();
            firebaseRequest.setDeviceToken(lastFirebaseToken);
            firebaseRequest.setDeviceOS("Android");
            firebaseRequest.setDeviceCode(NetworkUtils.getDeviceId());
            // System messages use an "sm_" prefixed owner id
            firebaseRequest.setOwnerId("sm_" + AppPreferences.instance.getHotelId());
            firebaseRequest.setLanguage(AppPreferences.instance.getCurrentLanguage());

            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            // The body is requested as Object because only its presence is checked.
            ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://notifications.example/rest/notifications/subscribe", firebaseRequest, Object.class);

            if (responseHolder != null && responseHolder.getResponse() != null && responseHolder.getResponseCode() == null) {
                // The hotel is recorded and the map is written back with setMap, so the next run's
                // containsKey check finds it.
                partnersMap.put(AppPreferences.instance.getHotelId(), "subscribed");
                AppPreferences.instance.setMap(partnersMap, "partnersSubscribedOnSystemMessages");
                return new ListenableWorker.Result.Success();
            }

            // On failure nothing is recorded, so a later run sends the request again.
            return new ListenableWorker.Result.Failure();

        }
    }
}
