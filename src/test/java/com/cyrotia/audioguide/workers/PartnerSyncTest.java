/*
 * Drives the app's hotel-partner activities under Robolectric against the backend rule and checks
 * the preference state they leave behind: push-token registration, the registered user's
 * subscription, the system-message subscription of a partner picked in the history list, partner
 * restoration after the portal sign-in page, and alternative-content states driven by context
 * values. Every test but the last first runs loadPartner, so the later steps find a registered
 * device and a partner in the history. State passes between steps through AppPreferences.instance
 * and static fields such as FirebaseService.contextValuesLoaded, so the order of calls inside each
 * test matters.
 */
package com.cyrotia.audioguide.workers;

import static com.cyrotia.audioguide.testing.StandInBackend.MOZARTGARTEN;
import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;

import static com.cyrotia.audioguide.testing.StandInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.WebActivity2;
import com.cyrotia.audioguide.ui.activities.hotels.FillAppDataRunnable;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPartnersHistoryActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadPartnerActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.prefs.AppPreferences;

/** The partner's push subscriptions, context values and download history, kept in step with the server. */
@RunWith(RobolectricTestRunner.class)
public class PartnerSyncTest {


    /**
     * JUnit makes a new test instance for each test method, so each test gets its own rule; the
     * partner and destination ids used below are constants of the rule's class.
     */
    @Rule
    public StandInBackend backend = new StandInBackend();

    /**
     * Runs before every test, so each one starts with the same device id and a connected network.
     */
    @Before
    public void onlineDevice() {
        Context app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives any code that identifies the device by it the same value in
        // every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // the workers wait for a validated network
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric creates an empty capabilities object; only the two capabilities added next
        // are set on it.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaches the capabilities to the active network, which is the network a connectivity
        // check would ask about.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }



    /** Loads the partner of a partner link: the device registers and the partner joins its history. */
    private static void loadPartner() throws InterruptedException {
        // The extras carry the destination and partner ids the way a partner web link would;
        // heightOfWelcomeLL is passed as 0.
        Intent intent = new Intent().putExtra("heightOfWelcomeLL", 0)
                .putExtra("destinationIdFromWebLink", VIENNA).putExtra("partnerIdFromWebLink", DONAUBLICK);
        // setup() runs the activity through create, start, postCreate, resume and visible, so its
        // loading work starts here.
        HotelInfoStartPageLoadPartnerActivity activity = Robolectric.buildActivity(HotelInfoStartPageLoadPartnerActivity.class, intent).setup().get();
        // The helper returns only once the activity has called finish() on itself.
        await(activity::isFinishing);
    }

    /** On a later start the start page registers the device's push token for the registered user. */
    @Test
    public void laterStartRegistersThePushToken() throws Exception {
        loadPartner();
        // Marks the run as not the first and records the start page's intro under its class name,
        // so the start page takes the path of a later start.
        AppPreferences.instance.setFirstRun(false);
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        Robolectric.buildActivity(HotelInfoStartPageActivity.class).setup();
        // getInt gives 0 while the key is absent, so the condition holds only after something
        // stores 2.
        await(() -> AppPreferences.instance.preferences.getInt("phone_is_registered_for_messages", 0) == 2);
    }

    /** The registered user is subscribed to its own messages once. */
    @Test
    public void registeredUserIsSubscribedToItsMessages() throws Exception {
        loadPartner();
        // Holds once the id list contains the user id that HotelInfoPreferences reports.
        await(() -> AppPreferences.instance.getRegisteredUsersIds().contains(HotelInfoPreferences.getUserId()));
    }

    /** Opening a partner from the history subscribes the device to the partner's system messages. */
    @Test
    public void partnerOpenedFromTheHistoryGetsItsSystemMessages() throws Exception {
        loadPartner();
        // another partner is shown now
        AppPreferences.instance.setHotelId(MOZARTGARTEN);
        // setup() already makes the activity visible, so the extra visible() adds nothing.
        ActivityController<HotelInfoPartnersHistoryActivity> history = Robolectric.buildActivity(HotelInfoPartnersHistoryActivity.class).setup().visible();
        RecyclerView list = history.get().findViewById(R.id.partnersRecyclerView);
        // Rows exist only once the adapter is set and has items; laying out before that would
        // create no children to click.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // RecyclerView creates and binds its child views only during layout, so an explicit
        // measure and a 1080 by 5000 layout are needed before getChildAt can find the cells.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i).findViewById(R.id.cell);
            // Cells are tagged with their partner id; only the cell tagged DONAUBLICK is clicked,
            // and children without a cell view are skipped.
            if (cell != null && DONAUBLICK.equals(cell.getTag())) cell.performClick();
        }
        await(() -> AppPreferences.instance.getStringMap("partnersSubscribedOnSystemMessages").containsKey(DONAUBLICK));
        // Destroys the history screen after the check has passed.
        history.destroy();
    }

