/*
 * Keeps a device-local SQLite log of user actions and later moves it in bulk to UserDb.
 * saveActionLog appends one row per action. moveTrackerDataToUserDb reads every row in date order,
 * passes them to UserDb.saveActionLogs and then empties the table. getInstance hands out one
 * shared helper per process.
 */
package com.cyrotia.audioguide.data.couch;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrotia.mtg.model.mobile.ActionLog;

/** The user's local store: the log of what the user opened, kept on the device. */
public final class UserCacheDb extends SQLiteOpenHelper {

    public static final String DB_NAME = "usercache.db";
    private static UserCacheDb instance;

    private UserCacheDb(Context context) {
        // Keeps the application context so that this long-lived helper holds on to no screen; the
        // schema is version 1 with the default cursor factory.
        super(context.getApplicationContext(), DB_NAME, null, 1);
    }

    /**
     * Synchronized so that two threads cannot build two helpers on the same file.
     */
    public static synchronized UserCacheDb getInstance(Context context) {
        if (instance == null) instance = new UserCacheDb(context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here is what the move step relies on when it reads columns 0 to 3 by
        // index.
        db.execSQL("CREATE TABLE action_log (date INTEGER, object_type TEXT, object_action TEXT, object_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveActionLog(ActionLog log) {
        ContentValues values = new ContentValues();
        values.put("date", log.getDate());
        // Enums are stored by name and rebuilt with valueOf, so renaming a constant makes the old
        // rows fail to read.
        values.put("object_type", log.getObjecttype() == null ? null : log.getObjecttype().name());
        values.put("object_action", log.getObjectAction() == null ? null : log.getObjectAction().name());
        values.put("object_id", log.getObjectId());
        getWritableDatabase().insert("action_log", null, values);
    }

    /** Hands the logged actions over to the user's database (UserDb) and empties the log here. */
    public void moveTrackerDataToUserDb() {
        UserDb userDb = UserDb.getInstance(com.cyrotia.audioguide.AGApplication.appContext);
        java.util.List<ActionLog> logs = new java.util.ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        // A null projection returns every column in table order, and sorting by date hands the
        // logs over oldest first.
        try (android.database.Cursor cursor = db.query("action_log", null, null, null, null, null, "date")) {
            while (cursor.moveToNext()) {
                ActionLog log = new ActionLog();
                log.setDate(cursor.getLong(0));
                // A stored null leaves the field unset and never reaches valueOf, which rejects
                // null.
                if (!cursor.isNull(1)) log.setObjecttype(ActionLog.ObjectType.valueOf(cursor.getString(1)));
                if (!cursor.isNull(2)) log.setObjectAction(ActionLog.ObjectAction.valueOf(cursor.getString(2)));
                log.setObjectId(cursor.getString(3));
                logs.add(log);
            }
        }
        userDb.saveActionLogs(logs);
        // The rows are deleted only after the hand-over, so an exception while reading or saving
        // leaves them for a later attempt.
        db.delete("action_log", null, null);
    }
}
