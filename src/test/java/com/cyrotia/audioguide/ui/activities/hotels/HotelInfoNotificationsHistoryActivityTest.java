/*
 * Robolectric tests of HotelInfoNotificationsHistoryActivity over pushes stored in PushHistoryDB.
 * Before and after each test, all rows of the notification table are deleted through the store's
 * private database handle. The test then inserts pushes from one owner and builds the screen. It
 * checks that the list groups them under a collapsed sender row, and that a click on that row
 * shows them.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.model.Notification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.hotels.filter.NotificationItem;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoNotificationsHistoryActivityTest {

    /** The store keeps one database file for the whole run: this test starts without others' pushes, and its own leave with it. */
    @Before
    @After
    public void removePushes() throws Exception {
        // The handle is private, so it is reached by reflection on the singleton instance; the
        // DELETE empties the notification table without dropping it.
        java.lang.reflect.Field db = PushHistoryDB.class.getDeclaredField("_db");
        db.setAccessible(true);
        ((android.database.sqlite.SQLiteDatabase) db.get(PushHistoryDB.getInstance())).execSQL("DELETE FROM notification");
    }

    /** The stored pushes under their sender's row, which opens and closes them. */
    @Test
    public void groupsPushesBySenderAndOpensAGroup() {
        // Two pushes with the same owner id and the same update time are inserted, so they fall
        // into one group.
        for (String id : new String[]{"p1", "p2"}) {
            NotificationItem item = new NotificationItem();
            item.notification = new Notification();
            item.notification.setId(id);
            item.notification.setOwnerId("h1");
            item.notification.setOwnerInfo("Hotel One");
            item.notification.setTitle("Breakfast " + id);
            item.notification.setUpdated(1780000000000L);
            PushHistoryDB.getInstance().insertNotificationAndImageUrls(item);
        }
        HotelInfoNotificationsHistoryActivity activity = Robolectric.buildActivity(HotelInfoNotificationsHistoryActivity.class).setup().get();

        // Two pushes from one owner give three rows: one group header plus one row per push.
        assertEquals(3, activity.notificationsList.getAdapter().getItemCount());
        View group = activity.notificationsList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Hotel One", ((TextView) group.findViewById(R.id.groupTitle)).getText().toString());
        View push = activity.notificationsList.findViewHolderForAdapterPosition(1).itemView;
        // Groups start collapsed, so a push row's cell is GONE.
        assertEquals(View.GONE, push.findViewById(R.id.cell).getVisibility());

        // The click on the header cell expands the group; measure and layout make the RecyclerView
        // rebind, so the holder at position 1 is fetched again afterwards.
        group.findViewById(R.id.cell).performClick();
        activity.notificationsList.measure(0, 0);
        activity.notificationsList.layout(0, 0, 480, 800);
        push = activity.notificationsList.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, push.findViewById(R.id.cell).getVisibility());
        // The first push row is expected to show p1's title.
        assertEquals("Breakfast p1", ((TextView) push.findViewById(R.id.notificationTitle)).getText().toString());
    }
}