    /** Leaving the partner portal's sign-in page fetches the download history and restores missing partners. */
    @Test
    public void partnerPortalSignInRestoresThePartners() throws Exception {
        loadPartner();
        // Empties the stored partners, so any DONAUBLICK entry found afterwards must come from the
        // fetched history.
        AppPreferences.instance.setMap(new HashMap<>(), "partnersData");
        WebActivity2 page = Robolectric.buildActivity(WebActivity2.class,
                new Intent().putExtra("key_url", "https://admin.portal.example/auth/cp")).setup().get();
        WebView web = page.webView;
        // Robolectric's WebView loads no pages, so the test calls the client's onPageFinished
        // itself: first for the sign-in page, then for another page, which counts as leaving it.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://admin.portal.example/auth/cp");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://admin.portal.example/home");
        await(() -> page.historyFetched);
        // Exactly one partner of the fetched history must be recognized.
        assertEquals(1, page.recognizedCount);
        // The restored entry starts with the partner's name followed by the "@@" separator.
        assertTrue(AppPreferences.instance.getStringMap("partnersData").get(DONAUBLICK).startsWith("Hotel Donaublick@@"));
    }

    /** A partner waiting for its condition moves to its alternative content when the context value holds. */
    @Test
    public void contextValueMovesThePartnerToItsAlternativeContent() throws Exception {
        // This test sets destination, partner and languages directly instead of calling
        // loadPartner.
        AppPreferences.instance.setDestinationId(VIENNA);
        AppPreferences.instance.setDestinationLanguage("en");
        AppPreferences.instance.setHotelId(DONAUBLICK);
        AppPreferences.instance.setHotelLanguage("en");
        Map<String, String> condition = new HashMap<>();
        condition.put(DONAUBLICK, "late_checkout");
        // Ties DONAUBLICK to the context value late_checkout as its condition.
        AppPreferences.instance.setMap(condition, "secondsConditionsMap");
        Map<String, String> mode = new HashMap<>();
        mode.put(DONAUBLICK, "state_0");
        // The partner starts in state_0, waiting for its condition.
        AppPreferences.instance.setMap(mode, "partnersInAlterMode");
        // Runs the runnable on the test thread, so AppData is filled before the service starts.
        new FillAppDataRunnable().run();

        FirebaseService.startAlterModeService();
        // The test goes on only once the service has flagged the context values as loaded.
        await(() -> FirebaseService.contextValuesLoaded);
        Map<String, String> stored = AppPreferences.instance.getStringMap("partnersInAlterMode");
        // With late_checkout true, the partner's state advances from state_0 to state_1.
        assertEquals("state_1", stored.get(DONAUBLICK));
        // The key with the _cv suffix keeps the received context values, here including
        // late_checkout:true.
        assertTrue(stored.get(DONAUBLICK + "_cv").contains("late_checkout:true"));

        // the partner's screen then switches to the alternative content and starts again
        HotelInfoHotelAndCityEnterActivity enter = Robolectric.buildActivity(HotelInfoHotelAndCityEnterActivity.class,
                new Intent().putExtra("startGetFullCouchJson", true)).setup().get();
        // The start flag is passed so that the activity runs its full loading; the test waits
        // until it has finished itself.
        await(enter::isFinishing);
        // Loading the alternative content advances the state once more, from state_1 to state_2.
        assertEquals("state_2", AppPreferences.instance.getStringMap("partnersInAlterMode").get(DONAUBLICK));
        assertTrue(AppData.getInstance().getContainer().isAlterModeForPartner);
    }
}
