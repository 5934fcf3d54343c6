/*
 * Subscribes the device to system messages for every partner in "partnersData" that is not yet in
 * "partnersSubscribedOnSystemMessages", sending "sm_" plus each partner id. Successes are added to
 * that map, which is saved once after the loop if it changed. A failure for any partner makes the
 * run report Failure, but the recorded successes are kept, so a retry resends only the failed
 * partners. The FirebaseService lock keeps this map update from interleaving with the single-hotel
 * variant.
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
import java.util.Set;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

public class SubscribeWorkerHotelsSystemMessages extends Worker {

    public SubscribeWorkerHotelsSystemMessages(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @Override
    public final ListenableWorker.Result doWork() {

        synchronized (FirebaseService.class) {
            Map<String, String> partners = AppPreferences.instance.getStringMap("partnersData");
            // With no partners there is nothing to do, so the worker succeeds without a request.
            if (partners.isEmpty()) return new ListenableWorker.Result.Success();

            String lastFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");

            // The device id is read once and reused for every request.
            String deviceCode = NetworkUtils.getDeviceId();

            boolean errorSubscribe = false;
            boolean isSubscribed = false;
            Set<String> keySet = partners.keySet();

            Map<String, String> partnersSubscribedOnSystemMessages = AppPreferences.instance.getStringMap("partnersSubscribedOnSystemMessages");

            for (String ownerId : keySet) {
                if (!partnersSubscribedOnSystemMessages.containsKey(ownerId)) {

                    FirebaseRequest firebaseRequest = new FirebaseRequest();
                    firebaseRequest.setDeviceToken(lastFirebaseToken);
                    firebaseRequest.setDeviceCode(deviceCode);
                    firebaseRequest.setDeviceOS("Android");
                    // Every partner gets the current app language, unlike the batch worker's
                    // per-partner language.
                    firebaseRequest.setLanguage(AppPreferences.instance.getCurrentLanguage());
                    // System messages use an "sm_" prefixed owner id
                    firebaseRequest.setOwnerId("sm_" + ownerId);

                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                    ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://notifications.example/rest/notifications/subscribe", firebaseRequest, Object.class);

                    if (responseHolder != null && responseHolder.getResponse() != null && responseHolder.getResponseCode() == null) {
                        partnersSubscribedOnSystemMessages.put(ownerId, "subscribed");
                        isSubscribed = true;
                    } else
                        errorSubscribe = true;
                }

            }

            // The map is written back only when at least one subscription succeeded.
            if (isSubscribed)
                AppPreferences.instance.setMap(partnersSubscribedOnSystemMessages, "partnersSubscribedOnSystemMessages");
            if (errorSubscribe) {
                return new ListenableWorker.Result.Failure();
            }
            return new ListenableWorker.Result.Success();
        }
    }
}
