/*
 * Robolectric tests of HotelInfoNewPasswordActivity against the StandInBackend rule. A login is
 * stored first, and submit then types a password, calls onSetPassPressed and waits until canSubmit
 * is true again, which the tests take to mean the request is over. The success test then logs in
 * through HttpRequestHelper with the new password, to show that the backend accepted the change.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.TokenHolderDelayed;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.mtg.model.hotel.AuthForm;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoNewPasswordActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    /** The stored login's password is changed on the backend; the new one logs in, and the screen closes. */
    @Test
    public void changesThePasswordOfTheStoredLogin() throws Exception {
        HotelInfoPreferences.storeLogin("reception@donaublick.example");
        // The password change is made for the login stored above, since no login is typed on this
        // screen.
        HotelInfoNewPasswordActivity activity = submit("new-secret");
        assertEquals(activity.getString(R.string.hotel_info_change_password_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // A null response code from the delayed-login request with the new password counts here as
        // the login being accepted.
        assertNull(HttpRequestHelper.sendHttpRequest("https://api.example/rest/auth/delayedLogin",
                new AuthForm("reception@donaublick.example", "new-secret"), TokenHolderDelayed.class).getResponseCode());
    }

    /** A refused change keeps the screen open and lets the user try again. */
    @Test
    public void aRefusedChangeCanBeRetried() throws Exception {
        // This login is not known to the backend, so the change is refused.
        HotelInfoPreferences.storeLogin("nobody@nowhere.example");
        HotelInfoNewPasswordActivity activity = submit("new-secret");
        assertEquals(activity.getString(R.string.hotel_info_change_password_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After a refusal canSubmit is true again, which allows another try on the same screen.
        assertTrue(activity.canSubmit);
    }

    private static HotelInfoNewPasswordActivity submit(String password) throws InterruptedException {
        // Setup alone is enough here; the handler is invoked without any touch.
        HotelInfoNewPasswordActivity activity = Robolectric.buildActivity(HotelInfoNewPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.HotelInfoPassEditText)).setText(password);
        // The handler is called with a null view, so it must not use its argument.
        activity.onSetPassPressed(null);
        // The wait ends once canSubmit turns true, after at most 100 rounds of a 50 ms sleep and a
        // main-looper idle.
        for (int i = 0; i < 100 && !activity.canSubmit; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
