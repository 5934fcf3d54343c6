/*
 * Runnable that does one thing when it runs: it sets the services activity's viewsReady flag to
 * true.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public final class ServicesReadyRunnable implements Runnable {
    public final HotelInfoServicesActivity activity;

    public ServicesReadyRunnable(HotelInfoServicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.viewsReady = true;
    }
}
