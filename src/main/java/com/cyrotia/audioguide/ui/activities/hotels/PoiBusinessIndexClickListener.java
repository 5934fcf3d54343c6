/*
 * Click listener bound to a fixed image index. Any click on its view opens the POI business
 * activity's image gallery at that index, whichever view was clicked.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

public final class PoiBusinessIndexClickListener implements View.OnClickListener {
    public final HotelInfoPOIBusinessActivity activity;
    public final int index;

    public PoiBusinessIndexClickListener(HotelInfoPOIBusinessActivity activity, int i) {
        this.activity = activity;
        this.index = i;
    }

    @Override
    public void onClick(View v) {
        activity.openImageGallery(this.index);
    }
}
