/*
 * Exercises the SQLite stores behind push history, the chat database and contact sightings.
 * PushHistoryDB is reached through its singleton, filled through its insert methods and read back.
 * The chat test instead writes a version-1 chat database file by hand and lets ChatDBHelper open
 * it, so the helper's upgrade runs on that file before the test reads the converted columns.
 */
package com.cyrotia.audioguide.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrotia.audioguide.data.hotels.NotificationHistoryData;
import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.audioguide.data.sqllite.ChatDBHelper;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.model.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import app.hotels.filter.NotificationItem;

@RunWith(RobolectricTestRunner.class)
public class PushHistoryDBTest {

    /**
     * Builds a notification item with the given id, owner and update time, a title of t followed
     * by the id, and one image URL made from the id.
     */
    private static NotificationItem legacy(String id, String owner, long updated) {
        NotificationItem item = new NotificationItem();
        item.notification = new Notification();
        item.notification.setId(id);
        item.notification.setOwnerId(owner);
        item.notification.setTitle("t" + id);
        item.notification.setUpdated(updated);
        item.notification.setImageUrls(Arrays.asList("http://img/" + id));
        return item;
    }

    @Test
    public void legacyListStoresPushesAndGroupsThemByMonth() {
        PushHistoryDB db = PushHistoryDB.getInstance();
        // GregorianCalendar months are zero-based, so 4 and 5 are May and June, and the three
        // times fall in two months.
        long may2 = new GregorianCalendar(2026, 4, 2, 10, 0).getTimeInMillis();
        long may9 = new GregorianCalendar(2026, 4, 9, 10, 0).getTimeInMillis();
        long june1 = new GregorianCalendar(2026, 5, 1, 10, 0).getTimeInMillis();
        db.insertNotificationAndImageUrls(legacy("a", "h1", may2));
        db.insertNotificationAndImageUrls(legacy("b", "h2", may9));
        db.insertNotificationAndImageUrls(legacy("c", "h1", june1));
        // The same push stored twice must still appear only once in the list.
        db.insertNotificationAndImageUrls(legacy("c", "h1", june1));

        // Grouping by month lists the newest month first, with a header row before each month's
        // pushes and the newest push first within each month.
        List<NotificationHistoryData> rows = db.getAllNotifications("month");
        // a header for June, c, a header for May, b, a
        assertEquals(5, rows.size());
        // View type 2 marks a header row, and its month value is midnight on the first day of that
        // month in the default time zone.
        assertEquals(2, rows.get(0).getGuiViewType());
        assertEquals(new GregorianCalendar(2026, 5, 1).getTimeInMillis(), rows.get(0).getMonth());
        assertEquals("c", rows.get(1).getId());
        assertEquals(2, rows.get(2).getGuiViewType());
        assertEquals("a", rows.get(4).getId());
        // Grouping by owner also gives five rows for the three distinct pushes.
        assertEquals(5, db.getAllNotifications("ownerId").size());
        // The newest update time among the stored pushes.
        assertEquals(june1, db.getMaxTimestamp());
        // Image URLs are stored with their push and read back by the push's id.
        assertEquals(Arrays.asList("http://img/b"), db.getNotificationHistoryData("b").getImageUrls());
    }

    @Test
    public void chatDbUpgradeTurnsTheGeneralFlagIntoTheRoomType() {
        // Creates the chat database file with the old schema, in which a chatroom's kind is the
        // general column holding 'true', 'false' or NULL.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ChatDBHelper.DATABASE_FULL_NAME, null);
        old.execSQL("CREATE TABLE chat_hotels (id VARCHAR primary key, name VARCHAR, allowed VARCHAR, last_message Long)");
        old.execSQL("CREATE TABLE user (id VARCHAR primary key, nickname VARCHAR, customnickname VARCHAR, datecreated Long, me VARCHAR, public_key VARCHAR, sent VARCHAR)");
        old.execSQL("CREATE TABLE chatroom (id VARCHAR primary key, name VARCHAR, customname VARCHAR, general VARCHAR, datecreated Long, owner_id VARCHAR, hotel_id VARCHAR, sent VARCHAR, public_key VARCHAR)");
        old.execSQL("CREATE TABLE chatroom_user (chatroom_id VARCHAR, user_id VARCHAR, datetime Long, hotel_id VARCHAR, sent VARCHAR, private_chatroom_key VARCHAR)");
        old.execSQL("CREATE TABLE message (id VARCHAR primary key, datecreated Long, datereceived Long, datereceivedlocal Long, content VARCHAR, type VARCHAR, duration VARCHAR, chatroom_id VARCHAR, sender_id VARCHAR, hotel_id VARCHAR, sent VARCHAR, sent_media VARCHAR, read VARCHAR, decrypted VARCHAR)");
        old.execSQL("INSERT INTO chatroom (id, general) VALUES ('g', 'true'), ('p', 'false'), ('n', NULL)");
        // Marking the file as version 1 is what leads ChatDBHelper to upgrade it when it is opened
        // below.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new ChatDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT id, type, status FROM chatroom ORDER BY id", null);
        StringBuilder types = new StringBuilder();
        while (c.moveToNext()) types.append(c.getString(0)).append(c.getLong(1)).append(c.getLong(2));
        c.close();
        // Rows come back as id, type and status in id order: 'true' became type 1, NULL became
        // type 0, 'false' became type 2, and every status is 0.
        assertEquals("g10n00p20", types.toString());
        // This insert succeeds only if the upgrade also added call_allowed to chat_hotels.
        db.execSQL("INSERT INTO chat_hotels (id, call_allowed) VALUES ('h', 'true')");
        db.close();
    }

    @Test
    public void contactSightingsKeepFirstTimeCountAndAverage() throws Exception {
        PushHistoryDB db = PushHistoryDB.getInstance();
        SelfProtectionData contact = new SelfProtectionData();
        contact.setId("c1");
        contact.setParam5("contact");
        // Three sightings of the same contact id, with values -70, -60 and -90 in param6; param1
        // is set each time, but the stored param1 ends up as the database's own 19-character
        // value.
        for (String value : new String[]{"-70", "-60", "-90"}) {
            contact.setParam1("ignored");
            contact.setParam6(value);
            db.insertOrUpdateSelfProtectionItem(contact);
        }
        // The stored item counts sightings in param4 and keeps a running average in param6, cut to
        // a whole number.
        SelfProtectionData stored = db.getAllSelfProtectionItems("contact").get(0);
        assertEquals("3", stored.getParam4());
        // (-70 + -60) / 2 = -65, then (-65 * 2 + -90) / 3 = -73.3
        assertEquals("-73", stored.getParam6());
        assertEquals(19, stored.getParam1().length());
    }
}
