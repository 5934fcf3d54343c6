/*
 * Dialog dismiss listener that drops every trace of the current hotel. It deletes the cached lite
 * databases, flags the multi-city start page for reloading, clears the stored hotel id, city id
 * and name, resets the language to English and the message counter to zero, and only then opens
 * the start page.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.content.Intent;

import app.prefs.AppPreferences;

import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.mtg.model.misc.Language;

public final class HotelDismissListener implements DialogInterface.OnDismissListener {
    public final HotelInfoHotelAndCityEnterActivity activity;

    public HotelDismissListener(HotelInfoHotelAndCityEnterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        boolean ready = HotelInfoHotelAndCityEnterActivity.dataReady;
        // Forget the current hotel and city, then restart from the start page
        JsonRequestHelper.removeAllLiteDbsForCityAndHotel();
        HotelInfoStartPageLoadMultiCityActivity.setReloadRequired(true);
        // Both the raw preference keys and the typed setters are cleared. Each remove is committed
        // synchronously before the next step runs.
        AppPreferences.instance.preferences.edit().remove("hotelId").commit();
        AppPreferences.instance.preferences.edit().remove("hotelCityId").commit();
        AppPreferences.instance.setHotelId(null);
        AppPreferences.instance.setHotelCityId(null);
        AppPreferences.instance.setHotelName("");
        AppPreferences.instance.setLanguage(Language.en.toString());
        FirebaseService.messageCounter.set(0);
        Intent intent = new Intent(activity, HotelInfoStartPageActivity.class);
        // CLEAR_TOP plus finishAffinity closes this activity and those below it with the same
        // affinity, so Back cannot return to the old hotel's screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finishAffinity();
    }
}
