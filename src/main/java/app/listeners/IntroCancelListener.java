/*
 * Runs when the intro dialog is cancelled. It reads the stored "hidAndCid" preference, splits it
 * on "@@" into partner and destination ids, and opens the hotel partner start page with them,
 * finishing the intro activity. Any exception or error is only logged. The preference is cleared
 * afterwards in every case, so one stored value drives at most one launch.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.prefs.AppPreferences;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.ui.activities.AnimatedIntroActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadPartnerActivity;
import logging.Logger;

public final class IntroCancelListener implements DialogInterface.OnCancelListener {

    public final AnimatedIntroActivity activity;

    public IntroCancelListener(AnimatedIntroActivity activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface hiddenDialog) {
        try {
            // Index 1 is the destination and index 0 the partner: "p7@@d3" gives partner "p7" and
            // destination "d3". A value without "@@" throws ArrayIndexOutOfBoundsException here
            // and is logged below.
            String destinationId = (AppPreferences.instance.getPreference("hidAndCid").split("@@"))[1];
            String partnerId = (AppPreferences.instance.getPreference("hidAndCid").split("@@"))[0];

            Intent intent = new Intent(AGApplication.appContext, HotelInfoStartPageLoadPartnerActivity.class);
            Bundle activityBundle = new Bundle();
            activityBundle.putInt("heightOfWelcomeLL", 0);
            activityBundle.putString("destinationIdFromWebLink", destinationId);
            activityBundle.putString("partnerIdFromWebLink", partnerId);
            intent.putExtras(activityBundle);
            activity.startActivity(intent);
            activity.finish();
            // Zero for both animations makes the switch appear without a transition.
            activity.overridePendingTransition(0, 0);
        } catch (Exception | Error e) {
            Logger.error("WebActivity2", "Exception!!!", e);
        } finally {
            // This sits in finally so the value is consumed whether or not the launch succeeded.
            AppPreferences.instance.setPreference("hidAndCid", null);
        }
    }
}
