package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/** The "go to settings" answer of the allow-push dialog: opens the app's notification settings. */
public final class DownloadTask implements DialogInterface.OnClickListener {

    public final Activity activity;

    public DownloadTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
    }
}
