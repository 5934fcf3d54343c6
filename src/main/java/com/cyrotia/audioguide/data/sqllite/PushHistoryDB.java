/*
 * Keeps the app's local SQLite store in one shared singleton. It holds pushed notifications in a
 * legacy list, and hotel pushes with their image, attachment and thumbnail URLs. It also holds
 * self-protection rows (contacts, locations, reminders), daily partner statistics counters, intro
 * help texts and seen Bluetooth devices. Callers get it from getInstance, which opens a writable
 * database once; most public methods reopen the handle when it is null or closed, run the table's
 * CREATE TABLE IF NOT EXISTS, then query or write. Insert-or-update methods look a row up by
 * primary key, insert when absent and otherwise update it. Hotel push writes that span several
 * tables run in transactions keyed by the notification id.
 */
package com.cyrotia.audioguide.data.sqllite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.crowds.BTContactData;
import com.cyrotia.audioguide.data.hotels.HelpData;
import com.cyrotia.audioguide.data.hotels.NotificationHistoryData;
import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.model.Notification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import logging.Logger;

import app.hotels.filter.HistoryNotificationItem;
import app.hotels.filter.NotificationItem;

import app.prefs.AppPreferences;

public class PushHistoryDB {

    /**
     * Tag passed to every Logger.error call in this class.
     */
    private static final String TAG = "PushHistoryDB";

    /**
     * Shared handle used by every method. The constructor opens it, and most public methods reopen
     * it through dbHelper when it is null or closed, so the object behind it can change between
     * calls.
     */
    private SQLiteDatabase _db;
    private PushHistoryDBHelper dbHelper;

    /**
     * Created lazily by the synchronized getInstance and never reset here, so the database stays
     * open for the life of the process.
     */
    private static PushHistoryDB instance = null;

    // Table Names
    private static final String TABLE_NOTIFICATION = "notification";
    /**
     * The three URL tables each hold one URL per row, keyed by notificationId. A notification with
     * three images has three rows in imageurl, and readers take the URL from column 2 (id 0,
     * notificationId 1).
     */
    private static final String TABLE_IMAGE_URL = "imageurl";
    private static final String TABLE_ATTACH_URL = "attachurl";
    private static final String TABLE_ATTACH_THUMB_URL = "attachthumburl";
    /**
     * Shared by several kinds of rows, told apart by param5: 'contact', 'location' and 'reminder'.
     * The single 'event_notification' row has param5 NULL.
     */
    private static final String TABLE_SELF_PROTECTION = "selfprotection";
    /**
     * Holds one counter row per day and key. Every id starts with the yyyy-MM-dd date of the day,
     * or with 'map_' and then the date, so each new day opens new rows.
     */
    private static final String TABLE_CP_STATISTICS = "cp_statistics";
    private static final String TABLE_INTRO_HELP = "introhelp";
    private static final String TABLE_INTRO_HEALTH_HELP = "introhealthhelp";
    /**
     * Rows with data2 NULL record a seen device. Rows with data2 'sent' mark that device's data1
     * as already sent, which fetchAllNotSentToServerContacts relies on.
     */
    private static final String TABLE_CONTACTED_BT_DEVICES = "btdevices";
    /**
     * One row per hotel push. Title and description are not kept here but in pushaux under the
     * same id.
     */
    private static final String TABLE_HOTEL_NOTIFICATION = "hotel_notification";
    /**
     * One row per hotel push id, holding the view type (0, 1 or 2), the raw JSON, the title and
     * the description. Blank texts are left NULL.
     */
    private static final String TABLE_PUSH_AUX = "pushaux";

    // Common column names
    private static final String KEY_PK_ID = "id";
    /**
     * Not declared as a SQL foreign key, so deleting a parent row leaves its child rows in place;
     * deleteHotelNotificationIfExist removes them explicitly.
     */
    private static final String KEY_FK_NOTIFICATION_ID = "notificationId";

    // Column names
    private static final String COLUMN_OWNER_ID = "ownerId";
    private static final String COLUMN_OWNER_INFO = "ownerInfo";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_DESCRIPTION = "description";
    /**
     * Stored as text holding epoch milliseconds, because VARCHAR gives the column TEXT affinity.
     * Readers turn it back with Long.parseLong.
     */
    private static final String COLUMN_UPDATED = "updated";
    private static final String COLUMN_INSERTED = "inserted";
    /**
     * Epoch milliseconds at the start of the notification's month, computed in
     * insertNotificationAndImageUrls. It is the group key for month headers in
     * getAllNotifications.
     */
    private static final String COLUMN_MONTH = "month";
    /**
     * Written as String.valueOf of a Long, so an item with no read time holds the text 'null'.
     * Readers treat that text as unset.
     */
    private static final String COLUMN_DATE_READ = "dateRead";
    /**
     * Holds 'true', 'false' or 'null' as text. It is read back with Boolean.parseBoolean, which
     * turns anything other than 'true' (ignoring case) into false.
     */
    private static final String COLUMN_WAS_STATISTIC_SENT = "wasStatisticSent";
    private static final String COLUMN_URL = "url";
    /**
     * In pushaux this column is declared as Long. That type name contains none of SQLite's
     * affinity keywords, so the column gets NUMERIC affinity and getLong reads back what was
     * stored.
     */
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_JSON = "json";

    /**
     * Generic text columns whose meaning depends on the row kind. For 'contact' rows, param1 is
     * the first-seen time, param4 a sighting count and param6 a running average. For reminders,
     * param3 is the reminder time, param6 a category such as 'pills' and param7 an item id. In
     * cp_statistics, param1 is the date, param2 the target, param3 the type, param4 a count,
     * param5 seconds, param6 the hotel id, param7 the creation time in milliseconds and param8 a
     * URL.
     */
    private static final String COLUMN_PARAM_1 = "param1";
    private static final String COLUMN_PARAM_2 = "param2";
    private static final String COLUMN_PARAM_3 = "param3";
    private static final String COLUMN_PARAM_4 = "param4";
    private static final String COLUMN_PARAM_5 = "param5";
    private static final String COLUMN_PARAM_6 = "param6";
    private static final String COLUMN_PARAM_7 = "param7";
    private static final String COLUMN_PARAM_8 = "param8";

    /**
     * In btdevices, data1 identifies the device and data2 is NULL or 'sent'. time is compared
     * through SQLite Datetime() against 'yyyy-MM-dd HH:mm:ss' strings, so it must be in a form
     * Datetime() can parse.
     */
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_DATA_1 = "data1";
    private static final String COLUMN_DATA_2 = "data2";
    private static final String COLUMN_DATA_3 = "data3";

    private static final String COLUMN_SHORTCUT_URL = "shortcutImageUrl";
    private static final String COLUMN_IMAGE_URL = "imageUrl";

    // CREATE SELF-PROTECTION ITEMS TABLE
    private static final String CREATE_TABLE_SELF_PROTECTION = "CREATE TABLE IF NOT EXISTS "
            + TABLE_SELF_PROTECTION + " ("
            + KEY_PK_ID + " VARCHAR primary key, "
            + COLUMN_PARAM_1 + " VARCHAR, "
            + COLUMN_PARAM_2 + " VARCHAR, "
            + COLUMN_PARAM_3 + " VARCHAR, "
            + COLUMN_PARAM_4 + " VARCHAR, "
            + COLUMN_PARAM_5 + " VARCHAR, "
            + COLUMN_PARAM_6 + " VARCHAR, "
            + COLUMN_PARAM_7 + " VARCHAR, "
            + COLUMN_PARAM_8 + " VARCHAR);";

    // CREATE PARTNER STATISTICS ITEMS TABLE
    private static final String CREATE_TABLE_CP_STATISTICS = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CP_STATISTICS + " ("
            + KEY_PK_ID + " VARCHAR primary key, "
            + COLUMN_PARAM_1 + " VARCHAR, "
            + COLUMN_PARAM_2 + " VARCHAR, "
            + COLUMN_PARAM_3 + " VARCHAR, "
            + COLUMN_PARAM_4 + " VARCHAR, "
            + COLUMN_PARAM_5 + " VARCHAR, "
            + COLUMN_PARAM_6 + " VARCHAR, "
            + COLUMN_PARAM_7 + " VARCHAR, "
            + COLUMN_PARAM_8 + " VARCHAR);";

    // CREATE NOTIFICATION TABLE
    private static final String CREATE_TABLE_NOTIFICATION = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NOTIFICATION + " ("
            + KEY_PK_ID + " VARCHAR primary key, "
            + COLUMN_OWNER_ID + " VARCHAR, "
            + COLUMN_OWNER_INFO + " VARCHAR, "
            + COLUMN_TITLE + " VARCHAR, "
            + COLUMN_DESCRIPTION + " VARCHAR, "
            + COLUMN_UPDATED + " VARCHAR, "
            + COLUMN_MONTH + " VARCHAR);";

    // CREATE IMAGE URL TABLE
    private static final String CREATE_TABLE_IMAGE_URL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_IMAGE_URL + " ("
            + KEY_PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_FK_NOTIFICATION_ID + " VARCHAR, "
            + COLUMN_URL + " VARCHAR);";

    // CREATE ATTACH URL TABLE
    private static final String CREATE_TABLE_ATTACH_URL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_ATTACH_URL + " ("
            + KEY_PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_FK_NOTIFICATION_ID + " VARCHAR, "
            + COLUMN_URL + " VARCHAR);";

    // CREATE ATTACH THUMB URL TABLE
    private static final String CREATE_TABLE_ATTACH_THUMB_URL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_ATTACH_THUMB_URL + " ("
            + KEY_PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_FK_NOTIFICATION_ID + " VARCHAR, "
            + COLUMN_URL + " VARCHAR);";

    // CREATE INTRO HELP TABLE
    private static final String CREATE_TABLE_INTRO_HELP = "CREATE TABLE IF NOT EXISTS "
            + TABLE_INTRO_HELP + " ("
            + KEY_PK_ID + " VARCHAR primary key, "
            + COLUMN_TITLE + " VARCHAR, "
            + COLUMN_DESCRIPTION + " VARCHAR, "
            + COLUMN_SHORTCUT_URL + " VARCHAR, "
            + COLUMN_IMAGE_URL + " VARCHAR);";

