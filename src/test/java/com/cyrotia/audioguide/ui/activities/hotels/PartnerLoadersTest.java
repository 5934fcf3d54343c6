/*
 * Runs the partner and city loaders, the QR scan and the intro's hand-off with the StandInBackend
 * rule and its city and partner ids. Each test starts an activity, calls await on the condition it
 * expects, often the activity finishing, and then reads what was stored in AppPreferences and
 * HotelInfoPreferences. Stored partner and city entries are strings whose fields are joined by
 * "@@", starting with the name and the language.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.MOZARTGARTEN;
import static com.cyrotia.audioguide.testing.StandInBackend.SALZBURG;
import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;

import static com.cyrotia.audioguide.testing.StandInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.AnimatedIntroActivity;

import dialogs.DialogFactory;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class PartnerLoadersTest {


    /**
     * JUnit runs this rule around every test, and its constants name the cities and partners used
     * below.
     */
    @Rule
    public StandInBackend backend = new StandInBackend();

    @Before
    public void nameTheDevice() {
        // Runs before each test, so every test sees the same ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }



    /** A partner link registers the device, confirms the partner's city and stores both. */
    @Test
    public void partnerLinkRegistersConfirmsAndStoresThePartner() throws Exception {
        // A height of zero and both web-link ids make the loader register and confirm this partner
        // without showing the city list.
        Intent intent = new Intent().putExtra("heightOfWelcomeLL", 0)
                .putExtra("destinationIdFromWebLink", VIENNA).putExtra("partnerIdFromWebLink", DONAUBLICK);
        Activity activity = Robolectric.buildActivity(HotelInfoStartPageLoadPartnerActivity.class, intent).setup().get();
        await(activity::isFinishing);
        assertFalse(HotelInfoPreferences.getToken().isEmpty());
        assertEquals(VIENNA, AppPreferences.instance.getDestinationId());
        assertEquals(DONAUBLICK, AppPreferences.instance.getHotelId());
        assertEquals("Hotel Donaublick", AppPreferences.instance.getHotelName());
        // The stored partner entry starts with the partner's name and "en", joined by "@@".
        assertTrue(AppPreferences.instance.getStringMap("partnersData").get(DONAUBLICK).startsWith("Hotel Donaublick@@en@@"));
        assertTrue(AppPreferences.instance.getStringMap("citiesData").get(VIENNA).startsWith("Vienna@@en@@wien@@"));
    }

    /** Without a city the loader lists the cities; a tap loads the city's partner. */
    @Test
    public void cityTapLoadsThatCitysPartner() throws Exception {
        Intent intent = new Intent().putExtra("heightOfWelcomeLL", 0);
        HotelInfoStartPageLoadPartnerActivity activity =
                Robolectric.buildActivity(HotelInfoStartPageLoadPartnerActivity.class, intent).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.citiesRV);
        // The rows are searched only once the adapter is set and more than one row is laid out.
        await(() -> list.getAdapter() != null && list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.cityTitle);
            // The city is matched by its shown title, and the tap goes to its cell view.
            if (title.getText().toString().equals("Salzburg")) list.getChildAt(i).findViewById(R.id.cell).performClick();
        }
        await(activity::isFinishing);
        assertEquals(SALZBURG, AppPreferences.instance.getDestinationId());
        // The chosen city's partner becomes the current one.
        assertEquals(MOZARTGARTEN, AppPreferences.instance.getHotelId());
    }

    /** The city loader confirms and stores the city alone; the current partner stays unset. */
    @Test
    public void cityLoaderStoresTheCityAlone() throws Exception {
        // Only a city id is given, so no partner is stored and the hotel id stays null.
        Intent intent = new Intent().putExtra("cityId", SALZBURG).putExtra("showCityInUpperContainer", true);
        Activity activity = Robolectric.buildActivity(HotelInfoStartPageLoadMultiCityActivity.class, intent).setup().get();
        await(activity::isFinishing);
        assertEquals(SALZBURG, AppPreferences.instance.getDestinationId());
        assertTrue(AppPreferences.instance.getStringMap("citiesData").get(SALZBURG).startsWith("Salzburg@@en@@mozart@@"));
        assertNull(AppPreferences.instance.getHotelId());
    }

    /** The QR scan refuses an unknown code and opens a valid one once the user agrees. */
    @Test
    public void qrScanValidatesTheCode() throws Exception {
        HotelInfoQRScanActivity activity = Robolectric.buildActivity(HotelInfoQRScanActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.qrCodeET);
        TextView message = activity.findViewById(R.id.scanMessageTV);
        code.setText("https://site-one.example/?destination_000000000000000000000000");
        activity.findViewById(R.id.scanButton).performClick();
        // A destination code whose id no city matches yields the not-valid message.
        await(() -> message.getText().toString().equals(activity.getString(R.string.qr_code_not_valid)));

        // A hotel code carries the partner id and then the city id, separated by underscores.
        code.setText("https://site-one.example/?hotel_" + MOZARTGARTEN + "_" + SALZBURG);
        activity.findViewById(R.id.scanButton).performClick();
        await(() -> activity.lastScanResult != null);
        // The message joins the partner's name and its city with a comma.
        assertEquals("Pension Mozartgarten, Salzburg", message.getText().toString());
        // The positive button of the confirmation dialog finishes the scan and stores the partner.
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MOZARTGARTEN, AppPreferences.instance.getHotelId());
    }

    /** Closing the first-start welcome opens the loader of the partner the site recognized. */
    @Test
    public void introLeadsToTheRecognizedPartner() {
        // The recognized partner and city are stored as partner id, "@@", then city id.
        AppPreferences.instance.setPreference("hidAndCid", DONAUBLICK + "@@" + VIENNA);
        AnimatedIntroActivity activity = Robolectric.buildActivity(AnimatedIntroActivity.class).setup().get();
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        // Running the main looper's pending tasks lets the posted start of the next activity
        // happen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoStartPageLoadPartnerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(DONAUBLICK, next.getStringExtra("partnerIdFromWebLink"));
        assertEquals(VIENNA, next.getStringExtra("destinationIdFromWebLink"));
        // The preference is cleared once it has been used, so the hand-off happens only once.
        assertNull(AppPreferences.instance.getPreference("hidAndCid"));
    }
}
