/*
 * Span size rule for the services grid: it asks the activity's adapter for the item's view type
 * and returns how many columns that item fills.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import androidx.recyclerview.widget.GridLayoutManager;

public final class ServicesSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final HotelInfoServicesActivity activity;

    public ServicesSpanSizeLookup(HotelInfoServicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getSpanSize(int position) {
        // Types 94 to 98 fill the whole row, using columnConfig.columnCount; type 99 takes one
        // column and type 100 takes two. With 3 columns, a type-100 item beside a type-99 item
        // fills one row. Any other type returns -1.
        switch (activity.adapter.getItemViewType(position)) {
            case 94:
                return activity.columnConfig.columnCount;
            case 95:
                return activity.columnConfig.columnCount;
            case 96:
                return activity.columnConfig.columnCount;
            case 97:
                return activity.columnConfig.columnCount;
            case 98:
                return activity.columnConfig.columnCount;
            case 99:
                return 1;
            case 100:
                return 2;
            default:
                return -1;
        }
    }
}
