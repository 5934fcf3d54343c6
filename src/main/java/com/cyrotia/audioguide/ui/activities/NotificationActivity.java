/*
 * Handles at most one pending push per launch and always closes itself, so the screen never stays
 * on display.
 */
package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;

import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.hotels.filter.HistoryNotificationItem;
import app.prefs.AppPreferences;

/** Opens the push that waits to be read in the notification viewer, and takes it off the pending list. */
public class NotificationActivity extends AGActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Set<String> pending = AppPreferences.instance.getNotifications();
        Iterator<String> ids = pending.iterator();
        if (ids.hasNext()) {
            // The id used is simply the first one the set's iterator yields.
            String pushId = ids.next();
            // The id is removed before the history lookup, so an id with no history entry is
            // dropped without opening anything.
            AppPreferences.instance.removeNotification(pushId);
            HistoryNotificationItem item = PushHistoryDB.getInstance().getHistoryHotelNotificationItem(pushId);
            if (item != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("owner_id", item.notification.getOwnerId());
                params.put("push_id", pushId);
                openActivity(".hotels.HotelInfoHotelNotificationViewActivity", params);
            }
        }
        finish();
    }
}
