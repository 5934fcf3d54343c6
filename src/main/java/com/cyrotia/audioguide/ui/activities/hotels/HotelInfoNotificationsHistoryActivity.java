/*
 * Reads the push history from PushHistoryDB, grouped by the current mode, and shows it through
 * NotificationHistoryAdapter. The group button flips the mode between sender and month and reloads
 * the list. Taps arrive as a colon-joined key that onItemClick splits: a group header toggles its
 * rows in place, and any other row opens the viewer.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.hotels.NotificationHistoryData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import adapters.NotificationHistoryAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pushes received so far, grouped by sender or by month. A group's row opens or closes its
 * pushes; a push opens in the notification viewer.
 */
public class HotelInfoNotificationsHistoryActivity extends AGActionBarActivity implements OnChatItemClickListener {

    public RecyclerView notificationsList;
    public List<NotificationHistoryData> notifications;
    /**
     * ownerId groups by sender and month groups by month; these strings are passed straight to the
     * database query and the adapter.
     */
    public String groupMode = "ownerId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_notifications_history);
        updateToolbar(getString(R.string.push_notifications_header));
        notificationsList = findViewById(R.id.notificationsList);
        notificationsList.setLayoutManager(new LinearLayoutManager(this));
        TextView groupButton = findViewById(R.id.groupButton);
        groupButton.setOnClickListener(v -> {
            groupMode = groupMode.equals("ownerId") ? "month" : "ownerId";
            // The label names the other mode, the one the next tap will switch to.
            groupButton.setText(groupMode.equals("ownerId") ? R.string.group_by_month : R.string.group_by_sender);
            showNotifications();
        });
        showNotifications();
    }

    private void showNotifications() {
        notifications = PushHistoryDB.getInstance().getAllNotifications(groupMode);
        notificationsList.setAdapter(new NotificationHistoryAdapter(this, notifications, deviceSizeClass, groupMode));
    }

    /** The key is "viewType:ownerId:month:id" of the row tapped. */
    @Override
    public void onItemClick(View view, String key) {
        String[] parts = key.split(":");
        // viewType 2 is the group header. Example: in month mode the key 2:abc:5:0 selects group
        // 5, and every non-header row whose month is 5 flips between shown and hidden.
        if (parts[0].equals("2")) {
            String group = groupMode.equals("ownerId") ? parts[1] : parts[2];
            for (NotificationHistoryData data : notifications) {
                String dataGroup = groupMode.equals("ownerId") ? data.getOwnerId() : String.valueOf(data.getMonth());
                if (data.getGuiViewType() != 2 && dataGroup.equals(group)) data.setExpanded(!data.isExpanded());
            }
            // The list objects are changed in place, so the same adapter only needs a refresh.
            notificationsList.getAdapter().notifyDataSetChanged();
        } else {
            Map<String, Object> params = new HashMap<>();
            // owner_id and push_id come from the second and fourth parts of the key.
            params.put("owner_id", parts[1]);
            params.put("push_id", parts[3]);
            openActivity(".hotels.HotelInfoHotelNotificationViewActivity", params);
        }
    }
}
