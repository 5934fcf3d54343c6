/*
 * Creates and migrates the SQLite chat database, holding hotels, users, chat rooms, room
 * membership and messages, in a file under the app's storage path. Foreign keys are switched on
 * for each connection before onCreate or onUpgrade runs, so the references declared between tables
 * are enforced. Fresh installs get the version 4 schema directly. Older files reach version 4 by
 * adding columns, after which each chat room's old general flag is turned into a type value.
 */
package com.cyrotia.audioguide.data.sqllite;

import utils.NetworkUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;

public class ChatDBHelper extends SQLiteOpenHelper {

    private static final String PATH = NetworkUtils.getStoragePath() + File.separator;
    private static final String DATABASE_NAME = "chatdb";
    /**
     * Raising this needs a matching step in onUpgrade and the new columns in the create
     * statements.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * The full path is passed as the database name, so the file lives under the storage path
     * rather than the default database folder.
     */
    public static final String DATABASE_FULL_NAME = PATH + DATABASE_NAME + ".sqlite";
    private static final String TAG = "ChatDBHelper";

    public ChatDBHelper(Context context) {
        super(context, DATABASE_FULL_NAME, null, DATABASE_VERSION);
    }

    // Enable foreign key constraints
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off by default; onConfigure runs on every open, before create
        // or upgrade.
        db.setForeignKeyConstraintsEnabled(true);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is created after the tables it references: hotels and users first, then
        // rooms, membership and messages.
        db.execSQL(CREATE_TABLE_CHAT_HOTELS);
        db.execSQL(CREATE_TABLE_USER);
        db.execSQL(CREATE_TABLE_CHAT_ROOM);
        db.execSQL(CREATE_TABLE_CHAT_ROOM_USER);
        db.execSQL(CREATE_TABLE_MESSAGE);
    }


    // Chat Database Structure
    private static final String TABLE_CHAT_HOTELS = "chat_hotels";
    /**
     * Flags such as allowed are stored as text; columns typed Long get SQLite numeric affinity
     * because the type name contains no INT.
     */
    private static final String CREATE_TABLE_CHAT_HOTELS = "CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_HOTELS + " (" +
            "id VARCHAR primary key, " +
            "name VARCHAR, " +
            "allowed VARCHAR, " +
            "last_message Long, " +
            "call_allowed VARCHAR" +
            ");";

    private static final String TABLE_USER = "user";
    private static final String CREATE_TABLE_USER = "CREATE TABLE IF NOT EXISTS " + TABLE_USER + " (" +
            "id VARCHAR primary key, " +
            "nickname VARCHAR, " +
            "customnickname VARCHAR, " +
            "datecreated Long, " +
            "me VARCHAR, " +
            "public_key VARCHAR, " +
            " sent VARCHAR, " +
            "first_name VARCHAR, " +
            "last_name VARCHAR, " +
            "company VARCHAR, " +
            "admin_by_hotel_id VARCHAR" +
            ");";

    private static final String TABLE_CHAT_ROOM = "chatroom";
    /**
     * In this column order general is index 3, which the upgrade reads by position; status and
     * type default to 0.
     */
    private static final String CREATE_TABLE_CHAT_ROOM = "CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_ROOM + " (" +
            "id VARCHAR primary key, " +
            "name VARCHAR, " +
            "customname VARCHAR, " +
            "general VARCHAR, " +
            "datecreated Long, " +
            " owner_id VARCHAR, " +
            "hotel_id VARCHAR, " +
            "sent VARCHAR, " +
            "public_key VARCHAR, " +
            "status Long default 0, " +
            "type Long default 0, " +
            " FOREIGN KEY (hotel_id) REFERENCES " + TABLE_CHAT_HOTELS + " (id)"
            +");";

    private static final String TABLE_CHAT_ROOM_USER = "chatroom_user";
    /**
     * There is no primary key, so nothing here stops the same room and user pair being stored
     * twice.
     */
    private static final String CREATE_TABLE_CHAT_ROOM_USER = "CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_ROOM_USER + " (" +
            "chatroom_id VARCHAR, " +
            "user_id VARCHAR, " +
            "datetime Long, " +
            "hotel_id VARCHAR, " +
            "sent VARCHAR, " +
            "private_chatroom_key VARCHAR, " +
            "status Long default 0, " +
            " FOREIGN KEY (chatroom_id) REFERENCES " + TABLE_CHAT_ROOM + " (id)," +
            " FOREIGN KEY (user_id) REFERENCES " + TABLE_USER + " (id), " +
            " FOREIGN KEY (hotel_id) REFERENCES " + TABLE_CHAT_HOTELS + " (id)" +
            ");";;

    private static final String TABLE_MESSAGE = "message";
    /**
     * With foreign keys on, a message row needs its sender, room and hotel ids to exist in their
     * tables or be null.
     */
    private static final String CREATE_TABLE_MESSAGE = "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGE + " ("+
            "id VARCHAR primary key, " +
            "datecreated Long, " +
            "datereceived Long, " +
            "datereceivedlocal Long, " +
            "content VARCHAR, " +
            "type VARCHAR, " +
            "duration VARCHAR, " +
            " chatroom_id VARCHAR, " +
            "sender_id VARCHAR, " +
            "hotel_id VARCHAR, " +
            "sent VARCHAR, " +
            "sent_media VARCHAR, " +
            "read VARCHAR, " +
            "decrypted VARCHAR, " +
            "removed VARCHAR, " +
            " FOREIGN KEY (sender_id) REFERENCES " + TABLE_USER + " (id), " +
            " FOREIGN KEY (chatroom_id) REFERENCES " + TABLE_CHAT_ROOM + " (id)," +
            " FOREIGN KEY (hotel_id) REFERENCES " + TABLE_CHAT_HOTELS + " (id)" +
            ");";


    // Upgrading Database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: from 1 all three blocks run, from 2 the last two, from 3 only the
        // last; newVersion is 4 whenever this class opens the file.
        if (oldVersion == 1 && (newVersion == 2 || newVersion == 3 || newVersion == 4)) {
            db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN first_name VARCHAR");
            db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN last_name VARCHAR");
            db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN company VARCHAR");
        }
        if ((oldVersion == 1 || oldVersion == 2) && (newVersion == 3 || newVersion == 4)) {
            db.execSQL("ALTER TABLE " + TABLE_CHAT_HOTELS + " ADD COLUMN call_allowed VARCHAR");
        }
        // Each ALTER adds a column the version 4 create statements already contain, so upgraded
        // and fresh files end up with the same columns, though added ones sit at the end.
        if (oldVersion < 4 && newVersion == 4) {
            // add status field to chatroom_user
            db.execSQL("ALTER TABLE " + TABLE_CHAT_ROOM_USER + " ADD COLUMN status Long DEFAULT 0");
            // add status field to chatroom
            db.execSQL("ALTER TABLE " + TABLE_CHAT_ROOM + " ADD COLUMN status Long DEFAULT 0");
            // add type field to chatroom
            db.execSQL("ALTER TABLE " + TABLE_CHAT_ROOM + " ADD COLUMN type Long DEFAULT 0");
            // add removed field to message
            db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN removed VARCHAR");
            // add admin_by_hotel_id field to user
            db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN admin_by_hotel_id VARCHAR");

            // convert the general flag of chatrooms to chatroom types
            Map<String, String> keys = new HashMap<>();
            // Ids and general values are collected and the cursor closed before any row is
            // updated.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CHAT_ROOM, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        keys.put(cursor.getString(0), cursor.getString(3));
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                Logger.error(TAG, "Exception!!!", ex);
            } finally {
                // A read failure is logged and the rooms gathered so far are still converted.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            ContentValues cv = new ContentValues();
            // All type updates share one transaction; if one throws, the error is logged and none
            // are committed because setTransactionSuccessful is skipped.
            db.beginTransaction();
            try {
                for (String id: keys.keySet()) {
                    cv.clear();
                    String key = keys.get(id);
                    // A general of true becomes type 1, any other non-null text type 2, and null
                    // leaves the default 0; for example false gives 2.
                    if (key != null) {
                        if (key.equals("true")) {
                            cv.put("type", 1L);
                        } else {
                            cv.put("type", 2L);
                        }
                        db.update(TABLE_CHAT_ROOM, cv, "id = ?", new String[] {id});
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                Logger.error(TAG, "Exception!!!", ex);
            } finally {
                db.endTransaction();
            }
        }
    }

}
