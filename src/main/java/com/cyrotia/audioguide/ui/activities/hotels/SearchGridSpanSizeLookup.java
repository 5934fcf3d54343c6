/*
 * Span lookup for the search grid: header items take the full spanCount and every other item takes
 * one span.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import androidx.recyclerview.widget.GridLayoutManager;

import com.cyrotia.audioguide.json.GlobalSearchHeader;

public final class SearchGridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final HotelInfoSearchItemsGridActivity activity;

    public SearchGridSpanSizeLookup(final HotelInfoSearchItemsGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getSpanSize(final int position) {
        // position must be a valid index into searchItems, which must stay in step with the
        // adapter.
        if (this.activity.searchItems.get(position) instanceof GlobalSearchHeader) {
            return this.activity.spanCount;
        } else {
            return 1;
        }
    }
}
