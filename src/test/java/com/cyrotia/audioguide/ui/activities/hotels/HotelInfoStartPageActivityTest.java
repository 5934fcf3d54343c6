package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoStartPageActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @Before
    public void deviceId() {
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Registering enqueues push workers: the next test gets a WorkManager of its own application. */
    @After
    public void forgetWorkManager() throws Exception {
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
        Trackers.setInstance(null);
    }

    private static void settle(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static HotelInfoStartPageActivity launch(Intent intent) throws InterruptedException {
        HotelInfoStartPageActivity page = Robolectric.buildActivity(HotelInfoStartPageActivity.class, intent).setup().visible().get();
        settle(40);
        return page;
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void freshInstallOfflineWaitsForTheNetwork() throws Exception {
        offline();
        HotelInfoStartPageActivity page = launch(new Intent());
        assertEquals(View.VISIBLE, page.findViewById(R.id.waitForInternetLL).getVisibility());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(AppPreferences.instance.isFirstRun());
    }

    @Test
    public void freshInstallWithTheServerOpensTheIntro() throws Exception {
        HotelInfoStartPageActivity page = launch(new Intent());
        Intent intro = shadowOf(page).getNextStartedActivity();
        assertEquals(HotelInfoIntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(".hotels.HotelInfoStartPageActivity", intro.getStringExtra("activityClassName"));
        assertTrue(page.isFinishing());
    }

    /** START-3, START-6: the first run registers the device, confirms the default city and enters it. */
    @Test
    public void firstRunEntersTheDefaultCity() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        HotelInfoStartPageActivity page = launch(new Intent());
        Intent enter = shadowOf(page).getNextStartedActivity();
        assertEquals(HotelInfoHotelAndCityEnterActivity.class.getName(), enter.getComponent().getClassName());
        assertTrue(enter.getBooleanExtra("startGetFullCouchJson", false));
        assertFalse(HotelInfoPreferences.getToken().isEmpty());
        assertEquals("550000ec0b75baa0b365dad9", AppPreferences.instance.getDestinationIdOrNull());
    }

    /** START-2: a favourite point link asks, enters its city, and the city's screen keeps the point and shows it on the map. */
    @Test
    public void favouritePointLinkIsKeptAndShownOnTheMap() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        HotelInfoStartPageActivity page = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://site-one.example/?point_550000ec0b75baa0b365dad9_TXkgcGxhY2U_59.93_30.31")));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        settle(40);
        Intent enter = shadowOf(page).getNextStartedActivity();
        Activity city = Robolectric.buildActivity(HotelInfoHotelAndCityEnterActivity.class, enter).setup().get();
        settle(20);
        Intent map = shadowOf(city).getNextStartedActivity();
        assertEquals("com.cyrotia.audioguide.ui.activities.FastMapActivity", map.getComponent().getClassName());
        String json = AppPreferences.instance.getStringMap("userFavoritePois").get(map.getStringExtra("poiId"));
        assertTrue(json, json.contains("\"title\":\"My place\"") && json.contains("\"lat\":59.93"));
    }

    /** START-4, START-5: the cities grid opens a country and a tap on one of its cities enters it. */
    @Test
    public void citiesGridOpensACountryAndACity() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        launch(new Intent());
        HotelInfoStartPageActivity page = launch(new Intent().putExtra("isFromMenu", true));
        page.countriesRecyclerView.getChildAt(0).findViewById(R.id.countryRL_2).performClick();
        settle(20);
        View city = page.countriesRecyclerView.findViewById(R.id.pictureIV);
        assertEquals("550000ec0b75baa0b365dad9", city.getTag());
        city.performClick();
        settle(20);
        Intent enter = shadowOf(page).getNextStartedActivity();
        assertEquals(HotelInfoHotelAndCityEnterActivity.class.getName(), enter.getComponent().getClassName());
    }
}
