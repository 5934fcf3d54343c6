/*
 * Keeps the intro pager's previous and next arrows in step with the selected page. Both arrows are
 * shown first; then the previous arrow is hidden on the first page and the next arrow on the last.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.cyrotia.audioguide.spb.R;

public final class IntroPageChangeListener implements ViewPager.OnPageChangeListener {

    public IntroPageChangeListener(HotelInfoIntroActivity activity) {

        this.activity = activity;

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // we did not use that

    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // we did not use that
    }

    @Override
    public final void onPageSelected(int position) {

        ImageView page_prev = (ImageView) activity.findViewById(R.id.page_prev);

        ImageView page_next = (ImageView) activity.findViewById(R.id.page_next);

        // findViewById returns null when the layout lacks a view, so each arrow is null-checked
        // before use.
        if (page_prev != null) {
            page_prev.setVisibility(View.VISIBLE);
        }

        if (page_next != null) {
            page_next.setVisibility(View.VISIBLE);
        }

        if (((position == 0) && (page_prev != null))) {
            page_prev.setVisibility(View.GONE);
        }

        // With 3 pages the last position is 2, so selecting it hides the next arrow; with a single
        // page, position 0 is both first and last, and both arrows hide.
        if (((position == activity.pagerAdapter.getCount() -1) && (page_next != null))) {
            page_next.setVisibility(View.GONE);
        }

    }

    public final HotelInfoIntroActivity activity;

}
