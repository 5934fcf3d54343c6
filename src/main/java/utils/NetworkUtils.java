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

    /** For the device's location and camera, which the chat sends and uses. */
    public static final NetworkUtils instance = new NetworkUtils();

    /** The screens' shared run state; the text-to-speech voices that the voice settings reported. */
    public static final NetworkUtils state = instance;
    public java.util.ArrayList<String> availableVoices;

    /** Whether offline content is being downloaded now. */
    public boolean isDownloadManagerActive() {
        return !getDownloadHelper().getDownloads().isEmpty();
    }

    /** The device's location, as DelayScheduler last got it (the map, the services and the chat read it). */
    public static final NetworkUtils locationTracker = instance;
    public static final NetworkUtils locationManager = instance;
    public android.location.Location location;
    /** The bearing of the last fix that had one, in degrees. */
    public float bearing;

    public com.cyrotia.mtg.model.mobile.LatLng getLastLocation() {
        return location == null ? null : new com.cyrotia.mtg.model.mobile.LatLng(location.getLatitude(), location.getLongitude());
    }

    /** Whether the GPS or the network location is switched on. */
    public boolean isLocationEnabled() {
        android.location.LocationManager manager = (android.location.LocationManager) AGApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    }
}
