/*
 * Dialog button listener that starts city caching on the hotel-and-city activity with the text and
 * view captured at construction. The dialog and the pressed button's id are not used, so every
 * button it serves behaves the same.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.view.View;

public final class SelectionClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoHotelAndCityEnterActivity activity;
    public final String text;
    public final View view;

    public SelectionClickListener(HotelInfoHotelAndCityEnterActivity activity, String text,
                           View view) {
        this.activity = activity;
        this.text = text;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startCityCaching(this.text, this.view);
    }
}
