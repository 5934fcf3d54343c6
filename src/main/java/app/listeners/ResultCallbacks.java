/*
 * Callbacks for an activity result, a Play Core update-info success and a chat avatar click.
 * onActivityResult uses kind 0 to finish a video-comment capture and any other kind to choose
 * between the GPS dialog and the map. onSuccess asks a backend whether to start a flexible or an
 * immediate in-app update. onAvatarClick opens the chat user menu, and it and onSuccess ignore
 * kind.
 */
package app.listeners;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomIncomingVoiceMessageViewHolder.OnAvatarClickListener;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.services.VideoTakenReceiver;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import logging.Logger;
import utils.NetworkUtils;
import app.prefs.AppPreferences;

/**
 * One callback object stands behind several listener interfaces. kind picks the branch in
 * onActivityResult, and target must be the type each branch or interface casts it to; a mismatch
 * throws ClassCastException. Its commons-lang3 FailableSupplier side, a library internal, is left out.
 */
public final class ResultCallbacks implements ActivityResultCallback,
                                              OnAvatarClickListener,
                                              OnSuccessListener {
    /**
     * Read only by onActivityResult: 0 selects the video branch, and any other value selects the
     * map branch.
     */
    public final int kind;
    public final Object target;

    @Override
    public void onActivityResult(final Object o) {
        switch (kind) {
            case 0:
                AGActionBarActivity ext0 = (AGActionBarActivity) target;
                ActivityResult ext1 = (ActivityResult) o;

                /**
                 * Executed when user returned from video camera.
                 */
                try {
                    Uri videoUri;
                    try {
                        // A cancelled or failed capture returns with nothing stored; the finally
                        // block below still clears audioPermissionPending.
                        if (ext1.getResultCode() != Activity.RESULT_OK) return;

                        videoUri = ext0.dataUri;
                        // A missing dataUri is reported by storing a comment with id "error" in
                        // AppData as the just-made comment, followed by a toast.
                        if (videoUri == null) {
                            // Error happened, no further processing
                            Comment justMade1 = new Comment();
                            justMade1.setId("error");
                            AppData.getInstance().setJustMadeComment(justMade1);

                            AGActionBarActivity.showToast(ext0.getString(R.string.save_comment_failed));
                            return;
                        }
                    } catch (Exception ex) {
                        Logger.error("AGActionBarActivity", "Exception!!!", ex);
                        return;
                    }

                    try {
                        // The resolver is notified of the new video before VideoTakenReceiver
                        // handles it.
                        ext0.getContentResolver().notifyChange(videoUri, null);

                        VideoTakenReceiver receiver = new VideoTakenReceiver();
                        receiver.handleVideoTaken(videoUri);
                    } catch (Exception ex00) {
                        // If storing the error marker or showing the toast throws, the same steps
                        // are tried once more, and a third failure is only logged.
                        try {
                            // Oops, something went wrong with recording
                            Comment justMade1 = new Comment();
                            justMade1.setId("error");
                            AppData.getInstance().setJustMadeComment(justMade1);

                            AGActionBarActivity.showToast(ext0.getResources().getString(R.string.something_went_wrong));
                            Logger.error("AGActionBarActivity", "Exception!!!", ex00);
                        } catch (Exception ex01) {
                            try {
                                // Oops, something went wrong with recording
                                Comment justMade1 = new Comment();
                                justMade1.setId("error");
                                AppData.getInstance().setJustMadeComment(justMade1);

                                AGActionBarActivity.showToast(ext0.getResources().getString(R.string.something_went_wrong));
                                Logger.error("AGActionBarActivity", "Exception!!!", ex01);
                            } catch (Exception ex02) {
                                Logger.error("AGActionBarActivity", "Exception!!!", ex02);
                            }
                        }
                    }
                } finally {
                    // Runs on every exit, including the early returns above, so the flag is false
                    // after any result.
                    AGActionBarActivity.audioPermissionPending = false;
                }

                break;
            default:
                FastMapActivity ext2 = (FastMapActivity) target;
                ActivityResult ext3 = (ActivityResult) o;

                try {
                    // Example: with location on and the gps_popup_shown preference absent, the GPS
                    // dialog is shown; with location off or the preference set, the map opens
                    // directly. The result object itself is not inspected.
                    if (!NetworkUtils.locationTracker.isLocationEnabled()
                            || AppPreferences.instance.getPreference("gps_popup_shown") != null) {
                        ext2.initMapScreen(ext2.savedState);
                    } else {
                        ext2.showGpsDialog(ext2.savedState);
                    }
                } catch (Exception ex0) {
                    Logger.error("FastMapActivity", "Exception!!!", ex0);
                    // Any failure in that check falls back to opening the map without the dialog.
                    ext2.initMapScreen(ext2.savedState);
                }

                break;
        }
    }

    @Override
    public void onSuccess(final Object o) {
        // target must be HotelInfoServicesActivity whatever kind is; these casts sit outside the
        // try, so a wrong type throws before any cleanup.
        HotelInfoServicesActivity ext0 = (HotelInfoServicesActivity) target;
        AppUpdateInfo ext1 = (AppUpdateInfo) o;

        /**
         * Executed with the result of the In App request.
         */
        try {
            // Any availability other than UPDATE_AVAILABLE ends here without contacting the
            // backend.
            if (ext1.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                String appVersionName = ext0.getPackageManager().getPackageInfo(ext0.getPackageName(), 0).versionCode + "";
                // The key is the package name, an underscore and the version code; for example,
                // versionCode 57 appends "_57" to the package name.
                String fullPackageName = ext0.getPackageName() + "_" + appVersionName;

                // Ask server web service if we should start IAU
                ResponseData appUpdateData = HttpRequestHelper.sendGetRequest("https://app-backend.example/rest/site/androidUpdateStatus/" + fullPackageName);
                // Non-200 answers and statuses other than "1" or "2" start no update; a missing
                // appupdatestatus throws on equals and reaches the outer catch.
                if (appUpdateData.getCode() == 200) {
                    if (appUpdateData.getBody().get("appupdatestatus").equals("1")) {
                        // Perform flexible update
                        if (ext1.isUpdateTypeAllowed(0)) {
                            // loadState 1 records a flexible flow and 2 an immediate one.
                            ext0.loadState = 1;
                            // Start listener
                            ext0.appUpdateManager.registerListener(ext0.installStateListener);
                            // Flexible update is allowed, start the update flow
                            try {
                                // Request code 1001 tags the flexible flow's result; if starting
                                // it fails, the listener registered just above is unregistered.
                                ext0.appUpdateManager.startUpdateFlowForResult(ext1, AppUpdateType.FLEXIBLE, ext0, 1001);
                            } catch (Exception ex0) {
                                // Clean instance
                                Logger.error("HotelInfoServicesActivity", "Exception!!!", ex0);
                                ext0.unregisterInstallStateUpdListener();
                            }
                        }
                    } else if (appUpdateData.getBody().get("appupdatestatus").equals("2")) {
                        // Perform immediate update
                        if (ext1.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            // The immediate flow has no inner try, so a failure to start it falls
                            // to the outer catch, which also unregisters the listener.
                            ext0.loadState = 2;
                            // Start listener
                            ext0.appUpdateManager.registerListener(ext0.installStateListener);
                            // Immediate update is allowed, start the update flow
                            ext0.appUpdateManager.startUpdateFlowForResult(ext1, AppUpdateType.IMMEDIATE, ext0, 1002);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Clean instance
            Logger.error("HotelInfoServicesActivity", "Exception!!!", ex);
            // Also reached when reading package info or the backend request throws, at a point
            // where no listener has been registered yet.
            ext0.unregisterInstallStateUpdListener();
        }
    }

    /**
     * kind only matters to onActivityResult, so an object built for onSuccess or onAvatarClick may
     * carry any kind.
     */
    public ResultCallbacks(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAvatarClick(final ImageView ext0, final String ext1) {
        // Passes the clicked avatar view and the string from the holder straight to showUserMenu.
        CustomHolderMessagesActivity ext2 = (CustomHolderMessagesActivity) target;

        /**
         * Show menu on avatar click.
         */
        ext2.showUserMenu(ext0, ext1);
    }
}
