/*
 * Robolectric tests of HotelInfoLoginForChatActivity against the StandInBackend rule. The logIn
 * helper fills the email and password fields, clicks the login button and pumps the main looper
 * until a toast appears. Each test then checks the toast text, the credentials stored in
 * preferences and whether the screen moved on. The success case seeds an older chat token and the
 * partners-list flag beforehand, to see what login keeps and what it resets.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;


import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoLoginForChatActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();


    /**
     * The activity is set up without a visible pass, because only its fields and button are used.
     */
    private static HotelInfoLoginForChatActivity logIn(String login, String password) throws InterruptedException {
        HotelInfoLoginForChatActivity activity = Robolectric.buildActivity(HotelInfoLoginForChatActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.HotelInfoEmailEditText)).setText(login);
        ((EditText) activity.findViewById(R.id.HotelInfoPassEditText)).setText(password);
        // The toast record is cleared first, so the wait loop reacts only to the toast from this
        // click.
        ShadowToast.reset();
        activity.findViewById(R.id.hotelInfoLoginButton).performClick();
        // The loop sleeps 50 ms and idles the main looper up to 100 times, about five seconds in
        // all; if no answer comes, the helper returns with no toast and the assertions fail.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** The partner's account logs in as chat admin: its token and user are kept, the old token too, and the start page opens. */
    @Test
    public void logsInAsThePartnersAdmin() throws Exception {
        // A token and a set flag are stored before login so that the test can see which of them
        // survive.
        HotelInfoPreferences.storeToken("anonymous-token");
        AppPreferences.instance.setPartnersListUpdated(true);
        HotelInfoLoginForChatActivity activity = logIn("Reception@donaublick.example", "donau-2024");
        assertEquals(activity.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        // The login is typed with a capital letter and stored in lower case.
        assertEquals("reception@donaublick.example", HotelInfoPreferences.getLogin());
        // The token held before login is kept under token_for_chat, while the current token is
        // replaced by the admin's.
        assertEquals("anonymous-token", AppPreferences.instance.preferences.getString("token_for_chat", null));
        assertNotEquals("anonymous-token", HotelInfoPreferences.getToken());
        assertFalse(HotelInfoPreferences.getUserId().isEmpty());
        // Login resets partners_list_updated; reading with a default of true makes a missing key
        // fail too.
        assertFalse(AppPreferences.instance.preferences.getBoolean("partners_list_updated", true));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoStartPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }

    /** A wrong password is refused and the screen stays. */
    @Test
    public void refusesAWrongPassword() throws Exception {
        HotelInfoLoginForChatActivity activity = logIn("reception@donaublick.example", "guess");
        // A wrong password gives the incorrect-credentials toast and the activity does not finish.
        assertEquals(activity.getString(R.string.hotel_info_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
