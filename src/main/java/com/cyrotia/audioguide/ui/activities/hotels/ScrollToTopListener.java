/*
 * One-shot global layout listener that scrolls the POI description back to the top on the first
 * layout pass. It unregisters itself first, so later layouts do not repeat the scroll.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.ViewTreeObserver;

public final class ScrollToTopListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final HotelInfoPOIActivity.PoiActivityHandler holder;

    public ScrollToTopListener(HotelInfoPOIActivity.PoiActivityHandler holder) {
        this.holder = holder;
    }

    @Override
    public void onGlobalLayout() {
        this.holder.descriptionScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.holder.descriptionScroll.smoothScrollTo(0, 0);
    }
}
