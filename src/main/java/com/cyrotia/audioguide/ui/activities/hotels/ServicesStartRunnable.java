/*
 * Runnable that sets the services activity's isStarted flag to true when it runs and does nothing
 * else.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public final class ServicesStartRunnable implements Runnable {
    public final HotelInfoServicesActivity activity;

    public ServicesStartRunnable(HotelInfoServicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.isStarted = true;
    }
}
