/*
 * Forwards platform fixes through one shared listener. schedule removes any earlier registration
 * before asking again, so a second call changes the interval rather than doubling the updates.
 * Fixes arrive on the main looper, so listeners and the shared location tracker are touched only
 * on the UI thread.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.cyrotia.audioguide.AGApplication;

import java.util.ArrayList;

import logging.Logger;
import utils.NetworkUtils;

/**
 * The device's location updates, from the platform LocationManager: schedule(interval) asks the
 * enabled GPS and network providers for a fix at that interval; each fix is kept in NetworkUtils.locationTracker
 * and handed to the listeners.
 */
public final class DelayScheduler implements android.location.LocationListener {

    /**
     * The private constructor makes this the only instance, and it is the one registered with
     * LocationManager.
     */
    public static final DelayScheduler instance = new DelayScheduler();

    public final ArrayList<LocationListener> listeners = new ArrayList<>();

    private DelayScheduler() {
    }

    public void addListener(LocationListener listener) {
        // A listener added twice is kept once, so it hears each fix only once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** (Re)starts the updates at intervalMs; without the location permission nothing is asked. */
    public void schedule(long intervalMs) {
        LocationManager manager = (LocationManager) AGApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
        // Without a LocationManager nothing is scheduled and earlier updates keep running.
        if (manager == null) return;
        try {
            manager.removeUpdates(this);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Disabled providers are skipped, and onProviderEnabled does nothing, so a
                // provider enabled later is used only after the next schedule call. A minimum
                // distance of 0 leaves the interval as the only limit.
                if (manager.isProviderEnabled(provider))
                    manager.requestLocationUpdates(provider, intervalMs, 0f, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Logger.warn("DelayScheduler", "no location permission");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        NetworkUtils.locationTracker.location = location;
        // A fix without bearing keeps the last known bearing in the tracker.
        if (location.hasBearing()) NetworkUtils.locationTracker.bearing = location.getBearing();
        // Iterating over a copy lets a listener add listeners during its call without breaking the
        // loop.
        for (LocationListener listener : new ArrayList<>(listeners)) {
            listener.onLocation(location, location.isFromMockProvider());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
