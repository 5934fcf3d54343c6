/*
 * Walks the push question that the services grid asks for a partner with pushes, while the app's
 * notifications are blocked. The first "yes" does not enroll the partner but replaces the question
 * with a prompt to allow pushes, and a second "yes" opens the system notification settings for
 * this package. The dialog is always read from DialogFactory's shared dialog.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;


import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;

import dialogs.DialogFactory;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppPreferences;
import audio.BackgroundMusicController;

/** The push question of a partner with pushes, as its services grid asks it on the first visit. */
@RunWith(RobolectricTestRunner.class)
public class PushQuestionTest {


    @Rule
    public StandInBackend backend = new StandInBackend();

    /**
     * The music controller is a single instance that outlives the activity, so it is stopped after
     * each test to keep its state out of the next one.
     */
    @After
    public void forget() throws Exception {
        BackgroundMusicController.getInstance().stop();
    }

    /**
     * Clicks a button of whichever dialog DialogFactory holds at that moment.
     */
    private static void answer(int button) {
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(button).performClick();
    }

    /** "yes" while the app's notifications are blocked offers the settings, which open on the app's notification page. */
    @Test
    public void yesWithBlockedNotificationsOpensTheSettings() {
        // Uses HotelInfoServicesActivityTest's helper to make this partner current before the grid
        // starts.
        HotelInfoServicesActivityTest.loadDonaublick();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);

        HotelInfoServicesActivity activity = Robolectric.buildActivity(HotelInfoServicesActivity.class).setup().get();
        // The question is expected only after the main looper's pending tasks have run.
        shadowOf(Looper.getMainLooper()).idle();
        answer(R.id.dialog_positive);
        TextView message = DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_message);
        assertEquals(activity.getString(R.string.allow_push), message.getText().toString());
        // Blocked notifications keep the partner out of the push owners after the first "yes".
        assertFalse(AppPreferences.instance.getEnPushOwners().contains(DONAUBLICK));
        answer(R.id.dialog_positive);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent targets the app's notification page and names this package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
