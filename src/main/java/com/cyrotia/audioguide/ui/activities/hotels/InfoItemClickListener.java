/*
 * Click listener bound to one list position that opens the image gallery of a
 * HotelInfoInformationActivity at that position, with no mode switch or cast.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

public final class InfoItemClickListener implements View.OnClickListener {
    public final HotelInfoInformationActivity activity;
    public final int position;

    public InfoItemClickListener(final HotelInfoInformationActivity activity, final int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(final View v) {
        this.activity.openImagesGallery(this.position);
    }
}