    // CREATE INTRO HEALTH HELP TABLE
    private static final String CREATE_TABLE_INTRO_HEALTH_HELP = "CREATE TABLE IF NOT EXISTS "
            + TABLE_INTRO_HEALTH_HELP + " ("
            + KEY_PK_ID + " VARCHAR primary key, "
            + COLUMN_TITLE + " VARCHAR, "
            + COLUMN_DESCRIPTION + " VARCHAR, "
            + COLUMN_SHORTCUT_URL + " VARCHAR, "
            + COLUMN_IMAGE_URL + " VARCHAR);";

    // CREATE CONTACTED BLUETOOTH DEVICES TABLE
    private static final String CREATE_TABLE_CONTACTED_BT_DEVICES = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CONTACTED_BT_DEVICES + " ("
            + KEY_PK_ID + " INTEGER primary key autoincrement, "
            + COLUMN_TIME + " VARCHAR, "
            + COLUMN_DATA_1 + " VARCHAR, "
            + COLUMN_DATA_2 + " VARCHAR, "
            + COLUMN_DATA_3 + " VARCHAR);";

    // CREATE HOTEL NOTIFICATION TABLE
    private static final String CREATE_TABLE_HOTEL_NOTIFICATION = "CREATE TABLE IF NOT EXISTS "
            + TABLE_HOTEL_NOTIFICATION + " ("
            + KEY_PK_ID + " VARCHAR primary key, "
            + COLUMN_OWNER_ID + " VARCHAR, "
            + COLUMN_OWNER_INFO + " VARCHAR, "
            + COLUMN_UPDATED + " VARCHAR, "
            + COLUMN_INSERTED + " VARCHAR, "
            + COLUMN_DATE_READ + " VARCHAR, "
            + COLUMN_WAS_STATISTIC_SENT + " VARCHAR);";

    // CREATE PUSH AUX TABLE
    private static final String CREATE_TABLE_PUSH_AUX = "CREATE TABLE IF NOT EXISTS "
            + TABLE_PUSH_AUX + " ("
            + KEY_PK_ID + " VARCHAR primary key, "
            + COLUMN_TYPE + " Long, "
            + COLUMN_JSON + " VARCHAR, "
            + COLUMN_TITLE + " VARCHAR, "
            + COLUMN_DESCRIPTION + " VARCHAR);";

