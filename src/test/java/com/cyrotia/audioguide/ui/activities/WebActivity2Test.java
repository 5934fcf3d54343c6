/*
 * Robolectric tests of the in-app browser screen WebActivity2, with the StandInBackend rule
 * answering its HTTP calls. The first test checks how the start URL is mapped and which link taps
 * the screen intercepts. The other three tests call browsePortal, which prepares a device and its
 * city over HTTP, opens the screen on a portal page and replays page loads in order. They then
 * wait with await for the screen's asynchronous results and press back. Finally they click the
 * positive button of the dialog that DialogFactory keeps in a shared static field, and check the
 * started activity and the preferences.
 */
package com.cyrotia.audioguide.ui.activities;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.ISAR;
import static com.cyrotia.audioguide.testing.StandInBackend.MUNICH;
import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;

import static com.cyrotia.audioguide.testing.StandInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.LinkTap;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPartnersHistoryActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadPartnerActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import dialogs.DialogFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class WebActivity2Test {


    @Rule
    public StandInBackend backend = new StandInBackend();

    /** The news link opens in the in-app browser; a link back into the app stays out with a toast. */
    @Test
    public void opensTheLinkAndKeepsAppLinksOut() {
        Intent intent = new Intent().putExtra("key_url", "shopsite.example/offers").putExtra("title", "Offers");
        WebActivity2 activity = Robolectric.buildActivity(WebActivity2.class, intent).setup().get();
        assertEquals(HttpRequestHelper.backend + "/offers", shadowOf(activity.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // False means the WebView loads the shop link itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, new LinkTap("https://shopsite.example/cart")));
        // True means the screen consumes the tap: a portal link carrying "p_" plus a partner id
        // counts as a link into the app, so it shows the toast instead of loading.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, new LinkTap("https://portal.example/app?p_" + DONAUBLICK)));
        assertEquals(activity.getString(R.string.you_are_already_in_app), ShadowToast.getTextOfLatestToast());
    }

    /** After the portal's registration the poll finds the new partner; closing offers to open it. */
    @Test
    public void portalRegistrationLeadsToTheNewPartner() throws Exception {
        // Registration pages, ending with the invitation confirmation, start the poll for the new
        // partner.
        WebActivity2 activity = browsePortal(VIENNA, "register/cp", "confirm/invitation", "dashboard");
        // The pair is stored asynchronously, so the test polls instead of reading it straight
        // away.
        await(() -> AppPreferences.instance.getPreference("hidAndCid") != null);
        // The pair is stored as partner id, "@@", city id.
        assertEquals(DONAUBLICK + "@@" + VIENNA, AppPreferences.instance.getPreference("hidAndCid"));

        activity.onBackPressed();
        // Back raises a dialog; the factory's static field holds the dialog built last, which is
        // the one just shown.
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        // Runs the work the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoStartPageLoadPartnerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(DONAUBLICK, next.getStringExtra("partnerIdFromWebLink"));
        assertEquals(VIENNA, next.getStringExtra("destinationIdFromWebLink"));
        // The stored pair is cleared once it has been used to open the partner.
        assertNull(AppPreferences.instance.getPreference("hidAndCid"));
    }

    /** Signing in to the portal refetches the history; closing offers the partners it recognized. */
    @Test
    public void portalSignInOffersTheRecognizedPartners() throws Exception {
        // Without the invitation page, the sign-in sequence leads to a history refetch instead of
        // a poll.
        WebActivity2 activity = browsePortal(VIENNA, "auth/cp", "dashboard");
        await(() -> activity.historyFetched);
        // Exactly one partner is recognized, the one browsePortal left in the history for this
        // city.
        assertEquals(1, activity.recognizedCount);

        activity.onBackPressed();
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals(HotelInfoPartnersHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The recognized partner is also written into the partnersData map.
        assertTrue(AppPreferences.instance.getStringMap("partnersData").containsKey(DONAUBLICK));
    }

    /** Closed before the poll finds a partner, the server is asked and tells that the partner is not ready. */
    @Test
    public void closingEarlyTellsThatThePartnerIsNotReady() throws Exception {
        // Marks ISAR as a known partner in MUNICH, in the "@@"-separated form the screen reads,
        // with the city id last.
        AppPreferences.instance.setMap(Collections.singletonMap(ISAR, "Isar Apartments@@en@@x@@x@@0@@" + MUNICH), "partnersData");
        WebActivity2 activity = browsePortal(MUNICH, "register/cp", "confirm/invitation", "dashboard");
        // Waits until the screen marks the user anonymous; the back press below comes before any
        // partner is found.
        await(() -> activity.isAnonymous);

        // Keeps the current dialog so the wait below can tell when a new one replaces it.
        Dialog before = DialogFactory.DialogBuilders.INSTANCE.dialog;
        activity.onBackPressed();
        // Back asks the server, and its answer arrives as a fresh dialog, so the test waits for a
        // different instance that is showing.
        await(() -> DialogFactory.DialogBuilders.INSTANCE.dialog != before && DialogFactory.DialogBuilders.INSTANCE.dialog.isShowing());
        TextView message = DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_message);
        assertEquals(activity.getString(R.string.partner_not_ready), message.getText().toString());
        // The spinner is hidden once the request has returned.
        await(() -> activity.findViewById(R.id.spinnerRL).getVisibility() == View.GONE);
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        // Clicking the positive button finishes the screen.
        await(activity::isFinishing);
        // Quits the looper of the screen's handler thread, so that thread does not run on after
        // the test.
        activity.partnerHandler.getLooper().quit();
    }


    /**
     * A signed-in device whose history holds the city's partner, as the portal leaves it on the
     * server, goes through the portal's pages.
     */
    private static WebActivity2 browsePortal(String cityId, String... pages) {
        Map<String, Object> device = new HashMap<>();
        device.put("deviceId", "device-1");
        Map<String, Object> user = HttpRequestHelper.sendPostRequest("https://api.example/rest/auth/registerAnonym", device).getBody();
        HotelInfoPreferences.storeToken((String) user.get("token"));
        HotelInfoPreferences.storeUserId((String) user.get("userId"));
        // The token is stored in preferences and also set on the helper, so the requests below and
        // the screen's own requests are sent as this user.
        HttpRequestHelper.setToken((String) user.get("token"));
        Map<String, Object> city = new HashMap<>();
        city.put("destinationId", cityId);
        // Validating the city with confirmState 1 is the step that puts the city's partner into
        // the server-side history that sign-in later reads.
        city.put("confirmState", 1);
        HttpRequestHelper.sendPostRequest("https://api.example/rest/qrresolver/validateWithConfirmation", city);

        // Only the first page becomes the start URL.
        Intent intent = new Intent().putExtra("key_url", "https://admin.portal.example/" + pages[0]);
        WebActivity2 activity = Robolectric.buildActivity(WebActivity2.class, intent).setup().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Calls onPageFinished for every page, the first one included, in the given order, because
        // the screen reacts to the sequence of pages.
        for (String page : pages) client.onPageFinished(activity.webView, "https://admin.portal.example/" + page);
        return activity;
    }
}
