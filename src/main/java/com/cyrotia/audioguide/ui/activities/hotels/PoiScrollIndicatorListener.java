/*
 * Scroll listener that keeps the page dots under a horizontal image strip in step with the scroll
 * position. It works out the current page from scrollX, then tints the previous page's dot white
 * and the new page's dot with the highlight colour. lastIndex carries the last page between calls.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.Color;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public final class PoiScrollIndicatorListener implements ViewTreeObserver.OnScrollChangedListener {
    public final HotelInfoPOIActivity.PoiActivityHandler holder;
    public final int pageWidth;
    public int lastIndex;

    public PoiScrollIndicatorListener(HotelInfoPOIActivity.PoiActivityHandler holder, int pageWidth) {
        this.holder = holder;
        this.pageWidth = pageWidth;
        this.lastIndex = 0;
    }

    @Override
    public void onScrollChanged() {
        // The 20 px offset lets a page count as current slightly before it is fully reached. For
        // example, with pageWidth 300, scrollX 285 gives (285+20)/300 = 1.
        int currentIndex = (this.holder.imagesScroll.getScrollX() + 20) / this.pageWidth;
        if (currentIndex != this.lastIndex) {
            // The bounds checks skip any page index with no matching dot, such as a page beyond
            // the dot count.
            if (this.lastIndex > -1 && this.lastIndex < this.holder.dotsLayout.getChildCount()) {
                ((ImageView) this.holder.dotsLayout.getChildAt(this.lastIndex)).setColorFilter(Color.argb(255, 255, 255, 255));
            }
            if (currentIndex > -1 && currentIndex < this.holder.dotsLayout.getChildCount()) {
                ((ImageView) this.holder.dotsLayout.getChildAt(currentIndex)).setColorFilter(Color.argb(255, 220, 56, 65));
            }
        }
        this.lastIndex = currentIndex;
    }
}
