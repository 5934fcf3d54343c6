/*
 * Reacts to Play Core install states for HotelInfoStartPageActivity once an update has finished
 * downloading, and uses activity.loadState, set when the flow started, to pick the mode.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.cyrotia.audioguide.spb.R;

import dialogs.DialogFactory;

public final class StartPageInstallStateListener implements InstallStateUpdatedListener {

    public final HotelInfoStartPageActivity activity;

    public StartPageInstallStateListener(HotelInfoStartPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStateUpdate(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // Mode 1 shows a restart dialog that a tap outside cannot dismiss, with
            // RestartUpdateClickListener on its button; the listener is unregistered afterwards,
            // so a repeated DOWNLOADED event shows no second dialog.
            if (activity.loadState == 1) {
                Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(activity, null, activity.getString(R.string.update_just_download), activity.getString(R.string.restart), new RestartUpdateClickListener(activity));
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                activity.unregisterInstallStateUpdListener();
            } else if (activity.loadState == 2) {
                // Mode 2 unregisters before completeUpdate, which installs and restarts the app.
                activity.unregisterInstallStateUpdListener();
                activity.appUpdateManager.completeUpdate();
            }
        }
    }
}
