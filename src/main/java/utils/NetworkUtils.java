/*
 * Combines static helpers with one shared instance that carries state. The static part reports
 * connectivity, the app's files folder, the ANDROID_ID and the download manager. The instance is
 * published under four names (instance, state, locationTracker and locationManager), which are all
 * the same object. Its plain fields hold the voice list, the last location, the bearing and
 * mapClosed, and its methods read last-known fixes and the camera feature from the platform.
 */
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
        // getActiveNetworkInfo is null when there is no default network, and isConnected is true
        // only once a connection is up, not while it is being made.
        return info != null && info.isConnected();
    }

    /** The app's files folder: caches, downloaded content and media all live below it. */
    public static String getStoragePath() {
        return AGApplication.appContext.getFilesDir().getAbsolutePath();
    }

    public static String getDeviceId() {
        // On Android 8 and later, the value differs per app signing key and user, and it changes
        // after a factory reset.
        return Settings.Secure.getString(AGApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The helper of the app's offline downloads. */
    public static DMDownloadManager getDownloadHelper() {
        return DMDownloadManager.getInstance();
    }

    /** A screen that goes to the background stops the POI's audio: the app plays none in the background. */
    public static boolean shouldStopOnPause() {
        // Always true.
        return true;
    }

    /** For the device's location and camera, which the chat sends and uses. */
    public static final NetworkUtils instance = new NetworkUtils();

    /** The screens' shared run state; the text-to-speech voices that the voice settings reported. */
    public static final NetworkUtils state = instance;
    /**
     * Null until something assigns it.
     */
    public java.util.ArrayList<String> availableVoices;

    /** Whether offline content is being downloaded now. */
    public boolean isDownloadManagerActive() {
        // True while the download manager's list has any entry, finished or not, as far as this
        // code can tell.
        return !getDownloadHelper().getDownloads().isEmpty();
    }

    /** The last fix of the GPS, or null. */
    @android.annotation.SuppressLint("MissingPermission")
    public com.cyrotia.mtg.model.mobile.LatLng getGpsLocation() {
        return location(android.location.LocationManager.GPS_PROVIDER);
    }

    /** The newest fix of any provider, or null. */
    public com.cyrotia.mtg.model.mobile.LatLng getLastKnownLocation() {
        android.location.LocationManager manager = (android.location.LocationManager) AGApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
        com.cyrotia.mtg.model.mobile.LatLng newest = null;
        // Starting at Long.MIN_VALUE means the first fix always wins. After that, a later getTime
        // wins, and ties keep the earlier provider. getProviders(true) lists only enabled
        // providers.
        long newestTime = Long.MIN_VALUE;
        for (String provider : manager.getProviders(true)) {
            android.location.Location fix = fix(manager, provider);
            if (fix != null && fix.getTime() > newestTime) {
                newestTime = fix.getTime();
                newest = new com.cyrotia.mtg.model.mobile.LatLng(fix.getLatitude(), fix.getLongitude());
            }
        }
        return newest;
    }

    public boolean hasCamera() {
        // FEATURE_CAMERA_ANY counts front, back and external cameras.
        return AGApplication.appContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY);
    }

    private com.cyrotia.mtg.model.mobile.LatLng location(String provider) {
        android.location.LocationManager manager = (android.location.LocationManager) AGApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location fix = fix(manager, provider);
        return fix == null ? null : new com.cyrotia.mtg.model.mobile.LatLng(fix.getLatitude(), fix.getLongitude());
    }

    /** Null without the location permission. */
    @android.annotation.SuppressLint("MissingPermission")
    private static android.location.Location fix(android.location.LocationManager manager, String provider) {
        try {
            // A missing permission throws SecurityException and an unknown provider throws
            // IllegalArgumentException. Both become null.
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The name of the own profile photo that the chat keeps on this device. */
    public static String getPhotoFileName() {
        // For example, an ANDROID_ID of "abc" gives "photo_abc".
        return "photo_" + getDeviceId();
    }

    /** The device's location, as DelayScheduler last got it (the map, the services and the chat read it). */
    public static final NetworkUtils locationTracker = instance;
    /**
     * A fourth name for the same shared instance.
     */
    public static final NetworkUtils locationManager = instance;
    /**
     * Null until set, and getLastLocation then returns null.
     */
    public android.location.Location location;
    /** The bearing of the last fix that had one, in degrees. */
    public float bearing;

    public com.cyrotia.mtg.model.mobile.LatLng getLastLocation() {
        return location == null ? null : new com.cyrotia.mtg.model.mobile.LatLng(location.getLatitude(), location.getLongitude());
    }

    /** Whether the GPS or the network location is switched on. */
    public boolean isLocationEnabled() {
        android.location.LocationManager manager = (android.location.LocationManager) AGApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough. The passive provider is not checked.
        return manager != null && (manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    }

    /** The map screen was left by its back button. */
    public boolean mapClosed;
}
