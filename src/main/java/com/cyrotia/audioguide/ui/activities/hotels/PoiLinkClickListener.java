/*
 * Click handler for a POI link that does the same as the item click: it sets itemSelected on the
 * handler's activity and opens the image gallery at the stored position.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

public final class PoiLinkClickListener implements View.OnClickListener {

    public final HotelInfoPOIActivity.PoiActivityHandler handler;

    public final int position;

    public PoiLinkClickListener(HotelInfoPOIActivity.PoiActivityHandler handler, int position) {
        this.handler = handler;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        HotelInfoPOIActivity activity = handler.activity;
        activity.itemSelected = true;
        HotelInfoPOIActivity.openImageGallery(activity, position);
    }

}
