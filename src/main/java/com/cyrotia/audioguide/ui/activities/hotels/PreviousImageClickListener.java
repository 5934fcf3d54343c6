/*
 * Scrolls a HorizontalScrollView left by one item on each tap, mirroring NextImageClickListener.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/** Scrolls the start page's row of city pictures one picture back. */
public final class PreviousImageClickListener implements View.OnClickListener {

    public final HorizontalScrollView scrollView;

    public PreviousImageClickListener(HorizontalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public void onClick(View v) {
        ViewGroup row = (ViewGroup) scrollView.getChildAt(0);
        int step = row != null && row.getChildCount() > 0 ? row.getChildAt(0).getWidth() : scrollView.getWidth();
        // The step is negated to scroll back; smoothScrollBy stops at the start, so a tap at the
        // first item has no visible effect.
        scrollView.smoothScrollBy(-step, 0);
    }
}
