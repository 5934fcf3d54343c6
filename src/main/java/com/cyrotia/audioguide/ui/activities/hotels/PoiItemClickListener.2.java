package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

public final class PoiItemClickListener implements View.OnClickListener {

    public final HotelInfoPOIActivity.PoiActivityHandler owner;
    public final int index;

    public PoiItemClickListener(HotelInfoPOIActivity.PoiActivityHandler owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // itemClicked is already true by the time showItem runs for this index.
        owner.activity.itemClicked = true;
        HotelInfoPOIActivity.showItem(owner.activity, index);
    }
}