    /**
     * Opens the database once through PushHistoryDBHelper with the application context. A failure
     * is only printed, which leaves dbHelper or _db null for the calls that follow.
     */
    private PushHistoryDB() {
        try {
            dbHelper = new PushHistoryDBHelper(AGApplication.appContext);
            _db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ==== SELF PROTECTION MANAGEMENT ====
     */

    private ContentValues createContentValuesForSelfProtection(String id, String param1, String param2, String param3, String param4,
                                                               String param5, String param6, String param7, String param8, boolean withId) {
        // All eight params are put even when null, so an update writes NULL into every param the
        // caller leaves null. withId false keeps the primary key out of the values used for an
        // update.
        ContentValues values = new ContentValues();
        if (withId) {
            values.put(KEY_PK_ID, id);
        }
        values.put(COLUMN_PARAM_1, param1);
        values.put(COLUMN_PARAM_2, param2);
        values.put(COLUMN_PARAM_3, param3);
        values.put(COLUMN_PARAM_4, param4);
        values.put(COLUMN_PARAM_5, param5);
        values.put(COLUMN_PARAM_6, param6);
        values.put(COLUMN_PARAM_7, param7);
        values.put(COLUMN_PARAM_8, param8);
        return values;
    }

    /**
     * insertOrThrow raises SQLException when the id already exists, because id is the primary key;
     * the insert-or-update callers look the id up first.
     */
    private void insertSelfProtection(String id,
                                      String param1,
                                      String param2,
                                      String param3,
                                      String param4,
                                      String param5,
                                      String param6,
                                      String param7,
                                      String param8)
            throws SQLException {

        ContentValues values = createContentValuesForSelfProtection(id, param1, param2, param3, param4, param5, param6, param7, param8, true);
        _db.insertOrThrow(TABLE_SELF_PROTECTION, null, values);
    }

    /**
     * Returns the number of rows changed: 1 when the id exists, otherwise 0. Callers treat 0 as a
     * failure.
     */
    private long updateSelfProtection(String id,
                                      String param1,
                                      String param2,
                                      String param3,
                                      String param4,
                                      String param5,
                                      String param6,
                                      String param7,
                                      String param8) {

        ContentValues values = createContentValuesForSelfProtection(id, param1, param2, param3, param4, param5, param6, param7, param8, false);
        String whereClause = KEY_PK_ID + " = ?";
        return _db.update(TABLE_SELF_PROTECTION, values, whereClause, new String[]{String.valueOf(id)});
    }

    /**
     * Stores one self-protection row by id. A new 'contact' gets the current time in param1 and
     * count 1. An existing contact keeps its stored param1, raises the stored count by one and may
     * average param6. Other kinds are written exactly as passed. This method uses _db as is,
     * without reopening it, and exceptions reach the caller after the cursor is closed.
     */
    public void insertOrUpdateSelfProtectionItem(SelfProtectionData leassData) throws Exception {
        Cursor c = null;
        try {
            // Creates the table when it is missing, so the lookup below cannot fail on a fresh
            // database.
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            String id = leassData.getId();
            String param1 = leassData.getParam1();
            String param2 = leassData.getParam2();
            String param3 = leassData.getParam3();
            String param4 = leassData.getParam4();
            String param5 = leassData.getParam5();
            String param6 = leassData.getParam6();
            String param7 = leassData.getParam7();
            String param8 = leassData.getParam8();

            String query = "select * from " + TABLE_SELF_PROTECTION + " where " + KEY_PK_ID + " = ?";
            c = _db.rawQuery(query, new String[]{String.valueOf(id)});

            // id is the primary key, so the count is either 0 or 1. The null check also covers a
            // query that returns no cursor.
            if (c == null || c.getCount() == 0) {
                if (param5 != null && param5.equals("contact")) {
                    // The stamp has the 'yyyy-MM-dd HH:mm:ss' form that the Datetime(param1)
                    // comparisons in the contact queries parse.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                    Date now = new Date();
                    param1 = sdf.format(now);
                    param4 = "1";
                }
                insertSelfProtection(id, param1, param2, param3, param4, param5, param6, param7, param8);
            } else if (c.getCount() == 1) {
                while (c.moveToNext()) {
                    if (param5 != null && param5.equals("contact")) {
                        // Column 4 is param4, the stored count (id is column 0, so paramN is
                        // column N). A count that does not parse is logged and leaves countInt at
                        // -1, which falls through to the reset to "1" below.
                        String count = c.getString(4);
                        int countInt = -1;
                        if (count != null) {
                            try {
                                countInt = Integer.parseInt(count);
                            } catch (NumberFormatException nfe) {
                                Logger.error(TAG, "Exception!!!", nfe);
                            }
                            if (countInt > 0) {
                                // Column 6 is param6, the value averaged so far.
                                String avgDbl = c.getString(6);
                                if (avgDbl != null) {
                                    // The incoming param6 must parse as an int. This parse sits
                                    // outside the inner try, so a bad value throws
                                    // NumberFormatException out of the method and nothing is
                                    // updated.
                                    int currentDbl = Integer.parseInt(param6);
                                    try {
                                        int savedDbl = Integer.parseInt(avgDbl);
                                        // Averaging only happens when the stored value is above
                                        // -84; otherwise param6 keeps the incoming value. Example:
                                        // a stored -70 over count 3 with current -60 gives (-210 -
                                        // 60) / 4 = -67.5, which the int cast truncates to -67.
                                        if (savedDbl > -84) {
                                            // running average of the stored and the current value
                                            param6 = "" + (int) (((float) (savedDbl * countInt) + currentDbl) / (countInt + 1));
                                        }
                                    } catch (Exception e) {
                                        Logger.error(TAG, "Exception!!!", e);
                                    }
                                }
                                // The count is raised only after averaging, so the stored average
                                // is weighted by the old count.
                                countInt++;
                                param4 = "" + countInt;
                            } else {
                                param4 = "1";
                            }
                        } else {
                            param4 = "1";
                        }
                        // Keeps the first-seen time from column 1, so the stamp written at insert
                        // survives every update. deleteOldContacts therefore ages a contact by its
                        // first sighting.
                        param1 = c.getString(1);
                    }
                    // Rows of other kinds reach this line with the caller's values unchanged, so
                    // all eight params are overwritten.
                    long success = updateSelfProtection(id, param1, param2, param3, param4, param5, param6, param7, param8);
                    if (success == 0)
                        throw new Exception("Failed update self-protection settings: " + id);
                }
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Records a device sighting unless the same data1 already has an unsent row (data2 NULL) whose
     * time is newer than daysInt days ago. Errors are logged, not thrown. Example: daysInt 14 puts
     * the cutoff 1 209 600 000 ms before now.
     */
    public void insertBTContact(BTContactData contact, int daysInt) {
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_CONTACTED_BT_DEVICES);
            String time = contact.getTime();
            String data1 = contact.getData1();
            String data2 = contact.getData2();
            String data3 = contact.getData3();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            // 24L keeps the product in long. In int arithmetic, 25 days (2 160 000 000 ms) would
            // exceed Integer.MAX_VALUE.
            Date now = new Date(System.currentTimeMillis() - daysInt * 24L * 60 * 60 * 1000);
            // The cutoff is written into the SQL as a quoted literal built only from digits,
            // dashes, a space and colons. Datetime(time) yields NULL for a time it cannot parse,
            // so such rows never match and do not stop an insert.
            String sql = "SELECT * FROM " + TABLE_CONTACTED_BT_DEVICES + " where "
                    + COLUMN_DATA_1 + " = ? and "
                    + COLUMN_DATA_2 + " is null and "
                    + "Datetime(" + COLUMN_TIME + ") > '" + sdf.format(now) + "'";
            c = _db.rawQuery(sql, new String[]{String.valueOf(data1)});
            if (c == null || c.getCount() <= 0)
                insertBTContacts(time, data1, data2, data3);
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns the number of rows removed. It is 0 when the id is missing or when an error was
     * logged.
     */
    public int deleteSelfProtectionData(String id) {
        int doneDeletion = 0;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            doneDeletion = _db.delete(TABLE_SELF_PROTECTION, " " + KEY_PK_ID + " = ?", new String[]{id});
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        }
        return doneDeletion;
    }

    /**
     * Removes contact rows whose first-seen time in param1 is older than the given minutes. The
     * cutoff is formatted to the minute, while Datetime() returns seconds, and the two are
     * compared as text. A row inside the cutoff minute sorts after the shorter cutoff string and
     * stays. Example: minutes 30 moves the cutoff back 1 800 000 ms.
     */
    public void deleteOldContacts(int minutes) {
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMAN);
            Date now = new Date(System.currentTimeMillis() - minutes * 60 * 1000);
            String whereClause = " " + COLUMN_PARAM_5 + " = 'contact' and "
                    + "Datetime(" + COLUMN_PARAM_1 + ") < ?";
            String[] whereArgs = new String[]{sdf.format(now)};
            _db.delete(TABLE_SELF_PROTECTION, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Location rows carry their timestamp in the id itself, which is compared through
     * Datetime(id); rows older than interval minutes are deleted. Ids that Datetime() cannot parse
     * give NULL, so those rows are never deleted.
     */
    public void deleteOldLocations(int interval) {
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMAN);
            Date now = new Date(System.currentTimeMillis() - interval * 60 * 1000);
            String whereClause = " " + COLUMN_PARAM_5 + " = 'location' and "
                    + "Datetime(" + KEY_PK_ID + ") < ?";
            String[] whereArgs = new String[]{sdf.format(now)};
            _db.delete(TABLE_SELF_PROTECTION, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Reminders age by their time in param3, counted daysInt days back. The cutoff has the same
     * minute precision as in deleteOldContacts.
     */
    public void deleteOldReminders(int daysInt) {
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMAN);
            Date now = new Date(System.currentTimeMillis() - daysInt * 24L * 60 * 60 * 1000);
            String whereClause = " " + COLUMN_PARAM_5 + " = 'reminder' and "
                    + "Datetime(" + COLUMN_PARAM_3 + ") < ?";
            String[] whereArgs = new String[]{sdf.format(now)};
            _db.delete(TABLE_SELF_PROTECTION, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Returns contact rows whose first-seen time in param1 is after date, or every contact row
     * when date is null. The comparison is to the second, unlike the minute cutoff of
     * deleteOldContacts, and an error gives an empty list.
     */
    public List<SelfProtectionData> getContactsStartedAfterDate(Date date) {
        List<SelfProtectionData> ret = new ArrayList<>();
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            String sql;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            if (date == null) {
                sql = "SELECT * FROM " + TABLE_SELF_PROTECTION +
                        " WHERE " + COLUMN_PARAM_5 + " = 'contact'";
            } else {
                sql = "SELECT * FROM " + TABLE_SELF_PROTECTION +
                        " WHERE " + COLUMN_PARAM_5 + " = 'contact' " +
                        "AND Datetime(" + COLUMN_PARAM_1 + ") > '" + sdf.format(date) + "'";
            }
            c = _db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    // SELECT * returns columns in CREATE order, with id at 0 and paramN at N. Any
                    // new column has to go at the end so these indexes stay valid.
                    String id = c.getString(0);
                    String param1 = c.getString(1);
                    String param2 = c.getString(2);
                    String param3 = c.getString(3);
                    String param4 = c.getString(4);
                    String param5 = c.getString(5);
                    String param6 = c.getString(6);
                    String param7 = c.getString(7);
                    String param8 = c.getString(8);

                    SelfProtectionData data = new SelfProtectionData();
                    data.setId(id);
                    data.setParam1(param1);
                    data.setParam2(param2);
                    data.setParam3(param3);
                    data.setParam4(param4);
                    data.setParam5(param5);
                    data.setParam6(param6);
                    data.setParam7(param7);
                    data.setParam8(param8);
                    ret.add(data);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Works in two passes. The first collects every data1 that has a 'sent' row. The second
     * returns unsent sightings (data2 NULL) in insertion order, leaving out any device whose data1
     * was collected, and copies only time and data1. A failed pass is logged and adds nothing, so
     * if the first pass fails, every unsent row is returned.
     */
    public List<BTContactData> fetchAllNotSentToServerContacts() {
        Cursor c = null;
        // GET ALL CONTACTS WHICH WERE ALREADY SENT TO SERVER
        List<String> contactsSentToServer = new ArrayList<>();
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_CONTACTED_BT_DEVICES);
            String sql = "SELECT * FROM " + TABLE_CONTACTED_BT_DEVICES
                    + " WHERE " + COLUMN_DATA_2 + " = 'sent'";
            c = _db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    // Column 2 is data1 (id 0, time 1).
                    contactsSentToServer.add(c.getString(2)); // data1
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            // Closed here because the second query reassigns c.
            if (c != null) c.close();
        }

        List<BTContactData> ret = new ArrayList<>();
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_CONTACTED_BT_DEVICES);
            String sql;
            sql = "SELECT * FROM " + TABLE_CONTACTED_BT_DEVICES
                    + " WHERE " + COLUMN_DATA_2 + " IS NULL ORDER BY " + KEY_PK_ID;
            c = _db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String time = c.getString(1);
                    String data1 = c.getString(2);
                    // List.contains scans the whole list, so each row costs one pass over the sent
                    // devices.
                    if (!contactsSentToServer.contains(data1)) {
                        // CONTACT WAS NOT YET SENT TO SERVER
                        BTContactData data = new BTContactData();
                        data.setTime(time);
                        data.setData1(data1);
                        ret.add(data);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Appends a row with the item's fields as given; nothing is updated or removed, so the earlier
     * unsent rows stay. fetchAllNotSentToServerContacts only counts the device as sent when data2
     * is 'sent'.
     */
    public void insertBTContactAsSentToServer(BTContactData data) {
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_CONTACTED_BT_DEVICES);
            String time = data.getTime();
            String data1 = data.getData1();
            String data2 = data.getData2();
            String data3 = data.getData3();
            insertBTContacts(time, data1, data2, data3);
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Returns location rows ordered by the time in their id. An id that Datetime() cannot parse
     * gives NULL, and SQLite sorts NULL first in ascending order.
     */
    public List<SelfProtectionData> getLocations() {
        // THE RESULT MUST BE SORTED ASCENDING (Datetime(KEY_PK_ID))
        List<SelfProtectionData> ret = new ArrayList<>();
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            String sql = "SELECT * FROM " + TABLE_SELF_PROTECTION +
                    " WHERE " + COLUMN_PARAM_5 + " = 'location' " +
                    "ORDER BY Datetime(" + KEY_PK_ID + ")";
            c = _db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String param1 = c.getString(1);
                    String param2 = c.getString(2);
                    String param3 = c.getString(3);
                    String param4 = c.getString(4);
                    String param5 = c.getString(5);
                    String param6 = c.getString(6);
                    String param7 = c.getString(7);
                    String param8 = c.getString(8);

                    SelfProtectionData data = new SelfProtectionData();
                    data.setId(id);
                    data.setParam1(param1);
                    data.setParam2(param2);
                    data.setParam3(param3);
                    data.setParam4(param4);
                    data.setParam5(param5);
                    data.setParam6(param6);
                    data.setParam7(param7);
                    data.setParam8(param8);
                    ret.add(data);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Keeps a single row with the fixed id 'event_notification', whose param3 holds the current
     * time as the last-sent stamp. Every other param is written as NULL, so the row has no kind
     * and the param5-filtered queries skip it. Only getAllSelfProtectionItems() without an
     * argument returns it. It uses _db without reopening it, and exceptions reach the caller.
     */
    public void insertOrUpdateEventNotification() throws Exception {
        Cursor c = null;
        try {
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            Date now = new Date();
            String id = "event_notification";
            String lastSent = sdf.format(now);

            String query = "select * from " + TABLE_SELF_PROTECTION + " where " + KEY_PK_ID + " = 'event_notification'";
            c = _db.rawQuery(query, null);

            if (c == null || c.getCount() == 0) {
                insertSelfProtection(id, null, null, lastSent, null, null, null, null, null);
            } else if (c.getCount() == 1) {
                while (c.moveToNext()) {
                    long success = updateSelfProtection(id, null, null, lastSent, null, null, null, null, null);
                    if (success == 0)
                        throw new Exception("Failed update self-protection settings: " + id);
                }
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * calledFrom is matched against param5, the row kind. A null argument binds the text 'null'
     * through String.valueOf and so matches no kind written here.
     */
    public List<SelfProtectionData> getAllSelfProtectionItems(String calledFrom) {
        List<SelfProtectionData> ret = new ArrayList<>();
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            String sql = "SELECT * FROM " + TABLE_SELF_PROTECTION + " WHERE " + COLUMN_PARAM_5 + " = ?";
            c = _db.rawQuery(sql, new String[]{String.valueOf(calledFrom)});
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String param1 = c.getString(1);
                    String param2 = c.getString(2);
                    String param3 = c.getString(3);
                    String param4 = c.getString(4);
                    String param5 = c.getString(5);
                    String param6 = c.getString(6);
                    String param7 = c.getString(7);
                    String param8 = c.getString(8);

                    SelfProtectionData data = new SelfProtectionData();
                    data.setId(id);
                    data.setParam1(param1);
                    data.setParam2(param2);
                    data.setParam3(param3);
                    data.setParam4(param4);
                    data.setParam5(param5);
                    data.setParam6(param6);
                    data.setParam7(param7);
                    data.setParam8(param8);
                    ret.add(data);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Returns rows of every kind, including the event_notification row. An error gives an empty
     * list.
     */
    public List<SelfProtectionData> getAllSelfProtectionItems() {
        List<SelfProtectionData> ret = new ArrayList<>();
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            String sql = "SELECT * FROM " + TABLE_SELF_PROTECTION;
            c = _db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String param1 = c.getString(1);
                    String param2 = c.getString(2);
                    String param3 = c.getString(3);
                    String param4 = c.getString(4);
                    String param5 = c.getString(5);
                    String param6 = c.getString(6);
                    String param7 = c.getString(7);
                    String param8 = c.getString(8);

                    SelfProtectionData data = new SelfProtectionData();
                    data.setId(id);
                    data.setParam1(param1);
                    data.setParam2(param2);
                    data.setParam3(param3);
                    data.setParam4(param4);
                    data.setParam5(param5);
                    data.setParam6(param6);
                    data.setParam7(param7);
                    data.setParam8(param8);
                    ret.add(data);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Returns up to 40 cp_statistics rows whose date in param1 is before today, so rows still
     * counting today are left out. There is no ORDER BY, so SQLite decides which 40 come back when
     * more exist. A row stops appearing only once deleteHotelStatisticsItem removes it.
     */
    public List<SelfProtectionData> getAllHotelOldStatisticsItems() {
        List<SelfProtectionData> ret = new ArrayList<>();

        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_CP_STATISTICS);
            String sql;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
            Date now = new Date(System.currentTimeMillis());
            sql = "SELECT * FROM " + TABLE_CP_STATISTICS +
                    " WHERE Date(" + COLUMN_PARAM_1 + ") < Date('" + sdf.format(now) + "') Limit 40";
            c = _db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String param1 = c.getString(1);
                    String param2 = c.getString(2);
                    String param3 = c.getString(3);
                    String param4 = c.getString(4);
                    String param5 = c.getString(5);
                    String param6 = c.getString(6);
                    String param7 = c.getString(7);
                    String param8 = c.getString(8);

                    SelfProtectionData data = new SelfProtectionData();
                    data.setId(id);
                    data.setParam1(param1);
                    data.setParam2(param2);
                    data.setParam3(param3);
                    data.setParam4(param4);
                    data.setParam5(param5);
                    data.setParam6(param6);
                    data.setParam7(param7);
                    data.setParam8(param8);
                    ret.add(data);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }

        return ret;
    }

    /**
     * Removes one statistics row by its full id key. Errors are logged.
     */
    public void deleteHotelStatisticsItem(String id) {
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_CP_STATISTICS);
            _db.delete(TABLE_CP_STATISTICS, " " + KEY_PK_ID + " = ?", new String[]{id});
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Returns the newest reminder by the time in param3, optionally limited to category param6,
     * reading only the first row of the descending cursor. Returns null when there is none or on
     * error.
     */
    public SelfProtectionData getLastReminder(String param6) {
        SelfProtectionData ret = null;
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            if (param6 == null)
                c = _db.rawQuery("SELECT * FROM " + TABLE_SELF_PROTECTION +
                        " WHERE " + COLUMN_PARAM_5 + " = 'reminder' ORDER BY Datetime(" + COLUMN_PARAM_3 + ") DESC", null);
            else
                c = _db.rawQuery("SELECT * FROM " + TABLE_SELF_PROTECTION +
                        " WHERE " + COLUMN_PARAM_5 + " = 'reminder' and " + COLUMN_PARAM_6 + " = ? ORDER BY Datetime(" + COLUMN_PARAM_3 + ") DESC",
                        new String[]{param6});
            if (c != null && c.getCount() > 0) {
                if (c.moveToNext()) {
                    String id = c.getString(0);
                    String param1 = c.getString(1);
                    String param2 = c.getString(2);
                    String param3 = c.getString(3);
                    String param4 = c.getString(4);
                    String param5 = c.getString(5);
                    param6 = c.getString(6);
                    String param7 = c.getString(7);
                    String param8 = c.getString(8);

                    ret = new SelfProtectionData();
                    ret.setId(id);
                    ret.setParam1(param1);
                    ret.setParam2(param2);
                    ret.setParam3(param3);
                    ret.setParam4(param4);
                    ret.setParam5(param5);
                    ret.setParam6(param6);
                    ret.setParam7(param7);
                    ret.setParam8(param8);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Returns null when the id is absent or on error; otherwise the single row, since id is the
     * primary key.
     */
    public SelfProtectionData getSelfProtectionData(String id) {
        SelfProtectionData ret = null;
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            String query = "SELECT * FROM " + TABLE_SELF_PROTECTION + " WHERE " + KEY_PK_ID + " = ?";
            c = _db.rawQuery(query, new String[]{String.valueOf(id)});

            if (c != null && c.getCount() == 1) {
                c.moveToFirst();
                String id1 = c.getString(0);
                String param1 = c.getString(1);
                String param2 = c.getString(2);
                String param3 = c.getString(3);
                String param4 = c.getString(4);
                String param5 = c.getString(5);
                String param6 = c.getString(6);
                String param7 = c.getString(7);
                String param8 = c.getString(8);

                ret = new SelfProtectionData();
                ret.setId(id1);
                ret.setParam1(param1);
                ret.setParam2(param2);
                ret.setParam3(param3);
                ret.setParam4(param4);
                ret.setParam5(param5);
                ret.setParam6(param6);
                ret.setParam7(param7);
                ret.setParam8(param8);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Runs the same query as getLastReminder but returns every matching row, newest first. An
     * error gives an empty list.
     */
    public List<SelfProtectionData> getReminders(String param6) {
        List<SelfProtectionData> ret = new ArrayList<>();
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            if (param6 == null)
                c = _db.rawQuery("SELECT * FROM " + TABLE_SELF_PROTECTION + " WHERE " + COLUMN_PARAM_5 + " = 'reminder' ORDER BY Datetime(" + COLUMN_PARAM_3 + ") DESC", null);
            else
                c = _db.rawQuery("SELECT * FROM " + TABLE_SELF_PROTECTION + " WHERE " + COLUMN_PARAM_5 + " = 'reminder' and " + COLUMN_PARAM_6 + " = ? ORDER BY Datetime(" + COLUMN_PARAM_3 + ") DESC",
                        new String[]{param6});
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String param1 = c.getString(1);
                    String param2 = c.getString(2);
                    String param3 = c.getString(3);
                    String param4 = c.getString(4);
                    String param5 = c.getString(5);
                    param6 = c.getString(6);
                    String param7 = c.getString(7);
                    String param8 = c.getString(8);

                    SelfProtectionData data = new SelfProtectionData();
                    data.setId(id);
                    data.setParam1(param1);
                    data.setParam2(param2);
                    data.setParam3(param3);
                    data.setParam4(param4);
                    data.setParam5(param5);
                    data.setParam6(param6);
                    data.setParam7(param7);
                    data.setParam8(param8);
                    ret.add(data);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * True when a 'pills' reminder for pillId has a param3 time in roughly the last four minutes.
     * The cutoff is cut to the minute and compared as text against Datetime's seconds, so the real
     * window is four to five minutes. At 10:07:30 the cutoff 10:03:30 is formatted as '...10:03',
     * and a reminder at 10:03:05 still matches.
     */
    public boolean wasStoredPillReminderJustNow(String pillId) {
        Cursor c = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMAN);
            Date toleranceTime = new Date(System.currentTimeMillis() - 240000); // four minutes
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_SELF_PROTECTION);
            String query = "SELECT * FROM " + TABLE_SELF_PROTECTION +
                    " WHERE " + COLUMN_PARAM_5 + " = 'reminder' and " + COLUMN_PARAM_6 + " = 'pills' and " + COLUMN_PARAM_7 + " = ?" +
                    " AND Datetime(" + COLUMN_PARAM_3 + ") > '" + sdf.format(toleranceTime) + "'";
            c = _db.rawQuery(query, new String[]{String.valueOf(pillId)});
            // This returns from inside the try, and the finally block still closes the cursor.
            return (c != null && c.getCount() > 0);
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return false;
    }

    /**
     * The title is also the primary key, so two help items with the same title share one row and
     * the later one wins. It uses _db without reopening it, and exceptions reach the caller.
     */
    public void insertOrUpdateIntroHelp(HelpData helpData) throws Exception {
        Cursor c = null;
        try {
            _db.execSQL(CREATE_TABLE_INTRO_HELP);

            String id = helpData.getTitle();
            String title = helpData.getTitle();
            String description = helpData.getDescription();
            String shortcutImageUrl = helpData.getShortcutImageUrl();
            String imageUrl = helpData.getImageUrl();

            String query = "select * from " + TABLE_INTRO_HELP + " where " + KEY_PK_ID + " = ?";
            c = _db.rawQuery(query, new String[]{String.valueOf(id)});

            if (c == null || c.getCount() == 0) {
                insertIntroHelp(id, title, description, shortcutImageUrl, imageUrl);
            } else if (c.getCount() == 1) {
                long success = updateIntroHelp(id, title, description, shortcutImageUrl, imageUrl);
                if (success == 0)
                    throw new Exception("Failed update intro help: " + id);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    public void insertOrUpdateIntroHealthHelp(HelpData helpData, String countryCode) throws Exception {
        Cursor c = null;
        try {
            _db.execSQL(CREATE_TABLE_INTRO_HEALTH_HELP);

            // The id is the title plus the country code: title 'Intro' with code 'AT' gives
            // 'Intro_AT'. Each country therefore keeps its own copy of a title.
            String id = helpData.getTitle() + "_" + countryCode;
            String title = helpData.getTitle();
            String description = helpData.getDescription();
            String shortcutImageUrl = helpData.getShortcutImageUrl();
            String imageUrl = helpData.getImageUrl();

            String query = "select * from " + TABLE_INTRO_HEALTH_HELP + " where " + KEY_PK_ID + " = ?";
            c = _db.rawQuery(query, new String[]{id});

            if (c == null || c.getCount() == 0) {
                insertIntroHealthHelp(id, title, description, shortcutImageUrl, imageUrl);
            } else if (c.getCount() == 1) {
                long success = updateIntroHealthHelp(id, title, description, shortcutImageUrl, imageUrl);
                if (success == 0)
                    throw new Exception("Failed update intro help: " + id);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns every row in table order. The id column is read but not copied, since for this table
     * it equals the title.
     */
    public List<HelpData> getAllIntroHelpRows() {
        List<HelpData> ret = new ArrayList<>();
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_INTRO_HELP);
            String sql = "SELECT * FROM " + TABLE_INTRO_HELP;
            c = _db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String title = c.getString(1);
                    String description = c.getString(2);
                    String shortcutImageUrl = c.getString(3);
                    String imageUrl = c.getString(4);

                    HelpData data = new HelpData();
                    data.setTitle(title);
                    data.setDescription(description);
                    data.setShortcutImageUrl(shortcutImageUrl);
                    data.setImageUrl(imageUrl);
                    ret.add(data);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * The id column is skipped, so the country code kept in it is not returned, and rows of all
     * countries come back mixed together.
     */
    public List<HelpData> getAllIntroHealthHelpRows() {
        List<HelpData> ret = new ArrayList<>();
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_INTRO_HEALTH_HELP);
            String sql = "SELECT * FROM " + TABLE_INTRO_HEALTH_HELP;
            c = _db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String title = c.getString(1);
                    String description = c.getString(2);
                    String shortcutImageUrl = c.getString(3);
                    String imageUrl = c.getString(4);

                    HelpData data = new HelpData();
                    data.setTitle(title);
                    data.setDescription(description);
                    data.setShortcutImageUrl(shortcutImageUrl);
                    data.setImageUrl(imageUrl);
                    ret.add(data);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * withId false keeps the primary key out of the values used for an update, so the row keeps
     * its id.
     */
    private ContentValues createContentValuesForIntroHelp(String id, String title, String description, String shortcutImageUrl, String imageUrl,
                                                          boolean withId) {
        ContentValues values = new ContentValues();
        if (withId) {
            values.put(KEY_PK_ID, id);
        }
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_DESCRIPTION, description);
        values.put(COLUMN_SHORTCUT_URL, shortcutImageUrl);
        values.put(COLUMN_IMAGE_URL, imageUrl);
        return values;
    }

    private ContentValues createContentValuesForIntroHealthHelp(String id, String title, String description, String shortcutImageUrl, String imageUrl,
                                                                boolean withId) {
        ContentValues values = new ContentValues();
        if (withId) {
            values.put(KEY_PK_ID, id);
        }
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_DESCRIPTION, description);
        values.put(COLUMN_SHORTCUT_URL, shortcutImageUrl);
        values.put(COLUMN_IMAGE_URL, imageUrl);
        return values;
    }

    /**
     * Throws SQLException when the id already exists; insertOrUpdateIntroHelp looks it up first.
     */
    private void insertIntroHelp(String id, String title, String description, String shortcutImageUrl, String imageUrl)
            throws SQLException {

        ContentValues values = createContentValuesForIntroHelp(id, title, description, shortcutImageUrl, imageUrl, true);
        _db.insertOrThrow(TABLE_INTRO_HELP, null, values);
    }

    /**
     * Throws SQLException when the title_country id already exists; insertOrUpdateIntroHealthHelp
     * looks it up first.
     */
    private void insertIntroHealthHelp(String id, String title, String description, String shortcutImageUrl, String imageUrl)
            throws SQLException {

        ContentValues values = createContentValuesForIntroHealthHelp(id, title, description, shortcutImageUrl, imageUrl, true);
        _db.insertOrThrow(TABLE_INTRO_HEALTH_HELP, null, values);
    }

    /**
     * Returns the number of rows changed, and 0 makes the caller throw.
     */
    private long updateIntroHelp(String id, String title, String description, String shortcutImageUrl, String imageUrl) {

        ContentValues values = createContentValuesForIntroHelp(id, title, description, shortcutImageUrl, imageUrl, false);
        String whereClause = KEY_PK_ID + " = ?";
        return _db.update(TABLE_INTRO_HELP, values, whereClause, new String[]{String.valueOf(id)});
    }

    private long updateIntroHealthHelp(String id, String title, String description, String shortcutImageUrl, String imageUrl) {

        ContentValues values = createContentValuesForIntroHealthHelp(id, title, description, shortcutImageUrl, imageUrl, false);
        String whereClause = KEY_PK_ID + " = ?";
        return _db.update(TABLE_INTRO_HEALTH_HELP, values, whereClause, new String[]{String.valueOf(id)});
    }

    /**
     * Empties the table. Unlike most methods here, exceptions reach the caller.
     */
    public void deleteAllRowsInIntroHelp() {
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_INTRO_HELP);
            _db.execSQL("delete from " + TABLE_INTRO_HELP);
        } catch (SQLiteException ex) {
            throw ex;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Empties the health help table for all countries at once. Exceptions reach the caller.
     */
    public void deleteAllRowsInIntroHealthHelp() {
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_INTRO_HEALTH_HELP);
            _db.execSQL("delete from " + TABLE_INTRO_HEALTH_HELP);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Always includes the id because it is only used for inserts of new counter rows. Counter
     * updates build their own ContentValues.
     */
    private ContentValues createContentValuesForPartnerStatistics(String id, String param1, String param2, String param3, String param4,
                                                                  String param5, String param6, String param7, String param8) {
        ContentValues values = new ContentValues();
        values.put(KEY_PK_ID, id);
        values.put(COLUMN_PARAM_1, param1);
        values.put(COLUMN_PARAM_2, param2);
        values.put(COLUMN_PARAM_3, param3);
        values.put(COLUMN_PARAM_4, param4);
        values.put(COLUMN_PARAM_5, param5);
        values.put(COLUMN_PARAM_6, param6);
        values.put(COLUMN_PARAM_7, param7);
        values.put(COLUMN_PARAM_8, param8);
        return values;
    }

    /**
     * Null or blank json, title and description are left out, so those columns stay NULL.
     * getHistoryHotelNotificationItem then leaves the Notification's title and description unset.
     */
    private ContentValues createContentValuesForPushAux(String id, long type, String json, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(KEY_PK_ID, id);
        values.put(COLUMN_TYPE, type);
        if (json != null && !json.trim().isEmpty())
            values.put(COLUMN_JSON, json);
        if (title != null && !title.trim().isEmpty())
            values.put(COLUMN_TITLE, title);
        if (description != null && !description.trim().isEmpty())
            values.put(COLUMN_DESCRIPTION, description);
        return values;
    }

    /**
     * Builds the full hotel_notification row for an insert, id included.
     */
    private ContentValues createContentValuesForHotelNotification(String id, String ownerId, String ownerInfo,
                                                                  String updated, String inserted, String dateRead, String wasStatisticSent) {
        ContentValues values = new ContentValues();
        values.put(KEY_PK_ID, id);
        values.put(COLUMN_OWNER_ID, ownerId);
        values.put(COLUMN_OWNER_INFO, ownerInfo);
        values.put(COLUMN_UPDATED, updated);
        values.put(COLUMN_INSERTED, inserted);
        values.put(COLUMN_DATE_READ, dateRead);
        values.put(COLUMN_WAS_STATISTIC_SENT, wasStatisticSent);
        return values;
    }

    /**
     * Only non-null values are put, so an update changes dateRead and wasStatisticSent only when
     * they are given.
     */
    private ContentValues createContentValuesForHotelNotification2(String dateRead, String wasStatisticSent) {
        ContentValues values = new ContentValues();
        if (dateRead != null) values.put(COLUMN_DATE_READ, dateRead);
        if (wasStatisticSent != null) values.put(COLUMN_WAS_STATISTIC_SENT, wasStatisticSent);
        return values;
    }

    private ContentValues createContentValuesForNotification(String id, String ownerId, String ownerInfo,
                                                             String title, String description, String updated, String month) {
        ContentValues values = new ContentValues();
        values.put(KEY_PK_ID, id);
        values.put(COLUMN_OWNER_ID, ownerId);
        values.put(COLUMN_OWNER_INFO, ownerInfo);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_DESCRIPTION, description);
        values.put(COLUMN_UPDATED, updated);
        values.put(COLUMN_MONTH, month);
        return values;
    }

    /**
     * Builds one imageurl row; the two attach builders below have the same shape and differ only
     * in the table they serve.
     */
    private ContentValues createContentValuesForImageUrl(String notificationId, String thumb) {
        ContentValues values = new ContentValues();
        values.put(KEY_FK_NOTIFICATION_ID, notificationId);
        values.put(COLUMN_URL, thumb);
        return values;
    }


    /**
     * No id is put: btdevices assigns it by AUTOINCREMENT, and fetchAllNotSentToServerContacts
     * orders by it to get insertion order.
     */
    private ContentValues createContentValuesForBTContacts(String time, String data1, String data2, String data3) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TIME, time);
        values.put(COLUMN_DATA_1, data1);
        values.put(COLUMN_DATA_2, data2);
        values.put(COLUMN_DATA_3, data3);
        return values;
    }

    private ContentValues createContentValuesForAttach(String notificationId, String attach) {
        ContentValues values = new ContentValues();
        values.put(KEY_FK_NOTIFICATION_ID, notificationId);
        values.put(COLUMN_URL, attach);
        return values;
    }


    private ContentValues createContentValuesForAttachThumb(String notificationId, String attach) {
        ContentValues values = new ContentValues();
        values.put(KEY_FK_NOTIFICATION_ID, notificationId);
        values.put(COLUMN_URL, attach);
        return values;
    }

    /**
     * Counts external-link events per day. The key joins today's date, value and url with '_' and
     * turns spaces into '%20'. A new key inserts count 1 with type EXTERNAL_LINK and the hotel id;
     * an existing key adds 1 to param4. Nothing is stored while no hotel id is set. Example: value
     * 'menu' and url 'a b' give '<today>_menu_a%20b'.
     */
    public void insertOrUpdateExternalLinkCounter(String value, String url) {
        String id = AppPreferences.instance.getHotelId();
        if (id == null) return;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
        Date now = new Date(System.currentTimeMillis());
        String todayDate = sdf.format(now);

        String type = "EXTERNAL_LINK";

        String url_type = todayDate + "_" + value + "_" + url;
        // replaceAll takes a regex, and a single space is matched literally here.
        url_type = url_type.replaceAll(" ", "%20");

        Cursor c = null;
        try {
            // Uses _db without reopening it. SQL errors reach the caller after the cursor is
            // closed.
            _db.execSQL(CREATE_TABLE_CP_STATISTICS);

            String query = "select * from " + TABLE_CP_STATISTICS + " where " + KEY_PK_ID + " = ?";
            c = _db.rawQuery(query, new String[]{url_type});

            if (c == null || c.getCount() == 0) {
                String param1 = todayDate;
                String param2 = value;
                String param3 = type;
                String param4 = "1";
                String param5 = null;
                String param6 = AppPreferences.instance.getHotelId();
                String param7 = "" + now.getTime();
                String param8 = url;
                insertPartnerStatistics(url_type, param1, param2, param3, param4, param5, param6, param7, param8);
            } else if (c.getCount() == 1) {
                while (c.moveToNext()) {
                    // Column 4 is param4, the count. A count that does not parse is logged and
                    // left unchanged.
                    String sValue = c.getString(4);
                    try {
                        int iValue = Integer.parseInt(sValue);
                        iValue++;
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_PARAM_4, "" + iValue);
                        String whereClause = KEY_PK_ID + " = ?";
                        _db.update(TABLE_CP_STATISTICS, values, whereClause, new String[]{url_type});
                    } catch (Exception e) {
                        Logger.error(TAG, "Exception!!!", e);
                    }
                }
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Runs the same daily counter with the key '<today>_routes_<target>' and type ROUTES.
     * 'hotel_location' is replaced by the current hotel id, so routes to the hotel share one key
     * with that id.
     */
    public void insertOrUpdateRoutesCounter(String target) {
        String id = AppPreferences.instance.getHotelId();
        if (id == null || target == null) return;

        if (target.equals("hotel_location"))
            target = AppPreferences.instance.getHotelId();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
        Date now = new Date(System.currentTimeMillis());
        String todayDate = sdf.format(now);

        String type = "ROUTES";

        String url_type = todayDate + "_routes_" + target;

        Cursor c = null;
        try {
            _db.execSQL(CREATE_TABLE_CP_STATISTICS);

            String query = "select * from " + TABLE_CP_STATISTICS + " where " + KEY_PK_ID + " = ?";
            c = _db.rawQuery(query, new String[]{url_type});

            if (c == null || c.getCount() == 0) {
                String param1 = todayDate;
                String param2 = target;
                String param3 = type;
                String param4 = "1";
                String param5 = null;
                String param6 = AppPreferences.instance.getHotelId();
                String param7 = "" + now.getTime();
                String param8 = null;
                insertPartnerStatistics(url_type, param1, param2, param3, param4, param5, param6, param7, param8);
            } else if (c.getCount() == 1) {
                while (c.moveToNext()) {
                    // Column 4 is param4. Each call adds one, and a count that does not parse is
                    // logged and left unchanged.
                    String sValue = c.getString(4);
                    try {
                        int iValue = Integer.parseInt(sValue);
                        iValue++;
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_PARAM_4, "" + iValue);
                        String whereClause = KEY_PK_ID + " = ?";
                        _db.update(TABLE_CP_STATISTICS, values, whereClause, new String[]{url_type});
                    } catch (Exception e) {
                        Logger.error(TAG, "Exception!!!", e);
                    }
                }
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Counts daily visits per target under the key '<today>_<target>', with 'map_' in front for
     * type MAP. insertOrUpdateStayTime builds the same key, so both work on one row: this method
     * adds 1 to param4 and stay time adds to param5. A row created here starts with 0 seconds in
     * param5 so stay time can add to it. param3 keeps the type of whichever call created the row.
     */
    public void insertOrUpdateVisitsCounter(String target, String type) {
        String id = AppPreferences.instance.getHotelId();
        if (id == null || target == null) return;

        // A null type is stored as NOT_DEFINED and never gets the map_ prefix.
        if (type == null) type = "NOT_DEFINED";

        if (target.equals("hotel_location"))
            target = AppPreferences.instance.getHotelId();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
        Date now = new Date(System.currentTimeMillis());
        String todayDate = sdf.format(now);

        String url_type = todayDate + "_" + target;
        if (type.equals("MAP")) url_type = "map_" + url_type;

        Cursor c = null;
        try {
            _db.execSQL(CREATE_TABLE_CP_STATISTICS);

            String query = "select * from " + TABLE_CP_STATISTICS + " where " + KEY_PK_ID + " = ?";
            c = _db.rawQuery(query, new String[]{url_type});

            if (c == null || c.getCount() == 0) {
                String param1 = todayDate;
                String param2 = target;
                String param3 = type;
                String param4 = "1";
                String param5 = "0";
                String param6 = AppPreferences.instance.getHotelId();
                String param7 = "" + now.getTime();
                String param8 = null;
                insertPartnerStatistics(url_type, param1, param2, param3, param4, param5, param6, param7, param8);
            } else if (c.getCount() == 1) {
                while (c.moveToNext()) {
                    String sValue = c.getString(4);
                    try {
                        int iValue = Integer.parseInt(sValue);
                        iValue++;
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_PARAM_4, "" + iValue);
                        String whereClause = KEY_PK_ID + " = ?";
                        _db.update(TABLE_CP_STATISTICS, values, whereClause, new String[]{url_type});
                    } catch (Exception e) {
                        Logger.error(TAG, "Exception!!!", e);
                    }
                }
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Adds seconds to the stay total in param5 of the same row that insertOrUpdateVisitsCounter
     * uses. Example: a visit, then stays of 90 and 30 seconds, leave param4 '1' and param5 '120'.
     * A row first created here starts with count 1 and the given seconds, and later calls here
     * never raise the count.
     */
    public void insertOrUpdateStayTime(String s_param, String type, int seconds) {
        String id = AppPreferences.instance.getHotelId();
        if (id == null || s_param == null) return;

        int secondsInt = seconds;
        if (type == null) type = "NOT_DEFINED";

        if (s_param.equals("hotel_location"))
            s_param = AppPreferences.instance.getHotelId();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
        Date now = new Date(System.currentTimeMillis());
        String todayDate = sdf.format(now);

        String url_type = todayDate + "_" + s_param;
        if (type.equals("MAP")) url_type = "map_" + url_type;

        Cursor c = null;
        try {
            _db.execSQL(CREATE_TABLE_CP_STATISTICS);

            String query = "select * from " + TABLE_CP_STATISTICS + " where " + KEY_PK_ID + " = ?";
            c = _db.rawQuery(query, new String[]{url_type});

            if (c == null || c.getCount() == 0) {
                String param1 = todayDate;
                String param2 = s_param;
                String param3 = type;
                String param4 = "1";
                String param5 = "" + secondsInt;
                String param6 = AppPreferences.instance.getHotelId();
                String param7 = "" + now.getTime();
                String param8 = null;
                insertPartnerStatistics(url_type, param1, param2, param3, param4, param5, param6, param7, param8);
            } else if (c.getCount() == 1) {
                while (c.moveToNext()) {
                    // Stay time accumulates in param5 as seconds in an int; each call adds the
                    // time of one stay. A stored value that does not parse is logged and left
                    // unchanged.
                    String sValue = c.getString(5);
                    try {
                        int iValue = Integer.parseInt(sValue);
                        iValue = iValue + secondsInt;
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_PARAM_5, "" + iValue);
                        String whereClause = KEY_PK_ID + " = ?";
                        _db.update(TABLE_CP_STATISTICS, values, whereClause, new String[]{url_type});
                    } catch (Exception e) {
                        Logger.error(TAG, "Exception!!!", e);
                    }
                }
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Builds the history list from the legacy notification table. sortBy 'ownerId' orders by
     * owner, then newest first, and puts an expanded header entry with view type 2 before each new
     * owner. 'month' orders newest first with a header before each new month. Any other value
     * gives a flat, newest-first list. A null sortBy throws inside the outer try, so the result is
     * empty.
     */
    public List<NotificationHistoryData> getAllNotifications(String sortBy) {
        List<NotificationHistoryData> ret = new ArrayList<>();
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_NOTIFICATION);
            String query;
            if (sortBy.equals("ownerId"))
                query = "SELECT * FROM " + TABLE_NOTIFICATION + " ORDER BY " + COLUMN_OWNER_ID + ", " + COLUMN_UPDATED + " DESC";
            else
                query = "SELECT * FROM " + TABLE_NOTIFICATION + " ORDER BY updated DESC";
            c = _db.rawQuery(query, null);
            if (c != null && c.getCount() > 0) {
                // Starts as the empty string, so the first row always opens a group unless its key
                // is itself empty.
                String lastGroupKey = "";
                while (c.moveToNext()) {
                    // Each row has its own try. A row whose updated or month is not a number, or
                    // whose owner is null in ownerId mode, is logged and left out.
                    try {
                        String id = c.getString(0);
                        String owner = c.getString(1);
                        String ownerInfo = c.getString(2);
                        String title = c.getString(3);
                        String description = c.getString(4);
                        String updated = c.getString(5);
                        String month = c.getString(6);

                        NotificationHistoryData data = new NotificationHistoryData();
                        data.setId(id);
                        data.setOwnerId(owner);
                        data.setOwnerInfo(ownerInfo);
                        data.setTitle(title);
                        data.setDescription(description);
                        data.setUpdated(Long.parseLong(updated));
                        data.setMonth(Long.parseLong(month));

                        if (sortBy.equals("ownerId")) {
                            // The query sorts by owner, so each owner's rows are contiguous and
                            // get one header. The header reuses the id of the group's first row.
                            if (!owner.equals(lastGroupKey)) {
                                NotificationHistoryData data_group = new NotificationHistoryData();
                                data_group.setGuiViewType(2);
                                data_group.setId(id);
                                data_group.setOwnerId(owner);
                                data_group.setOwnerInfo(ownerInfo);
                                data_group.setMonth(Long.parseLong(month));
                                data_group.setExpanded(true);
                                ret.add(data_group);
                                lastGroupKey = owner;
                            }
                        }

                        if (sortBy.equals("month")) {
                            // Months stay contiguous here because month is derived from updated,
                            // which is the sort key in this mode.
                            if (!month.equals(lastGroupKey)) {
                                NotificationHistoryData data_group = new NotificationHistoryData();
                                data_group.setGuiViewType(2);
                                data_group.setId(id);
                                data_group.setOwnerId(owner);
                                data_group.setMonth(Long.parseLong(month));
                                data_group.setExpanded(true);
                                ret.add(data_group);
                                lastGroupKey = month;
                            }
                        }

                        // Item entries are collapsed; only headers are marked expanded.
                        data.setExpanded(false);
                        ret.add(data);
                    } catch (Exception e) {
                        Logger.error(TAG, "Exception!!!", e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Returns one legacy notification with its image URLs from column 2 of imageurl. It is null
     * when the id is absent, or when updated or month fail to parse.
     */
    public NotificationHistoryData getNotificationHistoryData(String notificationId) {
        NotificationHistoryData ret = null;
        Cursor c = null, c1 = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_NOTIFICATION);
            String query = "SELECT * FROM " + TABLE_NOTIFICATION + " WHERE id = ?";
            c1 = _db.rawQuery(query, new String[]{String.valueOf(notificationId)});

            if (c1 != null && c1.getCount() == 1) {
                c1.moveToFirst();
                String id = c1.getString(0);
                String owner = c1.getString(1);
                String ownerInfo = c1.getString(2);
                String title = c1.getString(3);
                String description = c1.getString(4);
                String updated = c1.getString(5);
                String month = c1.getString(6);

                List<String> imageUrls = new ArrayList<>();
                _db.execSQL(CREATE_TABLE_IMAGE_URL);
                String query2 = "SELECT * FROM " + TABLE_IMAGE_URL + " WHERE " + KEY_FK_NOTIFICATION_ID + " = ?";
                c = _db.rawQuery(query2, new String[]{String.valueOf(id)});
                if (c != null && c.getCount() > 0) {
                    while (c.moveToNext()) {
                        imageUrls.add(c.getString(2));
                    }
                }

                ret = new NotificationHistoryData();
                ret.setId(id);
                ret.setOwnerId(owner);
                ret.setOwnerInfo(ownerInfo);
                ret.setTitle(title);
                ret.setDescription(description);
                ret.setUpdated(Long.parseLong(updated));
                ret.setMonth(Long.parseLong(month));
                ret.setImageUrls(imageUrls);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
            ret = null;
        } finally {
            if (c1 != null) c1.close();
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Assembles a hotel push from its hotel_notification row, its image, attachment and thumbnail
     * URLs, and the view type, title and description from pushaux. All reads run in one
     * transaction that is marked successful only when the row was found. Returns null when the id
     * is missing or a read throws, for example when inserted is not a number.
     */
    public HistoryNotificationItem getHistoryHotelNotificationItem(String id) {
        HistoryNotificationItem ret = null;
        Cursor c = null, c1 = null, c2 = null, c3 = null, c4 = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            // The transaction also covers the CREATE TABLE statements below, so when the id is not
            // found they are rolled back with it.
            _db.beginTransaction();
            _db.execSQL(CREATE_TABLE_HOTEL_NOTIFICATION);
            String query = "SELECT * FROM " + TABLE_HOTEL_NOTIFICATION + " WHERE id = ?";
            c1 = _db.rawQuery(query, new String[]{String.valueOf(id)});

            if (c1 != null && c1.getCount() == 1) {
                c1.moveToFirst();
                String ntfId = c1.getString(0);
                String ownerId = c1.getString(1);
                String ownerInfo = c1.getString(2);
                String updated = c1.getString(3);
                String inserted = c1.getString(4);
                String dateRead = c1.getString(5);
                String wasStatisticSent = c1.getString(6);

                ret = new HistoryNotificationItem();
                Notification not = new Notification();
                not.setId(ntfId);
                not.setOwnerId(ownerId);
                not.setOwnerInfo(ownerInfo);
                not.setUpdated(Long.parseLong(updated));

                List<String> imageUrls = new ArrayList<>();
                _db.execSQL(CREATE_TABLE_IMAGE_URL);
                String query2 = "SELECT * FROM " + TABLE_IMAGE_URL + " WHERE " + KEY_FK_NOTIFICATION_ID + " = ?";
                c = _db.rawQuery(query2, new String[]{String.valueOf(ntfId)});
                if (c != null && c.getCount() > 0) {
                    while (c.moveToNext()) {
                        imageUrls.add(c.getString(2));
                    }
                }
                not.setImageUrls(imageUrls);

                List<String> attachUrls = new ArrayList<>();
                _db.execSQL(CREATE_TABLE_ATTACH_URL);
                String query3 = "SELECT * FROM " + TABLE_ATTACH_URL + " WHERE " + KEY_FK_NOTIFICATION_ID + " = ?";
                c2 = _db.rawQuery(query3, new String[]{String.valueOf(ntfId)});
                if (c2 != null && c2.getCount() > 0) {
                    while (c2.moveToNext()) {
                        attachUrls.add(c2.getString(2));
                    }
                }
                not.setAttachmentUrls(attachUrls);

                List<String> thumbUrls = new ArrayList<>();
                _db.execSQL(CREATE_TABLE_ATTACH_THUMB_URL);
                String query4 = "SELECT * FROM " + TABLE_ATTACH_THUMB_URL + " WHERE " + KEY_FK_NOTIFICATION_ID + " = ?";
                c3 = _db.rawQuery(query4, new String[]{String.valueOf(ntfId)});
                if (c3 != null && c3.getCount() > 0) {
                    while (c3.moveToNext()) {
                        thumbUrls.add(c3.getString(2));
                    }
                }
                not.setAttachmentThumbUrls(thumbUrls);

                _db.execSQL(CREATE_TABLE_PUSH_AUX);
                String query1 = "SELECT * FROM " + TABLE_PUSH_AUX + " WHERE " + KEY_PK_ID + " = ?";
                c4 = _db.rawQuery(query1, new String[]{String.valueOf(ntfId)});
                if (c4 != null && c4.getCount() > 0) {
                    if (c4.moveToNext()) {
                        // stored view type: 0 default, 1 gallery, 2 attach
                        long type = c4.getLong(1);
                        // A stored type outside 0 to 2 leaves the view type unset.
                        if (type == 0L)
                            not.setViewType(Notification.PUSH_VIEW_TYPE.DEFAULT);
                        if (type == 1L)
                            not.setViewType(Notification.PUSH_VIEW_TYPE.GALLERY);
                        if (type == 2L)
                            not.setViewType(Notification.PUSH_VIEW_TYPE.ATTACH);
                        // Columns 3 and 4 are title and description; the JSON in column 2 is not
                        // read here.
                        String title = c4.getString(3);
                        String descr = c4.getString(4);
                        if (title != null) not.setTitle(title);
                        if (descr != null) not.setDescription(descr);
                    }
                }

                // An inserted value that does not parse throws to the outer catch, and the method
                // returns null. dateRead below is handled more leniently.
                ret.inserted = Long.parseLong(inserted);
                try {
                    ret.dateRead = Long.parseLong(dateRead);
                } catch (NumberFormatException nfe) {
                    // dateRead stays unset when the stored value is not a number
                }
                // Gives false for the text 'null' or for anything other than 'true'.
                ret.wasStatisticSent = Boolean.parseBoolean(wasStatisticSent);
                ret.notification = not;
                _db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
            ret = null;
        } finally {
            if (c1 != null) c1.close();
            if (c != null) c.close();
            if (c2 != null) c2.close();
            if (c3 != null) c3.close();
            if (c4 != null) c4.close();
            // Matches the beginTransaction above. Ending without setTransactionSuccessful rolls
            // the transaction back.
            _db.endTransaction();
        }
        return ret;
    }

    /**
     * Lists hotel pushes newest first with only their base columns. URLs, view type, title and
     * description are not loaded here; only getHistoryHotelNotificationItem loads them. A row with
     * a non-numeric inserted or updated is logged and skipped.
     */
    public List<HistoryNotificationItem> getAllHotelNotifications() {
        List<HistoryNotificationItem> ret = new ArrayList<>();
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_HOTEL_NOTIFICATION);
            String query = "SELECT * FROM " + TABLE_HOTEL_NOTIFICATION + " ORDER BY " + COLUMN_UPDATED + " DESC";
            c = _db.rawQuery(query, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    try {
                        String ntfId = c.getString(0);
                        String ownerId = c.getString(1);
                        String ownerInfo = c.getString(2);
                        String updated = c.getString(3);
                        String inserted = c.getString(4);
                        String dateRead = c.getString(5);
                        String wasStatisticSent = c.getString(6);

                        HistoryNotificationItem item = new HistoryNotificationItem();
                        item.inserted = Long.parseLong(inserted);
                        // The 'null' text comes from insertHotelNotification storing
                        // String.valueOf of a null dateRead.
                        if (dateRead != null && !dateRead.equals("null")) {
                            item.dateRead = Long.parseLong(dateRead);
                        }
                        item.wasStatisticSent = Boolean.parseBoolean(wasStatisticSent);

                        Notification not = new Notification();
                        not.setId(ntfId);
                        not.setOwnerId(ownerId);
                        not.setOwnerInfo(ownerInfo);
                        not.setUpdated(Long.parseLong(updated));

                        item.notification = not;
                        ret.add(item);
                    } catch (Exception e) {
                        Logger.error(TAG, "Exception!!!", e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Writes only dateRead and wasStatisticSent of an existing row, and only those that are
     * non-null; image URLs are not touched. An id with no row does nothing, and errors are logged.
     */
    public void updateHotelNotificationAndImageUrls(HistoryNotificationItem item) {
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_HOTEL_NOTIFICATION);
            String id = item.notification.getId();
            String sql;
            sql = "SELECT * FROM " + TABLE_HOTEL_NOTIFICATION + " WHERE " + KEY_PK_ID + " = ?";
            c = _db.rawQuery(sql, new String[]{String.valueOf(id)});
            if (c.getCount() == 1) {
                updateHotelNotification(item.notification.getId(), item.dateRead, item.wasStatisticSent);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Replaces a hotel push. deleteHotelNotificationIfExist first removes the id from all five
     * tables in its own committed transaction. One transaction then inserts the base row, every
     * image, attachment and thumbnail URL, and the pushaux row. Any failure is logged, rolled back
     * and rethrown; the earlier delete stays committed, so the id is then absent.
     */
    public void insertHotelNotification(HistoryNotificationItem item, String jsonValue) {
        // first of all deleteIfExist in order to remove the old data
        deleteHotelNotificationIfExist(item.notification.getId());

        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.beginTransaction();
            _db.execSQL(CREATE_TABLE_HOTEL_NOTIFICATION);
            String id = item.notification.getId();
            String query = "SELECT * FROM " + TABLE_HOTEL_NOTIFICATION + " WHERE " + KEY_PK_ID + " = ?";
            c = _db.rawQuery(query, new String[]{String.valueOf(id)});
            if (c == null || c.getCount() == 0) {

                String ntfId = item.notification.getId();
                String ownerId = item.notification.getOwnerId();
                String ownerInfo = item.notification.getOwnerInfo();
                String updated = String.valueOf(item.notification.getUpdated());
                String inserted = String.valueOf(item.inserted);
                // A null dateRead or wasStatisticSent is stored as the text 'null', which the
                // readers handle.
                String dateRead = String.valueOf(item.dateRead);
                String wasStatisticSent = String.valueOf(item.wasStatisticSent);

                insertHotelNotification(ntfId, ownerId, ownerInfo, updated, inserted, dateRead, wasStatisticSent);

                List<String> imageUrls = item.notification.getImageUrls();
                if (imageUrls != null) {
                    for (String url : imageUrls)
                        insertImageUrl(item.notification.getId(), url);
                }

                List<String> attachUrls = item.notification.getAttachmentUrls();
                if (attachUrls != null) {
                    for (String url : attachUrls)
                        insertAttachUrl(item.notification.getId(), url);
                }

                List<String> thumbAttachUrls = item.notification.getAttachmentThumbUrls();
                if (thumbAttachUrls != null) {
                    for (String url : thumbAttachUrls)
                        insertAttachThumbUrl(item.notification.getId(), url);
                }

                // stored view type: 0 default, 1 gallery, 2 attach
                long viewTypeLong = 0L;
                // GALLERY maps to 1, ATTACH to 2, and anything else, null included, to 0.
                // getHistoryHotelNotificationItem maps the numbers back.
                if (item.notification.getViewType() != null) {
                    if (item.notification.getViewType() == Notification.PUSH_VIEW_TYPE.GALLERY)
                        viewTypeLong = 1L;
                    if (item.notification.getViewType() == Notification.PUSH_VIEW_TYPE.ATTACH)
                        viewTypeLong = 2L;
                }

                String title = item.notification.getTitle();
                String description = item.notification.getDescription();
                insertPushAux(ntfId, viewTypeLong, jsonValue, title, description);
            }
            // Also marked successful when the id was still present and nothing was inserted.
            _db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
            throw e;
        } finally {
            if (c != null) c.close();
            _db.endTransaction();
        }
    }

    /**
     * Stores a push of the legacy list with its image URLs, unless its id is already stored. A
     * null item throws inside the transaction, is logged, and the transaction is rolled back.
     */
    public void insertNotificationAndImageUrls(NotificationItem item) {

        Cursor c = null;
        try {
            try {
                if (_db == null || !_db.isOpen()) {
                    _db = dbHelper.getWritableDatabase();
                }
                _db.beginTransaction();

                _db.execSQL(CREATE_TABLE_NOTIFICATION); // In case the table does not exist, create it.

                Objects.requireNonNull(item);
                Notification not = item.notification;
                String query = "SELECT COUNT(*) FROM " + TABLE_NOTIFICATION + " WHERE " + KEY_PK_ID + " = ?";
                // COUNT(*) always returns one row, so the real test is the count at column 0.
                c = _db.rawQuery(query, new String[]{not.getId()});

                if (c != null && c.getCount() == 1) {
                    c.moveToFirst(); // get the first row returned from the cursor
                    if (c.getInt(0) == 0) { // checks the returned count
                        // month holds the start of the notification's month, the key of the month groups
                        java.util.Calendar month = java.util.Calendar.getInstance();
                        month.setTimeInMillis(not.getUpdated());
                        // Example: an updated time on day 17 at 15:42 becomes day 1 at
                        // 00:00:00.000 of the same month, in the device's default time zone.
                        month.set(month.get(java.util.Calendar.YEAR), month.get(java.util.Calendar.MONTH), 1, 0, 0, 0);
                        month.set(java.util.Calendar.MILLISECOND, 0);
                        insertNotification(not.getId(), not.getOwnerId(), not.getOwnerInfo(), not.getTitle(), not.getDescription(),
                                String.valueOf(not.getUpdated()), String.valueOf(month.getTimeInMillis()));
                        if (not.getImageUrls() != null) {
                            for (String url : not.getImageUrls())
                                insertImageUrl(not.getId(), url);
                        }
                    }
                }
                // Reached only when nothing threw. The inner catch swallows errors, so on failure
                // the outer finally ends the transaction rolled back.
                _db.setTransactionSuccessful();
            } catch (Exception e) {

                Logger.error(TAG, "Exception!!!", e);
            }

        } finally {
            if (c != null) c.close();

            _db.endTransaction();
        }

    }

    /**
     * Insert rows into the various tables
     */

    private void insertBTContacts(String time, String data1, String data2, String data3) throws SQLException {
        ContentValues values = createContentValuesForBTContacts(time, data1, data2, data3);
        _db.insertOrThrow(TABLE_CONTACTED_BT_DEVICES, null, values);
    }

    /**
     * Throws SQLException when the id already exists; each counter method looks its key up first.
     */
    private void insertPartnerStatistics(String id, String param1, String param2, String param3,
                                         String param4, String param5, String param6, String param7, String param8)
            throws SQLException {
        ContentValues values = createContentValuesForPartnerStatistics(id, param1, param2, param3, param4, param5, param6, param7, param8);
        _db.insertOrThrow(TABLE_CP_STATISTICS, null, values);
    }

    private void insertNotification(String id, String owner, String ownerInfo, String title,
                                    String description, String updated, String month)
            throws SQLException {
        ContentValues values = createContentValuesForNotification(id, owner, ownerInfo, title, description, updated, month);
        _db.insertOrThrow(TABLE_NOTIFICATION, null, values);
    }

    private void insertHotelNotification(String id, String ownerId, String ownerInfo,
                                         String updated, String inserted, String dateRead, String wasStatisticSent)
            throws SQLException {
        ContentValues values = createContentValuesForHotelNotification(id, ownerId, ownerInfo, updated, inserted, dateRead, wasStatisticSent);
        _db.insertOrThrow(TABLE_HOTEL_NOTIFICATION, null, values);
    }

    /**
     * Creates the table before inserting. id is the primary key, so a second row for the same push
     * throws.
     */
    private void insertPushAux(String id, long type, String json, String title, String description) throws SQLException {
        _db.execSQL(CREATE_TABLE_PUSH_AUX);
        ContentValues values = createContentValuesForPushAux(id, type, json, title, description);
        _db.insertOrThrow(TABLE_PUSH_AUX, null, values);
    }

    /**
     * Each call adds a new AUTOINCREMENT row, so the same URL given twice is stored twice.
     */
    private void insertImageUrl(String notificationId, String thumb) throws SQLException {
        _db.execSQL(CREATE_TABLE_IMAGE_URL);
        ContentValues values = createContentValuesForImageUrl(notificationId, thumb);
        _db.insertOrThrow(TABLE_IMAGE_URL, null, values);
    }

    private void insertAttachUrl(String notificationId, String attach) throws SQLException {
        _db.execSQL(CREATE_TABLE_ATTACH_URL);
        ContentValues values = createContentValuesForAttach(notificationId, attach);
        _db.insertOrThrow(TABLE_ATTACH_URL, null, values);
    }

    private void insertAttachThumbUrl(String notificationId, String attach) throws SQLException {
        _db.execSQL(CREATE_TABLE_ATTACH_THUMB_URL);
        ContentValues values = createContentValuesForAttachThumb(notificationId, attach);
        _db.insertOrThrow(TABLE_ATTACH_THUMB_URL, null, values);
    }

    /**
     * update various tables(items of db)
     */
    private void updateHotelNotification(String notificationId, Long dateRead, Boolean wasStatisticSent)
            throws SQLException {
        // Null arguments stay null, so createContentValuesForHotelNotification2 leaves those
        // columns out.
        String d = dateRead == null ? null : String.valueOf(dateRead);
        String w = wasStatisticSent == null ? null : String.valueOf(wasStatisticSent);
        ContentValues values = createContentValuesForHotelNotification2(d, w);
        String whereClause = KEY_PK_ID + " = ?";
        _db.update(TABLE_HOTEL_NOTIFICATION, values, whereClause, new String[]{String.valueOf(notificationId)});
    }

    /**
     * Delete rows from the various tables
     */

    public void deleteOldBTContacts(int daysInt) {
        // Removes every btdevices row older than daysInt days, compared to the second, and sent
        // markers are removed by their own time. Rows whose time Datetime() cannot parse give NULL
        // and are kept.
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_CONTACTED_BT_DEVICES);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            Date now = new Date(System.currentTimeMillis() - daysInt * 24L * 60 * 60 * 1000);
            String whereClause = "Datetime(" + COLUMN_TIME + ") < ?";
            String[] whereArgs = new String[]{sdf.format(now)};
            _db.delete(TABLE_CONTACTED_BT_DEVICES, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Only the base row is removed; the URL and pushaux rows for the id remain, unlike in
     * deleteHotelNotificationIfExist.
     */
    public void deleteHistoryHotelNotificationItem(String id) {
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_HOTEL_NOTIFICATION);
            _db.delete(TABLE_HOTEL_NOTIFICATION, " " + KEY_PK_ID + " = ?", new String[]{id});
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Deletes the child tables first and then the base row, all in one transaction; a failure is
     * logged and everything rolls back. It runs before, and outside, the transaction of
     * insertHotelNotification.
     */
    private void deleteHotelNotificationIfExist(String id) {
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.beginTransaction();
            _db.execSQL(CREATE_TABLE_HOTEL_NOTIFICATION);
            _db.execSQL(CREATE_TABLE_IMAGE_URL);
            _db.execSQL(CREATE_TABLE_ATTACH_URL);
            _db.execSQL(CREATE_TABLE_ATTACH_THUMB_URL);
            _db.execSQL(CREATE_TABLE_PUSH_AUX);
            _db.delete(TABLE_IMAGE_URL, " " + KEY_FK_NOTIFICATION_ID + " = ?", new String[]{id});
            _db.delete(TABLE_ATTACH_URL, " " + KEY_FK_NOTIFICATION_ID + " = ?", new String[]{id});
            _db.delete(TABLE_ATTACH_THUMB_URL, " " + KEY_FK_NOTIFICATION_ID + " = ?", new String[]{id});
            _db.delete(TABLE_PUSH_AUX, " " + KEY_PK_ID + " = ?", new String[]{id});
            _db.delete(TABLE_HOTEL_NOTIFICATION, " " + KEY_PK_ID + " = ?", new String[]{id});
            _db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            _db.endTransaction();
        }
    }

    /**
     * True only when exactly one row matches, which, with id as the primary key, means the id is
     * stored.
     */
    public boolean isHotelNotificationExistInDB(String id) {
        Cursor c = null;
        boolean isExist = false;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_HOTEL_NOTIFICATION);
            String query = "SELECT * FROM " + TABLE_HOTEL_NOTIFICATION + " WHERE id = ?";
            c = _db.rawQuery(query, new String[]{String.valueOf(id)});
            if (c != null && c.getCount() == 1) {
                isExist = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return isExist;
    }

    /**
     * Returns the newest updated value of the legacy table as epoch milliseconds, read from column
     * 5. It is 0 when the table is empty or on error.
     */
    public long getMaxTimestamp() {
        Cursor c = null;
        try {
            if (_db == null || !_db.isOpen()) {
                _db = dbHelper.getWritableDatabase();
            }
            _db.execSQL(CREATE_TABLE_NOTIFICATION);
            String sql = "SELECT * FROM " + TABLE_NOTIFICATION + " Order by " + COLUMN_UPDATED + " DESC Limit 1";
            c = _db.rawQuery(sql, null);

            if (c != null && c.getCount() == 1) {
                c.moveToFirst();
                return Long.valueOf(c.getString(5));
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        } finally {
            if (c != null) c.close();
        }
        return 0;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Every caller shares it
     * and its database handle, which is never closed here.
     */
    public static synchronized PushHistoryDB getInstance() {
        if (instance == null) {
            instance = new PushHistoryDB();
        }
        return instance;
    }

}
