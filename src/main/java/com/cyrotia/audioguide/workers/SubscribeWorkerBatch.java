/*
 * Subscribes each pending owner ("must be pushed") that is neither enabled nor disabled. Each
 * owner's language comes from its "partnersData" entry. Owners that succeed are moved to the
 * enabled set at once, so a later run retries only those still pending. One failed owner makes the
 * whole run report Failure, but the successes already made are kept.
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
import com.cyrotia.mtg.model.misc.Language;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

public class SubscribeWorkerBatch extends Worker {

    public SubscribeWorkerBatch(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @Override
    public final ListenableWorker.Result doWork() {

        synchronized (FirebaseService.class) {

            // The loop iterates a copy, so removeMustBePushOwners calls inside it do not change
            // the set being walked.
            Set<String> mustBePush = new HashSet<>(AppPreferences.instance.getMustBePushOwners());

            if (mustBePush.isEmpty()) return new ListenableWorker.Result.Success();

            String lastFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");

            // This is a snapshot of the owners enabled before this run.
            Set<String> enSet = new HashSet<>(AppPreferences.instance.getEnPushOwners());
            boolean errorSubscribe = false;


            Map<String, String> partners = AppPreferences.instance.getStringMap("partnersData");
            for (String ownerId : mustBePush) {
                if (!enSet.contains(ownerId)) {
                    // Disabled owners are skipped silently: they stay pending and do not cause a
                    // failure.
                    if (AppPreferences.instance.getDisPushOwners().contains(ownerId))
                        continue;
                    FirebaseRequest firebaseRequest = new FirebaseRequest();
                    firebaseRequest.setDeviceToken(lastFirebaseToken);
                    firebaseRequest.setDeviceCode(NetworkUtils.getDeviceId());
                    String os = "Android";
                    firebaseRequest.setDeviceOS(os);
                    firebaseRequest.setOwnerId(ownerId);

                    // Partner entries hold the language after the "@@" separator
                    String language = Language.en.toString();
                    try {
                        String s = partners.get(ownerId);
                        if (s != null)
                            language = s.split("@@")[1];
                    } catch (Exception e) {
                    }
                    firebaseRequest.setLanguage(language);


                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                    ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://notifications.example/rest/notifications/subscribe", firebaseRequest, ResponseData.class);

                    if (responseHolder != null && responseHolder.getResponse() != null && responseHolder.getResponseCode() == null) {
                        AppPreferences.instance.removeMustBePushOwners(ownerId);
                        AppPreferences.instance.addEnPushOwners(ownerId);
                    } else {
                        errorSubscribe = true;
                    }
                }

            }

            // A single failed owner fails the run even when others succeeded.
            if (errorSubscribe) {
                return new ListenableWorker.Result.Failure();
            }
            return new ListenableWorker.Result.Success();
        }
    }
}
