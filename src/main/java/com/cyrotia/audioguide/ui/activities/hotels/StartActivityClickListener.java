/*
 * Dialog button handler that starts the stored intent from the pills activity. Any exception, such
 * as ActivityNotFoundException, is logged instead of propagating.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.content.Intent;

import logging.Logger;

public final class StartActivityClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoSelfProtectionPillsActivity activity;
    public final Intent intent;

    public StartActivityClickListener(final HotelInfoSelfProtectionPillsActivity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        try {
            activity.startActivity(this.intent);
        } catch (final Exception ex) {
            Logger.error("HotelInfoSelfProtectionPillsActivity", "Exception!!!", ex);
        }
    }
}
