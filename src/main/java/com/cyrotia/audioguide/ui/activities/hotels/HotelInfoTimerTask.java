/*
 * A timer task whose run executes on the Timer's background thread. It posts checkStartupState to
 * the activity's UI thread, because that method must run there.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import java.util.TimerTask;

public final class HotelInfoTimerTask extends TimerTask {
    public final HotelInfoHotelAndCityEnterActivity activity;

    public HotelInfoTimerTask(HotelInfoHotelAndCityEnterActivity activity1) {
        this.activity = activity1;
    }

    @Override
    public final void run() {
        synchronized (this) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    activity.checkStartupState();
                }
            });
        }
    }
}
