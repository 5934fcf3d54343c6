/*
 * Timer task that posts a partner search to the UI thread once two seconds have passed since
 * activity.lastSearchTime.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.SystemClock;

import logging.Logger;

import java.util.TimerTask;

public final class PartnerSearchTimerTask extends TimerTask {

    public final HotelInfoPartnersHistoryActivity activity;

    public PartnerSearchTimerTask(HotelInfoPartnersHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            // A lastSearchTime of 0 skips the search. Example: with a value of 10000, a tick at
            // uptime 11999 waits and a tick at 12000 or later posts the search; both values come
            // from the uptime clock.
            if ((activity.lastSearchTime != 0)&&(SystemClock.uptimeMillis() >= (activity.lastSearchTime + 2000))) { // nothing edited for a 2 seconds -> time to send a data request
                try {
                    activity.activityRef.runOnUiThread(new PartnerSearchRunnable(activity));
                } catch (Exception e) {
                    Logger.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
                }
            }
        } catch (Exception e) {
        }
    }

}
