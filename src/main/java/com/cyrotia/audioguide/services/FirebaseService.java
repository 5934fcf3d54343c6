/*
 * Takes push messages delivered as Intent extras, and holds the static push state and WorkManager
 * helpers the rest of the app calls. onStartCommand hands each Intent's extras to
 * onMessageReceived and then stops itself. Chat and context-value pushes only touch static
 * counters and flags. Notification pushes are parsed, stored under lock in PushHistoryDB and the
 * pending set, and followed by a NotificationsUpdateWorker run. Workers are enqueued as unique,
 * network-constrained one-time work, so a second request for a worker still waiting is dropped.
 * requestNotifications closes the 1 to 3 or 0 notification state cycle and can post each pending
 * push to the status bar.
 */
package com.cyrotia.audioguide.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.workers.NotificationsUpdateWorker;
import com.cyrotia.audioguide.workers.RegisterDeviceWorker;
import com.cyrotia.audioguide.workers.SubscribeWorkerCheckContextValues;
import com.cyrotia.audioguide.workers.SubscribeWorker;
import com.cyrotia.audioguide.workers.SubscribeWorkerBatch;
import com.cyrotia.audioguide.workers.SubscribeWorkerHotelsSystemMessages;
import com.cyrotia.audioguide.workers.UnsubscribeWorker;
import com.cyrotia.model.Notification;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.hotels.filter.HistoryNotificationItem;
import app.prefs.AppPreferences;
import app.tasks.TaskRunnable;
import logging.Logger;

/**
 * Receives the app's pushes, keeps the push state that the screens share and starts the push
 * workers. Stand-in for Firebase Cloud Messaging, whose library is served but gets its pushes from
 * Google's servers, which this machine can't reach: this is a plain Service, a push arrives as an
 * Intent whose extras are the push's data map, and the device token comes from FirebaseInstanceId
 * (a stand-in too). A push with "type" "chat" wakes the chat polling, "contextvalues" marks the partner's context values as changed, and any other push carries in "notification"
 * the JSON of a partner's Notification, which is stored in the push history and shown.
 */
public class FirebaseService extends Service {

    private static final String TAG = "FirebaseService";
    /**
     * Channel used by showNotification; on API 26 and later it is created with the app's name
     * before every post.
     */
    private static final String CHANNEL_ID = "push";

