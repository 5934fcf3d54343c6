/*
 * Click listener that shows the info for a fixed POI id through ActionUtils.showInfo, using the
 * activity held by the POI screen handler as context. The clicked view is ignored.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import utils.ActionUtils;

public final class PoiTagOpenClickListener implements View.OnClickListener {
    public final HotelInfoPOIActivity.PoiActivityHandler holder;
    public final String poiId;

    public PoiTagOpenClickListener(HotelInfoPOIActivity.PoiActivityHandler holder, String poiId) {
        this.holder = holder;
        this.poiId = poiId;
    }

    @Override
    public void onClick(View view) {
        ActionUtils.showInfo(holder.activity, poiId);
    }
}
