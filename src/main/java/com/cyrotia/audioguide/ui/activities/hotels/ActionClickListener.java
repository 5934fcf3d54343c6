/*
 * Forwards a click to one of two image gallery openers on the held activity, passing the stored
 * position, with mode choosing which one.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final AGActionBarActivity activity;
    public final int position;
    public final int mode;

    public ActionClickListener(final AGActionBarActivity activity, final int position, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(final View v) {
        // Mode 0 casts the activity to HotelInfoInformationActivity and any other mode casts it to
        // HotelInfoPOIBusinessActivity, so the activity passed in must match the mode or the cast
        // throws ClassCastException.
        switch (this.mode) {
            case 0:
                ((HotelInfoInformationActivity) this.activity).openImagesGallery(this.position);
                break;
            default:
                ((HotelInfoPOIBusinessActivity) this.activity).openImageGallery(this.position);
                break;
        }
    }
}
