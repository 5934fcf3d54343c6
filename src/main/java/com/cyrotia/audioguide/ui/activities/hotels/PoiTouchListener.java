/*
 * Touch listener that marks the POI screen's auto-scroll as paused on any touch. It returns false
 * so the touched view still gets and handles the event as usual.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.MotionEvent;
import android.view.View;

public final class PoiTouchListener implements View.OnTouchListener {

    public final HotelInfoPOIActivity.PoiActivityHandler owner;

    public PoiTouchListener(HotelInfoPOIActivity.PoiActivityHandler owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        owner.activity.autoScrollPaused = true;
        return false;
    }
}
