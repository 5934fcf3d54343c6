/*
 * Registers the device for push messages with the notifications server. It uses the stored
 * Firebase token or, if none is stored, fetches one and stores it. Progress is kept in the
 * preference "phone_is_registered_for_messages": 2 means registered and 1 means the last attempt
 * failed. doWork takes its result from that stored value, so anything other than 2 asks
 * WorkManager to retry.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

import java.util.concurrent.ExecutionException;

public class RegisterDeviceWorker extends Worker {

    public RegisterDeviceWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @Override
    public final ListenableWorker.Result doWork() {


        String currentFirebaseToken = AppPreferences.instance.getPreference("current_firebase_token");

        if (currentFirebaseToken != null && !currentFirebaseToken.isEmpty()) {
            registerDevice(currentFirebaseToken);
            return registrationResult();
        } else {
            // No stored token yet: fetch one from Firebase first
            Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
            try {
                Tasks.await(task);
            } catch (ExecutionException e) {
                // The failure is read from the task below.
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the unfinished task then fails the isSuccessful
                // check and the work is retried.
                Thread.currentThread().interrupt();
            }
            if (!task.isSuccessful()) {
                task.getException();
                return ListenableWorker.Result.retry();
            }

            // A null result leaves the token empty, and that empty string is stored and sent.
            String deviceToken = "";

            if (task.getResult() != null) {
                deviceToken = task.getResult().getToken();
                task.getResult().getId();
            }

            // The old token is saved as previous before current is overwritten, so the request can
            // send both.
            AppPreferences.instance.setPreference("previous_firebase_token", AppPreferences.instance.getPreference("current_firebase_token"));
            AppPreferences.instance.setPreference("current_firebase_token", deviceToken);

            registerDevice(deviceToken);
        }

        return registrationResult();

    }


    private ListenableWorker.Result registrationResult() {
        int state = AppPreferences.instance.preferences.getInt("phone_is_registered_for_messages", 0);
        return state == 2 ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
    }

    // Registration state: 2 = registered, 1 = last attempt failed
    public final void registerDevice(String deviceToken) {


        int isPhoneRegistered = AppPreferences.instance.preferences.getInt("phone_is_registered_for_messages", 0);

        if (isPhoneRegistered == 2) return;

        FirebaseRequest firebaseRequest = new FirebaseRequest();
        firebaseRequest.setPreviousDeviceToken(AppPreferences.instance.getPreference("previous_firebase_token"));
        firebaseRequest.setDeviceToken(deviceToken);
        firebaseRequest.setDeviceCode(NetworkUtils.getDeviceId());
        String os = "Android";
        firebaseRequest.setDeviceOS(os);

        firebaseRequest.setOwnerId(AppPreferences.instance.getHotelId());
        firebaseRequest.setLanguage(AppPreferences.instance.getCurrentLanguage());


        // The auth token is set on the shared helper before each send.
        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
        ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://notifications.example/rest/notifications/registerdevice", firebaseRequest, ResponseData.class);

        // Success requires a holder, a response body and no response code.
        if (responseHolder != null && responseHolder.getResponse() != null && responseHolder.getResponseCode() == null) {

            // commit() writes synchronously, so registrationResult reads the new state right
            // after.
            AppPreferences.instance.preferences.edit().putInt("phone_is_registered_for_messages", 2).commit();
            ListenableWorker.Result.success();
        } else {
            AppPreferences.instance.preferences.edit().putInt("phone_is_registered_for_messages", 1).commit();
            ListenableWorker.Result.failure();
        }

    }
}
