/*
 * Opens a push-history SQLite file at version 1 under the storage path; creation and upgrade add
 * nothing, so the file starts with no tables.
 */
package com.cyrotia.audioguide.data.sqllite;

import utils.NetworkUtils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class PushHistoryDBHelper extends SQLiteOpenHelper {

    private static final String PATH = NetworkUtils.getStoragePath() + File.separator;
    private static final String DATABASE_NAME = "pushhistorydb";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_FULL_NAME = PATH + DATABASE_NAME + ".sqlite";

    public PushHistoryDBHelper(Context context) {
        super(context, DATABASE_FULL_NAME, null, DATABASE_VERSION);
    }

    /**
     * The new file gets no tables here, and with version 1 onUpgrade is not called.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
