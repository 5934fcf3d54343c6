/*
 * Lists the table names of an SQLite file by querying sqlite_master over a read-only connection.
 */
package com.cyrotia.audioguide.data.sqllite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Looks into the app's SQLite files. */
public final class SQLiteHelper {

    private SQLiteHelper() {
    }

    /** The names of the tables of the database file; none when it does not exist. */
    public static List<String> listOfTableNames(String dbPath) {
        List<String> names = new ArrayList<>();
        // Checked first because opening a missing file read-only throws instead of creating it.
        if (!new File(dbPath).exists()) return names;
        // Try-with-resources closes the cursor and then the database, also when the query throws.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        }
        return names;
    }
}