    /** Guards the pending notifications, the push history and the registered users. */
    public static final Object lock = new Object();
    public static final Object contextValuesLock = new Object();
    public static volatile boolean contextValuesLoaded;
    /**
     * Only raised by a contextvalues push; volatile, so a reader on another thread sees the change
     * without taking a lock.
     */
    public static volatile boolean contextValuesUpdated;
    /** 1 while the partner's context values load (checkContextValues), 3 once it ended. */
    public static final AtomicInteger contextValuesState = new AtomicInteger();
    public static final AtomicInteger counter = new AtomicInteger();
    /** 1 while the notifications request runs, 3 when pushes wait to be shown, else 0. */
    public static final AtomicInteger notificationState = new AtomicInteger();
    public static final AtomicInteger alterModeState = new AtomicInteger();
    /** The enter screen waits while this is 1: the context values load, under its second name. */
    public static final AtomicInteger loadingState = contextValuesState;
    public static final AtomicInteger pendingSync = new AtomicInteger();
    /** Chat pushes since the chat screens last reset it. */
    public static final AtomicInteger messageCounter = new AtomicInteger();
    /** Time of the last chat push; the chat polls at once after it. */
    public static volatile long lastPushTime;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; null means no client can bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without extras carries no push, so it is only stopped.
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(intent.getExtras());
        }
        // stopSelf(startId) stops the service only if no later start has arrived, so a push
        // delivered while this one is handled keeps it running until its own call.
        stopSelf(startId);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Dispatches on the "type" extra in a fixed order. Chat and contextvalues return early, so
     * only pushes of any other type, or none, reach the notification branch.
     */
    public void onMessageReceived(Bundle data) {
        String type = data.getString("type");
        if ("chat".equals(type)) {
            // Both fields are volatile or atomic, so the chat screens can read them from other
            // threads without the lock.
            lastPushTime = System.currentTimeMillis();
            messageCounter.incrementAndGet();
            return;
        }
        if ("contextvalues".equals(type)) {
            contextValuesUpdated = true;
            return;
        }
        String json = data.getString("notification");
        // A push without notification JSON is dropped without a log entry.
        if (json == null) return;
        try {
            HistoryNotificationItem item = new HistoryNotificationItem();
            // Malformed JSON throws here and lands in the catch below, so nothing is stored and no
            // worker is enqueued.
            item.notification = new Gson().fromJson(json, Notification.class);
            item.inserted = System.currentTimeMillis();
            // The history row and the pending id are written together under lock.
            // requestNotifications takes the same lock, so it sees both or neither.
            synchronized (lock) {
                PushHistoryDB.getInstance().insertHotelNotification(item, json);
                AppPreferences.instance.addNotification(item.notification.getId());
            }
            // Uses the KEEP policy with the class name as the unique name. A burst of pushes while
            // one run still waits for the network yields a single NotificationsUpdateWorker run.
            enqueueWorker(NotificationsUpdateWorker.class);
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * The push service handed the device a new token: the start page sends it to the server once
     * the user is registered (sendFirebaseToken), and every push request carries it.
     */
    public static void onNewToken(String token) {
        // The old current token is saved before it is overwritten. Example: with current A and new
        // token B, previous becomes A and current becomes B; a repeat of B makes both B.
        AppPreferences.instance.setPreference("previous_firebase_token", AppPreferences.instance.getPreference("current_firebase_token"));
        AppPreferences.instance.setPreference("current_firebase_token", token);
    }

    /** Registers the device's token with the server, then subscribes the owners that wait for it. */
    public static void sendFirebaseToken() {
        // RegisterDeviceWorker runs first, and the two subscribe workers run side by side only
        // after it succeeds; if it fails, they fail with it. The whole chain shares the
        // RegisterDeviceWorker unique name with KEEP, so a call while a chain is still pending
        // adds nothing.
        WorkManager.getInstance(AGApplication.appContext)
                .beginUniqueWork(RegisterDeviceWorker.class.getName(), ExistingWorkPolicy.KEEP, request(RegisterDeviceWorker.class))
                .then(Arrays.asList(request(SubscribeWorkerBatch.class), request(SubscribeWorkerHotelsSystemMessages.class)))
                .enqueue();
    }

    /** Subscribes the device to the current hotel's pushes. */
    public static void subscribe() {
        enqueueWorker(SubscribeWorker.class);
    }

    /** Unsubscribes the device from the pending owner, else from the current hotel. */
    public static void unsubscribe() {
        enqueueWorker(UnsubscribeWorker.class);
    }

    /**
     * Ends the notifications request: state 3 when pushes wait to be shown, else 0. With notify
     * each waiting push is also shown in the status bar.
     */
    public static void requestNotifications(boolean notify) {
        // The pending set is read, and posted if asked, under lock, so a push stored meanwhile is
        // either fully counted or not at all.
        synchronized (lock) {
            Set<String> pending = AppPreferences.instance.getNotifications();
            if (notify) {
                // Each pending id is posted again on every call with notify. Because the post uses
                // the push id as its tag, it replaces the earlier notification of that push rather
                // than adding a second.
                for (String id : pending) showNotification(id);
            }
            // Only a running request (state 1) is closed. Example: state 1 with two pending ids
            // becomes 3, and with none it becomes 0; states 0 and 3 are left as they are.
            if (notificationState.get() == 1) notificationState.set(pending.isEmpty() ? 0 : 3);
        }
    }

    private static void showNotification(String id) {
        HistoryNotificationItem item = PushHistoryDB.getInstance().getHistoryHotelNotificationItem(id);
        // A pending id with no history row is skipped without posting anything.
        if (item == null) return;
        Context context = AGApplication.appContext;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does nothing, so doing it on every post keeps
            // the channel present on API 26 and later.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new android.app.Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new android.app.Notification.Builder(context);
        }
        // The notification screen shows the push named by push_id.
        Intent intent = new Intent().setClassName(context, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelNotificationViewActivity")
                .putExtra("push_id", id).putExtra("owner_id", item.notification.getOwnerId());
        // The push id's hash is the PendingIntent's request code. Extras alone don't make
        // PendingIntents differ, so distinct codes keep each push's own push_id extra.
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(item.notification.getTitle())
                .setContentText(item.notification.getDescription())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE));
        // The tag is the push id and the numeric id is its hash; cancelNotification needs the same
        // pair, for example cancelNotification(id.hashCode(), id).
        manager.notify(id, id.hashCode(), builder.build());
    }

    public static void cancelNotification(int id, String tag) {
        NotificationManager manager = (NotificationManager) AGApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(tag, id);
    }

    /** Runs the worker once when the network is up; a run of the same worker still waiting is kept. */
    public static void enqueueWorker(Class<? extends ListenableWorker> worker) {
        WorkManager.getInstance(AGApplication.appContext).enqueueUniqueWork(worker.getName(), ExistingWorkPolicy.KEEP, request(worker));
    }

    public static void cancelWorker(Class<? extends ListenableWorker> worker) {
        // Cancels by the same unique name that enqueueWorker uses; a run that already finished is
        // unaffected.
        WorkManager.getInstance(AGApplication.appContext).cancelUniqueWork(worker.getName());
    }

    private static OneTimeWorkRequest request(Class<? extends ListenableWorker> worker) {
        // Every request built here waits for any connected network; no delay or backoff is set, so
        // WorkManager's defaults apply.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        return new OneTimeWorkRequest.Builder(worker).setConstraints(constraints).build();
    }

    /**
     * Sends the changed push owner sets to the server: the owner waiting to be unsubscribed, then
     * the must-be owners not yet subscribed.
     */
    public static void updatePushOwners() {
        // These are two separate unique works, each with its own KEEP rule, so a waiting
        // unsubscribe does not hold back an enqueued batch subscribe.
        enqueueWorker(UnsubscribeWorker.class);
        enqueueWorker(SubscribeWorkerBatch.class);
    }

    /**
     * The partner is in an alter-mode state (partnersInAlterMode "state_0" or "state_2"): its
     * context values are loaded once the network is up, and move it on (TaskRunnable kind 1).
     */
    public static void startAlterModeService() {
        // State 1 is set before the worker is enqueued. The enter screen reads the same
        // AtomicInteger as loadingState, so it waits from this call on, even while the worker
        // waits for the network.
        contextValuesState.set(1);
        enqueueWorker(SubscribeWorkerCheckContextValues.class);
    }

    /** Loads the partner's context values on a thread of its own (TaskRunnable kind 1). */
    public static void checkContextValues() {
        contextValuesState.set(1);
        // A new HandlerThread is started on every call, so each load gets its own looper off the
        // main thread. The thread itself is handed to the TaskRunnable together with kind 1.
        HandlerThread thread = new HandlerThread("checkContextValues");
        thread.start();
        new Handler(thread.getLooper()).post(new TaskRunnable(thread, 1));
    }
}
