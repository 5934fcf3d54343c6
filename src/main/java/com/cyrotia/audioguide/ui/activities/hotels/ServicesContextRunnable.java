/*
 * One-time load of the hotel services list, run on a handler thread. When a hotel id is set and
 * the current node has child conditions, it reads the stored context values from the
 * partnersInAlterMode preference map. With refresh set, it also fetches fresh values from the
 * server, saves them and uses them instead. It then waits briefly for the views, builds the
 * service items, posts task 9 and posts a completion task to the UI thread. Each exit clears
 * FirebaseService.contextValuesUpdated and quits the thread.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.HandlerThread;

import app.tasks.ActionRunnable;
import app.tasks.ActivityActionTask;
import app.tasks.FilterTagsTask;
import app.tasks.DispatchTask;
import app.prefs.AppPreferences;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import logging.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class ServicesContextRunnable implements Runnable {

    public final HotelInfoServicesActivity activity;
    /**
     * When true, fresh context values are requested from the server; when false, only stored
     * values are used.
     */
    public final boolean refresh;
    public final HandlerThread thread;

    public ServicesContextRunnable(HotelInfoServicesActivity activity, boolean refresh, HandlerThread thread) {
        this.activity = activity;
        this.refresh = refresh;
        this.thread = thread;
    }

    @Override
    public final void run() {
        // The completion task depends on the outcome: ActivityActionTask 7 on success or
        // FilterTagsTask 7 after an exception. It is posted only after the thread has been quit.
        Runnable runnable;
        try {
            try {

                Map<String, Boolean> contextValues = new HashMap<>();
                // Without a hotel id or child conditions, the map stays empty and
                // buildServiceItems gets no conditions.
                if( AppPreferences.instance.getHotelId()!=null && activity.currentNode.isHasChildConditions()) {
                    // Stored context values have the form key:value@@key:value
                    synchronized (FirebaseService.contextValuesLock) {
                        Map<String, String> map = AppPreferences.instance.getStringMap("partnersInAlterMode");
                        String key = AppPreferences.instance.getHotelId() + "_cv";
                        String value = map.get(key);
                        if (value != null && !value.isEmpty()) {
                            try {
                                String[] ss = value.split("@@");
                                for (String s : ss) {
                                    if (!s.isEmpty()) {
                                        // For example, "wifi:true@@spa:no" yields {wifi=true,
                                        // spa=false}. A piece like "a:b:c" splits into three parts
                                        // and is dropped.
                                        String str[] = s.split(":");
                                        if (str.length == 2) {
                                            boolean flag = str[1].equals("true");
                                            contextValues.put(str[0], flag);
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
                            }
                        }
                    }
                }

                if( AppPreferences.instance.getHotelId()!=null && activity.currentNode.isHasChildConditions() && refresh) {

                    try {
                        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                        ResponseData rd = HttpRequestHelper.sendGetRequestInOwnThread("https://tours-api.example/rest/partner/contextvalues/" + AppPreferences.instance.getHotelId());

                        if (rd != null) {
                            if (rd.getCode() == 200) {
                                Map<String, Object> rs = rd.getBody();
                                if (rs != null && !rs.isEmpty()) {
                                    // Sorted keys give a stable string: {spa=true, bar=false} is
                                    // saved as "bar:false@@spa:true".
                                    Map<String, Object> map = new TreeMap<>(rs);
                                    StringBuilder sb = new StringBuilder();
                                    Map<String, Boolean> hashMap = new HashMap<>();
                                    String value = null;
                                    try {
                                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                                            // Keys that are null or empty are skipped.
                                            if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                                                boolean flag = false;
                                                if (entry.getValue() != null) {
                                                    String entryValue = entry.getValue().toString();
                                                    flag = entryValue.equals("true");
                                                    if (!sb.toString().isEmpty()) {
                                                        sb.append("@@");
                                                    }
                                                    sb.append(entry.getKey());
                                                    sb.append(":");
                                                    sb.append(entryValue);
                                                }

                                                // A key with a null value still enters the map as
                                                // false but is left out of the saved string. The
                                                // stored copy can therefore hold fewer keys than the
                                                // map used now.
                                                hashMap.put(entry.getKey(), flag);
                                            }
                                        }

                                        // An empty result leaves value null, so nothing is saved
                                        // and the stored values read earlier stay in use.
                                        if (!hashMap.isEmpty()) {
                                            value = sb.toString();
                                            // Setting lastContextValues lets the polling loop in
                                            // HotelInfoServicesRefreshRunnable treat these same
                                            // values as unchanged.
                                            activity.lastContextValues = value;
                                        }
                                    }
                                    catch (Exception e) {
                                        Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
                                    }

                                    if (value != null) {
                                        try {
                                            synchronized (FirebaseService.contextValuesLock) {
                                                Map<String, String> map1 = AppPreferences.instance.getStringMap("partnersInAlterMode");
                                                String key = AppPreferences.instance.getHotelId() + "_cv";
                                                map1.put(key, value);
                                                AppPreferences.instance.setMap(map1, "partnersInAlterMode");
                                            }
                                        }
                                        catch (Exception e) {
                                            Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
                                        }

                                        // The fresh map replaces the stored one even if saving it
                                        // failed.
                                        contextValues = hashMap;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        Logger.error("HotelInfoServicesActivity", "Exception!!!", ex);
                    }
                }

                // Give the views up to eight short waits to become ready
                int count = 0;
                // Waits at most 8 × 500 ms = 4 seconds; after that the items are built whether or
                // not the views are ready.
                while( !activity.viewsReady && count < 8) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {}
                    count++;
                }

                activity.buildServiceItems(contextValues);
                activity.activity.runOnUiThread(new ActionRunnable(activity, 9));
                runnable = new ActivityActionTask(activity, 7);
            }
            catch (Exception ex) {
                // After an exception, isRefreshing is set, which the polling loop in
                // HotelInfoServicesRefreshRunnable uses to keep trying.
                activity.isRefreshing = true;
                Logger.error("HotelInfoServicesActivity", "Exception!!!", ex);
                runnable = new FilterTagsTask(activity, 7);
            }
        }
        catch (Throwable t) {
            // For a Throwable not caught inside (not an Exception), this clears the flag, quits
            // the thread and posts task 8 before rethrowing.
            FirebaseService.contextValuesUpdated = false;
            thread.quit();
            activity.activity.runOnUiThread(new DispatchTask(activity, 8));
            throw t;
        }
        // On the normal path, the same flag clearing and thread quit happen before the chosen
        // completion task is posted.
        FirebaseService.contextValuesUpdated = false;
        thread.quit();
        activity.activity.runOnUiThread(runnable);
    }
}
