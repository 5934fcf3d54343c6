/*
 * Refreshes the start page grid adapter, then jumps the countries list to the stored position; the
 * notify comes first so the scroll acts on refreshed data.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public final class ScrollToPositionRunnable implements Runnable {
    public final HotelInfoStartPageActivity activity;
    public final int position;

    public ScrollToPositionRunnable(final HotelInfoStartPageActivity activity, final int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        this.activity.gridAdapter.notifyDataSetChanged();
        this.activity.countriesRecyclerView.scrollToPosition(this.position);
    }
}
