/*
 * Click listener with two modes chosen by kind. Kind 0 treats the target as the POI business
 * activity and opens the slide show at the image named by the clicked view's tag. Any other kind
 * casts the target to a RateView and sets its rating to 2.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.SlideShowActivity;
import com.cyrotia.audioguide.ui.components.RateView;

public final class HotelClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public HotelClickHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                HotelInfoPOIBusinessActivity activity = (HotelInfoPOIBusinessActivity) this.target;
                // Joins the POI id and the view tag as "id:tag", and the lines below split them
                // apart again. For example, id 42 with tag 3 gives "42:3", which yields poiId "42"
                // and index 3.
                String key = activity.poi.getId() + ":" + v.getTag();
                String title = activity.poi.getTitle();
                if (key != null && !key.isEmpty()) {
                    String[] parts = key.split(":");
                    // A tag that prints as empty gives "42:", which split reduces to a single
                    // part, so no slide show starts.
                    if (parts.length >= 2) {
                        String poiId = parts[0];
                        int index = 0;
                        try {
                            // A tag that is not a number leaves index at 0, so the show opens at
                            // the first image. For example, a null tag gives "42:null".
                            index = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException e) {
                        }
                        Intent intent = new Intent(activity, SlideShowActivity.class);
                        intent.putExtra("KEY_IMAGEINDEX", index);
                        intent.putExtra("KEY_POI_ID", poiId);
                        intent.putExtra("title", title);
                        activity.startActivityForResult(intent, 0);
                    }
                }
                return;
            default:
                RateView rate = (RateView) this.target;
                rate.setRating(2);
                return;
        }
    }
}
