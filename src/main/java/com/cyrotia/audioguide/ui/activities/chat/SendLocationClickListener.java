/*
 * Handles the confirm button of a dialog on the map screen. It formats the chosen point as
 * "GPS:lat,lng" rounded to five decimals, stores it with a timestamp through setGpsToChat, and
 * then closes the map screen.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.DialogInterface;

import app.prefs.AppPreferences;

import com.cyrotia.mtg.model.mobile.LatLng;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class SendLocationClickListener implements DialogInterface.OnClickListener {
    public final LatLng location;
    public final MapActivity listener;

    public SendLocationClickListener(MapActivity listener, LatLng location) {
        this.listener = listener;
        this.location = location;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        double lat = this.location.getLat();
        double lng = this.location.getLng();
        // Unrounded fallback, kept if formatting or parsing below throws.
        String locationStr = "GPS:" + lat + "," + lng;
        try {
            // Round to five decimals and force a dot as decimal separator
            NumberFormat format = new DecimalFormat("#.#####");
            // For 59.9386301 the format gives "59.93863"; in locales that use a comma as decimal
            // separator it is swapped for a dot before Double.valueOf parses it back, and 30.3141
            // stays "30.3141".
            locationStr = "GPS:" + Double.valueOf(format.format(lat).replace(",", ".")) + ","
                    + Double.valueOf(format.format(lng).replace(",", "."));
        } catch (Exception ignored) {
        }
        // The "@@" plus the current milliseconds acts as a timestamp, so sending the same point
        // twice still stores two different values.
        AppPreferences.instance.setGpsToChat(locationStr + "@@" + System.currentTimeMillis());
        this.listener.onBackPressed();
    }
}
