/*
 * Background polling loop for the hotel services screen that keeps the service list in step with
 * partner context values. Each pass sleeps five seconds and stops if the activity was stopped or
 * this thread is no longer the newest refresh thread. While the activity's isRefreshing flag is
 * set, it takes values from the server (forceLoad false) or, after a push update set
 * FirebaseService.contextValuesUpdated, from the stored copy (forceLoad true). New values are
 * saved in the partnersInAlterMode preference map under FirebaseService.contextValuesLock, parsed
 * into a key-to-boolean map and passed to buildServiceItems, followed by UI task 9. The handler
 * thread is quit when the loop ends.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.HandlerThread;

import app.tasks.TaskRunnable;
import app.tasks.UiActionTask;
import app.prefs.AppPreferences;
import utils.NetworkUtils;
import logging.Logger;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class HotelInfoServicesRefreshRunnable implements Runnable {

    /**
     * The loop reads and writes this screen's wasStopped, isRefreshing and lastContextValues
     * fields from this background thread.
     */
    public final HotelInfoServicesActivity activity;
    /**
     * The thread this runnable runs on. Its name is matched against the latest refresh thread
     * name, and it is quit on exit.
     */
    public final HandlerThread thread;
    /**
     * Picks the source: false polls the server each pass, while true only rereads stored values
     * after a push update.
     */
    public final boolean forceLoad;

    public HotelInfoServicesRefreshRunnable(HotelInfoServicesActivity activity, HandlerThread thread, boolean forceLoad) {
        this.activity = activity;
        this.thread = thread;
        this.forceLoad = forceLoad;
    }

    @Override
    public final void run() {
        try {
            while (true) {
                if (activity.wasStopped) {
                    break;
                }
                // Stop polling once a newer refresh thread has been started
                if (!thread.getName().contains(AppData.getInstance().getLastThreadName_1())) {
                    break;
                }

                try {
                    // The sleep comes before the flag check, so a refresh requested just now still
                    // waits up to five seconds. An interrupt only cuts the wait short.
                    Thread.sleep(5 * 1000);
                }
                catch (InterruptedException e) {
                }

                if (activity.isRefreshing) {
                    try {

                        if( !forceLoad) {

                            // When offline it posts task 8 (finish loading) and tries again after
                            // the next sleep, and isRefreshing stays set.
                            if (!NetworkUtils.isNetworkAvailable()) {
                                activity.activity.runOnUiThread(new UiActionTask(activity, 8));
                                continue;
                            }

                            try {
                                // Puts the stored hotel token on the shared helper before each
                                // request.
                                HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                                ResponseData rd = HttpRequestHelper.sendGetRequestInOwnThread("https://tours-api.example/rest/partner/contextvalues/" + AppPreferences.instance.getHotelId());
                                boolean changed = false;

                                if (rd != null) {

                                    if (rd.getCode() == 200) {

                                        Map<String, Object> rs = rd.getBody();

                                        if (rs != null && !rs.isEmpty()) {
                                            // Copying into a TreeMap sorts the keys, so equal
                                            // values always build the same string and the change
                                            // check is not misled by map order. For example,
                                            // {b=true, a=false} becomes "a:false@@b:true".
                                            Map<String, Object> map = new TreeMap<>(rs);
                                            // The map is read, edited and saved while holding the
                                            // shared lock, so other code holding the same lock
                                            // cannot interleave a write.
                                            synchronized (FirebaseService.contextValuesLock) {
                                                Map<String, String> map1 = AppPreferences.instance.getStringMap("partnersInAlterMode");
                                                StringBuilder sb = new StringBuilder();
                                                for (Map.Entry<String, Object> entry : map.entrySet()) {
                                                    // Entries with a null key or value are left out of
                                                    // the string entirely.
                                                    if (entry.getKey() != null && entry.getValue() != null) {
                                                        String value = entry.getValue().toString();
                                                        if (!sb.toString().isEmpty()) {
                                                            sb.append("@@");
                                                        }
                                                        sb.append(entry.getKey());
                                                        sb.append(":");
                                                        sb.append(value);
                                                    }
                                                }
                                                String value = sb.toString();
                                                // A null previous value counts as empty, so the
                                                // first response with at least one usable entry is
                                                // always treated as a change.
                                                if( activity.lastContextValues==null) {
                                                    activity.lastContextValues = "";
                                                }
                                                if (!value.equals(activity.lastContextValues)) {
                                                    // Only this hotel's entry, keyed hotelId + "_cv", is
                                                    // replaced; other entries in the map are kept.
                                                    String key = AppPreferences.instance.getHotelId() + "_cv";
                                                    map1.put(key, value);
                                                    AppPreferences.instance.setMap(map1, "partnersInAlterMode");
                                                    activity.lastContextValues = value;
                                                    changed = true;
                                                }
                                            }
                                        }
                                    }
                                }

                                // A failed, empty or unchanged response leaves isRefreshing set,
                                // so polling goes on.
                                if( !changed) {
                                    continue;
                                }

                                // Stored context values have the form key:value@@key:value
                                Map<String, Boolean> hashMap = new HashMap<>();
                                synchronized (FirebaseService.contextValuesLock) {
                                    Map<String, String> map1 = AppPreferences.instance.getStringMap("partnersInAlterMode");
                                    String key = AppPreferences.instance.getHotelId() + "_cv";
                                    String value = map1.get(key);
                                    if (value != null && !value.isEmpty()) {
                                        try {
                                            String[] ss = value.split("@@");
                                            for (String s : ss) {
                                                if (!s.isEmpty()) {
                                                    // For example, "wifi:true@@spa:no" gives {wifi=true,
                                                    // spa=false}. Any value other than "true" is false,
                                                    // and a piece without exactly one colon, such as "x"
                                                    // or "a:b:c", is dropped.
                                                    String str[] = s.split(":");
                                                    if (str.length == 2) {
                                                        boolean flag = str[1].equals("true");
                                                        hashMap.put(str[0], flag);
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception e) {
                                            Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
                                        }
                                    }
                                }
                                // It is cleared before applying, so the loop only sleeps until
                                // something sets isRefreshing again.
                                activity.isRefreshing = false;
                                // buildServiceItems runs here on the background thread; only
                                // follow-up task 9 is posted to the UI thread.
                                activity.buildServiceItems(hashMap);
                                activity.activity.runOnUiThread(new TaskRunnable(activity, 9));
                                continue;

                            }
                            catch (Exception ex) {
                                Logger.error("HotelInfoServicesActivity", "Exception!!!", ex);
                                // A request or parse error is logged and isRefreshing stays set,
                                // so the next pass retries.
                                continue;
                            }
                        }
                        else
                        if( FirebaseService.contextValuesUpdated) {

                            // Reached only with forceLoad after a push update. The server is not
                            // asked, and the stored string is parsed as above. If no update has
                            // come and the device is offline, task 9 is still posted with
                            // isRefreshing left set.
                            HashMap<String, Boolean> map = new HashMap<>();
                            synchronized (FirebaseService.contextValuesLock) {
                                Map<String, String> map1 = AppPreferences.instance.getStringMap("partnersInAlterMode");
                                String key = AppPreferences.instance.getHotelId() + "_cv";
                                String value = map1.get(key);
                                if (value != null && !value.isEmpty()) {
                                    try {
                                        String[] ss = value.split("@@");
                                        for (String s : ss) {
                                            if (!s.isEmpty()) {
                                                String str[] = s.split(":");
                                                if (str.length == 2) {
                                                    boolean flag = str[1].equals("true");
                                                    map.put(str[0], flag);
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                        Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
                                    }
                                }
                            }
                            // Unlike the server path, this clears the flag even if no stored
                            // string was found, so an empty map may be applied.
                            activity.isRefreshing = false;
                            activity.buildServiceItems(map);
                            activity.activity.runOnUiThread(new TaskRunnable(activity, 9));
                        }
                        else
                        if(!NetworkUtils.isNetworkAvailable())
                            activity.activity.runOnUiThread(new TaskRunnable(activity, 9));
                    }
                    catch (Exception ex) {
                        Logger.error("HotelInfoServicesActivity", "Exception!!!", ex);
                    }
                    finally {
                        // This runs on every pass that sees isRefreshing, including passes left
                        // by continue, so each forceLoad apply needs a fresh update flag.
                        FirebaseService.contextValuesUpdated = false;
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.error("HotelInfoServicesActivity", "Exception!!!", ex);
        }
        finally {
            // Quitting in finally ends the handler thread however the loop stops, including after
            // an unexpected exception.
            thread.quit();
        }
    }
}
