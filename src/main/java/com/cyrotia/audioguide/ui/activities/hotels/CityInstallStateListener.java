/*
 * Listens to Play Core install states for HotelInfoHotelAndCityEnterActivity and, once the
 * download finishes, completes the update in the mode stored in activity.loadCounter.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

public final class CityInstallStateListener implements InstallStateUpdatedListener {

    public final HotelInfoHotelAndCityEnterActivity activity;

    public CityInstallStateListener(HotelInfoHotelAndCityEnterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStateUpdate(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // Mode 1 asks the user through a dialog; mode 2 unregisters first and then calls
            // completeUpdate, which installs and restarts the app. Other values do nothing.
            if (activity.loadCounter == 1) {
                activity.dialogForCompleteUpdateAndUnregister();
            } else if (activity.loadCounter == 2) {
                activity.unregisterInstallStateUpdListener();
                activity.appUpdateManager.completeUpdate();
            }
        }
    }
}
