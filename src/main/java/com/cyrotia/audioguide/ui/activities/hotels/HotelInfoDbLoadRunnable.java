/*
 * Fetches the timestamp of a named database, loads its lite copy and records that timestamp under
 * the database name in the stored latestLiteDbsTS map. It then posts the callback switch back to
 * the activity on the UI thread. Any exception along the way shows a network-unavailable toast and
 * posts a different view switch instead.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.Map;

import app.prefs.AppPreferences;
import app.tasks.ArgSwitchRunnable;
import app.tasks.ViewSwitchRunnable;

public final class HotelInfoDbLoadRunnable implements Runnable {
    public final HotelInfoStartPageActivity activity;

    public final String dbName;
    public final String callbackTag;


    public HotelInfoDbLoadRunnable(HotelInfoStartPageActivity activity, String dbName,
                             String callbackTag) {
        this.activity = activity;

        this.dbName = dbName;
        this.callbackTag = callbackTag;
    }


    @Override
    public void run() {
        HotelInfoStartPageActivity activity = this.activity;
        String dbName = this.dbName;
        String callbackTag = this.callbackTag;

        AppPreferences instance = AppPreferences.instance;

        try {
            // The timestamp fetched here is both passed to the load and stored afterwards, so the
            // saved value matches the data just loaded.
            String dbTimestamp = JsonRequestHelper.getJsonDbTimestamp(dbName, 10);
            JsonRequestHelper.loadDBFullLite(dbName, dbTimestamp);

            String previousVersionStamp = dbTimestamp;
            // Read, change, write of the whole map: only this database's entry is replaced, and
            // the map with all other entries goes back under the same key.
            Map<String, String> latestLiteDbsTimestamp = instance.getStringMap("latestLiteDbsTS");
            latestLiteDbsTimestamp.put(dbName, previousVersionStamp);
            instance.setMap(latestLiteDbsTimestamp, "latestLiteDbsTS");
            // Posted only after the timestamp has been saved, so a failure while saving falls into
            // the error path instead.
            activity.runOnUiThread(new ArgSwitchRunnable(activity, callbackTag, 4));
        } catch (Exception e) {
            AGActionBarActivity.showToast(activity.getString(R.string.network_unavailable));
            activity.runOnUiThread(new ViewSwitchRunnable(activity, 7));
        }
    }

}
