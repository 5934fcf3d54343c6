package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.download.DMDownloadManager;

/** Connectivity checks, the device's id and the folder where the app keeps its files. */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AGApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The app's files folder: caches, downloaded content and media all live below it. */
    public static String getStoragePath() {
        return AGApplication.appContext.getFilesDir().getAbsolutePath();
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(AGApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The helper of the app's offline downloads. */
    public static DMDownloadManager getDownloadHelper() {
        return DMDownloadManager.getInstance();
    }

    /** A screen that goes to the background stops the POI's audio: the app plays none in the background. */
    public static boolean shouldStopOnPause() {
        return true;
    }
}
