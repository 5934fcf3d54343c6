package com.cyrotia.audioguide.ui.activities.hotels;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * View types 94 to 98 take the full span, 99 takes one column, and 100 takes two.
 */
public final class ServicesSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final HotelInfoServicesActivity activity;

    public ServicesSpanSizeLookup(HotelInfoServicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getSpanSize(int position) {
        switch (activity.servicesAdapter.getItemViewType(position)) {
            case 94:
                return activity.spanConfig.fullSpan;
            case 95:
                return activity.spanConfig.fullSpan;
            case 96:
                return activity.spanConfig.fullSpan;
            case 97:
                return activity.spanConfig.fullSpan;
            case 98:
                return activity.spanConfig.fullSpan;
            case 99:
                return 1;
            case 100:
                return 2;
            default:
                // Any other view type yields -1.
                return -1;
        }
    }
}
