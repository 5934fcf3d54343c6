/*
 * Opens a comments SQLite file under the storage path whose creation only triggers a background
 * sync of user data. When the file is first created, onCreate starts PullUserDataTask, which asks
 * the UserDb instance for a one-shot push and pull over REST; no tables are created.
 */
package com.cyrotia.audioguide.data.sqllite;

import utils.NetworkUtils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.couch.UserDb;

import java.io.File;

import logging.Logger;

public class CommentDBHelper extends SQLiteOpenHelper {

    private static final String PATH = NetworkUtils.getStoragePath() + File.separator;
    private static final String DATABASE_NAME = "myguidecommentsdb";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_FULL_NAME = PATH + DATABASE_NAME + ".sqlite";


    private static final String TAG = "HotelInfoLoginActivity";


    /**
     * Runs only when the file does not yet exist, so later opens start no sync.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        UserDb userDB = UserDb.getInstance(AGApplication.instance.getApplicationContext());
        // The constructor arguments are ignored; the task takes no input and produces no result.
        PullUserDataTask task = new PullUserDataTask(null, null, null);
        task.execute();
    }

    public CommentDBHelper(Context context) {
        super(context, DATABASE_FULL_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
    public class PullUserDataTask extends AsyncTask<Void, Void, Void> {

        public PullUserDataTask(Void params, Void progress, Void result) {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(Void unused) { }

        @Override
        public void onProgressUpdate(Void... progress) { }

        @Override
        public Void doInBackground(Void... params) {
            try {
                Context context = AGApplication.instance.getApplicationContext();
                // If UserDb.getInstance yields null the sync is skipped; an exception is logged
                // and swallowed, and the task returns null either way.
                if (UserDb.getInstance(context) != null) {
                    UserDb.getInstance(context).tryOneShotPushPullViaRest();
                }
            } catch (Exception ex) {
                Logger.error(TAG, "Exception!!!", ex);
            }
            return null;
        }
    }
}
