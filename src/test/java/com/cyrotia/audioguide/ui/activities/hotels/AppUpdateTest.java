/*
 * Builds the start page without running its lifecycle, puts a FakeAppUpdateManager in place, and
 * feeds the fake's update info to the page's listener. check and download then drive the fake
 * through the steps of an update, and each test checks which screen or dialog the fake reports.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import dialogs.DialogFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start page's update check with Play's own fake update manager in place of the Play Store,
 * which this host lacks: the backend decides the flow for the app's version (below the latest, a
 * flexible update).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    private static FakeAppUpdateManager check(HotelInfoStartPageActivity page) {
        FakeAppUpdateManager play = new FakeAppUpdateManager(page);
        // Makes the fake report an available update with version code 2.
        play.setUpdateAvailable(2);
        page.appUpdateManager = play;
        // The page's listener receives the fake's info directly; idling the main looper runs the
        // success callback and whatever the page posts in response.
        play.getAppUpdateInfo().addOnSuccessListener(page.appUpdateListener());
        shadowOf(Looper.getMainLooper()).idle();
        return play;
    }

    private static void download(FakeAppUpdateManager play) {
        // The fake needs this order: the user accepts, then the download starts, then it
        // completes; idling lets the page react to the completed state.
        play.userAcceptsUpdate();
        play.downloadStarts();
        play.downloadCompletes();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Below the backend's minimum version the update is immediate and installs once downloaded. */
    @Test
    public void oldVersionUpdatesAtOnce() {
        // get() without setup leaves onCreate unrun, so only the check below reaches the fake.
        HotelInfoStartPageActivity page = Robolectric.buildActivity(HotelInfoStartPageActivity.class).get();
        FakeAppUpdateManager play = check(page);
        assertTrue(play.isImmediateFlowVisible());
        download(play);
        assertTrue(play.isInstallSplashScreenVisible());
    }

    /** Below the latest version the update is flexible; once downloaded, the user's restart installs it. */
    @Test
    public void flexibleUpdateRestartsOnceDownloaded() throws Exception {
        HotelInfoStartPageActivity page = Robolectric.buildActivity(HotelInfoStartPageActivity.class).get();
        PackageInfo info = page.getPackageManager().getPackageInfo(page.getPackageName(), 0);
        // The installed version is set to 1 so that the backend chooses the flexible flow;
        // installing this PackageInfo replaces the app's own entry.
        info.versionCode = 1;
        shadowOf(page.getPackageManager()).installPackage(info);
        FakeAppUpdateManager play = check(page);
        assertTrue(play.isConfirmationDialogVisible());
        download(play);
        // The completion dialog is reached through DialogFactory's shared builder, which holds the
        // dialog last shown.
        TextView message = DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_message);
        assertEquals(page.getString(R.string.update_just_download), message.getText().toString());
        // Nothing installs until the user confirms the dialog.
        assertFalse(play.isInstallSplashScreenVisible());
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        assertTrue(play.isInstallSplashScreenVisible());
    }
}
