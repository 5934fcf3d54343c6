/*
 * Lists and removes the app's content downloads through Android's DownloadManager and deletes
 * matching files in the app folder. getDownloadsFromProvider turns each system download into a
 * Download whose text joins the title, description, local URI and a state word. cleanSystemDM
 * matches names against that text to remove system entries, then against file names to delete
 * local bases. A separate concurrent map records the downloads the app started, and
 * clearAllDownload only empties that map.
 */
package com.cyrotia.audioguide.data.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.json.JsonRequestHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.NetworkUtils;

/** The app's offline content downloads, run by the system's download manager. */
public final class DMDownloadManager {

    private static final DMDownloadManager INSTANCE = new DMDownloadManager();
    /** The downloads this app started, by the file they write. */
    private final Map<String, IDownload> downloads = new ConcurrentHashMap<>();

    /**
     * An immutable pair of the system id and the text that toString returns and cleanSystemDM
     * searches.
     */
    private static final class Download implements IDownload {
        final long id;
        final String text;

        Download(long id, String text) {
            this.id = id;
            this.text = text;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static DMDownloadManager getInstance() {
        return INSTANCE;
    }

    public DownloadManager getDownloadManager() {
        // Fetched from the application context on each call.
        return (DownloadManager) AGApplication.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public Map<String, IDownload> getDownloads() {
        // The live map, not a copy, so changes made by callers show up here.
        return downloads;
    }

    /** Every download the system knows of, as "title description local file STATE". */
    public List<IDownload> getDownloadsFromProvider() {
        List<IDownload> list = new ArrayList<>();
        // An empty query matches every download the system keeps for this app. Try-with-resources
        // skips close when query returns null, and the loop also checks for null.
        try (Cursor cursor = getDownloadManager().query(new DownloadManager.Query())) {
            while (cursor != null && cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // The state word is chosen as follows: anything neither successful nor failed,
                // including pending and paused downloads, is reported as RUNNING.
                String text = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)) + " "
                        + cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION)) + " "
                        + cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)) + " "
                        + (status == DownloadManager.STATUS_SUCCESSFUL ? "FINISHED" : status == DownloadManager.STATUS_FAILED ? "FAILED" : "RUNNING");
                list.add(new Download(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)), text));
            }
        }
        return list;
    }

    /**
     * Removes the downloads of the named contents: the system's downloads and the bases in the
     * app's folder whose name holds a name and ends with extension, with what the download of
     * each base stored beside it (JsonRequestHelper.deleteDownload).
     */
    public void cleanSystemDM(List<String> names, String extension) {
        for (IDownload download : getDownloadsFromProvider()) {
            for (String name : names) {
                // Both tests are substring checks over the whole text, so a name can match in the
                // title, description or URI; for example, "abc" with ".mbtiles" removes a download
                // whose local URI ends in abc.mbtiles.
                if (download.toString().contains(name) && download.toString().contains(extension)) getDownloadManager().remove(download.getId());
            }
        }
        File[] files = new File(NetworkUtils.getStoragePath()).listFiles();
        // listFiles gives null when the folder is missing or can't be listed, and then there is
        // nothing local to delete.
        if (files == null) return;
        for (File file : files) {
            for (String name : names) {
                // Called once for each matching name, so a file whose name holds two of the names
                // is handed over twice.
                if (file.getName().contains(name) && file.getName().endsWith(extension)) JsonRequestHelper.deleteDownload(file, name);
            }
        }
    }

    /** Forgets the downloads this app started. */
    public void clearAllDownload() {
        // The system's downloads and the files on disk stay as they are.
        downloads.clear();
    }
}
