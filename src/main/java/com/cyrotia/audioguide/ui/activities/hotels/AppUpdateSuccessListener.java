/*
 * Handles the Play Core update-info result for HotelInfoStartPageActivity. When the store reports
 * an update, it asks a server whether this package and version should update, and starts a
 * flexible or an immediate update flow to match the answer. Before starting a flow it stores the
 * mode in activity.loadState and registers the activity's install state listener, which reads
 * loadState when the download finishes. Failures are logged and that listener is unregistered.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import logging.Logger;

public final class AppUpdateSuccessListener implements OnSuccessListener<AppUpdateInfo> {

    private static final String TAG = "HotelInfoStartPageActivity";

    public final HotelInfoStartPageActivity activity;

    public AppUpdateSuccessListener(HotelInfoStartPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(AppUpdateInfo info) {

        ResponseData data;

        try {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                String packageName = activity.getPackageName();

                int versionCode = activity.getPackageManager().getPackageInfo(packageName, 0 /*flags*/).versionCode;
                // Key for the status request: the package name and version code joined by an
                // underscore, so package "com.sample.app" at version 42 gives "com.sample.app_42".
                String checkUpdateString = packageName + "_" + versionCode;

                // The request runs synchronously inside this callback; a code other than 200 ends
                // the handling with no flow started.
                data = HttpRequestHelper.sendGetRequest("https://updates.example/rest/site/androidUpdateStatus/" + checkUpdateString);
                if (data.getCode() == 200) { // all ok...

                    // Status "1" picks a flexible update and "2" an immediate one; any other value
                    // starts nothing.
                    if (data.getBody().get("appupdatestatus").equals("1")) {

                        if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) { // если разрешена such an operation..
                            // loadState is set before the listener is registered so that the
                            // listener knows the mode by the time the download completes.
                            activity.loadState = 1;   // to know later and unregister...

                            activity.appUpdateManager.registerListener(activity.installStateListener);

                            try {
                                // Request code 1001 marks the flexible flow and 1002 the immediate
                                // one in the result delivered back to the activity.
                                activity.appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, 1001);
                            } catch (Exception e) {
                                // A failed flexible start undoes the registration made just above.
                                Logger.error(TAG, "Exception!!!", e);
                                activity.unregisterInstallStateUpdListener();
                            }
                        }

                    } else if (data.getBody().get("appupdatestatus").equals("2")) {

                        if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) { // если разрешена such an operation..
                            activity.loadState = 2;   // to know later and unregister...

                            activity.appUpdateManager.registerListener(activity.installStateListener);

                            activity.appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, 1002);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Also reached when the package info lookup, the request or the immediate start
            // throws; unregistering leaves no listener behind.
            Logger.error(TAG, "Exception!!!", e);

            activity.unregisterInstallStateUpdListener();
        }

    }
}
