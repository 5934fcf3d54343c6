/*
 * Runs a partner search with a null argument on the thread it is posted to; PartnerSearchTimerTask
 * posts it to the UI thread.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public final class PartnerSearchRunnable implements Runnable {

    public final HotelInfoPartnersHistoryActivity activity;

    public PartnerSearchRunnable(HotelInfoPartnersHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.searchPartners(null);
    }

}
