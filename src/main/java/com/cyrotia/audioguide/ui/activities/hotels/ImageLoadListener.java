/*
 * Dialog button listener that opens this app's page in the system notification settings.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/** The "go to settings" answer of the allow-notifications dialog: opens the app's notification settings. */
public final class ImageLoadListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public ImageLoadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so any button this listener is set on opens the settings.
        // EXTRA_APP_PACKAGE picks this app's page.
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }
}
