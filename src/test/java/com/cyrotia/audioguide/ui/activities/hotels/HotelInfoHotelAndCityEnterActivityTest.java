/*
 * Exercises the partner and city enter screen against the backend rule's data for two partners and
 * two cities. enterPartner repeats the partner-link path: the loader activity finishes, and the
 * intent it started builds the enter screen. The tests wait on the static dataReady flag before
 * idling the main looper. Most tests then drive the screen by clicks or synthetic touches and read
 * dialogs through the last dialog kept by DialogFactory, so each dialog must be read before the
 * next one replaces it. Downloads are confirmed by polling the progress maps in AppPreferences
 * until they reach "100".
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.MOZARTGARTEN;
import static com.cyrotia.audioguide.testing.StandInBackend.SALZBURG;
import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;

import static com.cyrotia.audioguide.testing.StandInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.Settings;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;


import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;

import components.ReturnToCityInfo;

import dialogs.DialogFactory;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoHotelAndCityEnterActivityTest {


    @Rule
    public StandInBackend backend = new StandInBackend();

    @Before
    public void nameTheDevice() {
        // Gives every test the same ANDROID_ID, so code that reads the device id sees a known
        // value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }



    /** The partner loader stores the partner and opens the enter screen, as a partner link does. */
    static HotelInfoHotelAndCityEnterActivity enterPartner(String partner, String city) throws Exception {
        // A heightOfWelcomeLL of 0 and the two web-link extras carry the city and partner ids the
        // way a partner link does.
        Intent intent = new Intent().putExtra("heightOfWelcomeLL", 0)
                .putExtra("destinationIdFromWebLink", city).putExtra("partnerIdFromWebLink", partner);
        Activity loader = Robolectric.buildActivity(HotelInfoStartPageLoadPartnerActivity.class, intent).setup().get();
        // The test reads the loader's started intent only after the loader is finishing, so the
        // intent is there to be read.
        await(loader::isFinishing);
        Intent enter = shadowOf(loader).getNextStartedActivity();
        HotelInfoHotelAndCityEnterActivity screen = Robolectric.buildActivity(HotelInfoHotelAndCityEnterActivity.class, enter).setup().visible().get();
        // dataReady is static, so it is shared by every screen instance within a test. Awaiting it
        // here holds the test until the screen's data is in.
        await(() -> HotelInfoHotelAndCityEnterActivity.dataReady);
        // Ten rounds of a 50 ms sleep followed by a looper idle, about half a second in all, let
        // work posted from background threads reach the main thread before any assertion.
        for (int i = 0; i < 10; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        return screen;
    }

    /**
     * Sends a down event and then an up event 50 ms later, both at (5, 5), for views that react to
     * touch events rather than to performClick.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static Dialog lastDialog() {
        // DialogFactory keeps only the most recent dialog, so this always returns whichever dialog
        // was shown last.
        return DialogFactory.DialogBuilders.INSTANCE.dialog;
    }

    /** A full-page partner shows its card over the city's; the first start offers both downloads. */
    @Test
    public void partnerOpensItsFullPageAndOffersTheDownload() throws Exception {
        HotelInfoHotelAndCityEnterActivity screen = enterPartner(DONAUBLICK, VIENNA);
        // This partner sets layoutMode 2, which comes with the hotel card shown.
        assertEquals(2, screen.layoutMode);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hotelLayoutCV).getVisibility());
        assertEquals("Hotel Donaublick", ((TextView) screen.findViewById(R.id.hotelTitle)).getText().toString());
        assertEquals("Vienna", ((TextView) screen.findViewById(R.id.cityTitleSmall)).getText().toString());
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("777"));
        TextView message = lastDialog().findViewById(R.id.dialog_message);
        // The download offer names the city and the partner joined as "Vienna, Hotel Donaublick".
        assertEquals(screen.getString(R.string.download_dialog_text, "Vienna, Hotel Donaublick"), message.getText().toString());
        lastDialog().findViewById(R.id.dialog_positive).performClick();
        // lastDialog() is called again, so the second click lands on whatever dialog followed the
        // first confirmation.
        lastDialog().findViewById(R.id.dialog_positive).performClick();
        // Both downloads run in the background. The city's progress lives in citiesViewMode and
        // the partner's in hotelsLoad, each keyed by id, and each reads "100" when done.
        await(() -> "100".equals(AppPreferences.instance.getStringMap("citiesViewMode").get(VIENNA))
                && "100".equals(AppPreferences.instance.getStringMap("hotelsLoad").get(DONAUBLICK)));
    }

    /** The hotel slideshow turns every interval; a tap opens the partner's services. */
    @Test
    public void hotelCardTurnsItsSlidesAndOpensTheServices() throws Exception {
        HotelInfoHotelAndCityEnterActivity screen = enterPartner(DONAUBLICK, VIENNA);
        // The partner has two slides, so the slide index can only be 0 or 1.
        assertEquals(2, screen.hotelNodes.size());
        // Five seconds of looper time move the slideshow from index 0 to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, screen.currentImageIndex);
        // The switcher is given a synthetic touch instead of performClick.
        tap(screen.backgroundSwitcher);
        Intent services = shadowOf(screen).getNextStartedActivity();
        assertEquals(HotelInfoServicesActivity.class.getName(), services.getComponent().getClassName());
        // The services screen opens at the partner's root node.
        assertEquals("n-don-root", services.getStringExtra("nodeId"));
    }

    /** The city's banner shows its slide and a tap opens the slide's node. */
    @Test
    public void cityBannerOpensItsNode() throws Exception {
        HotelInfoHotelAndCityEnterActivity screen = enterPartner(DONAUBLICK, VIENNA);
        // The caption shows the title of the current city slide.
        assertEquals("Sights", screen.captionView.getText().toString());
        tap(screen.cityImageSwitcher);
        Intent node = shadowOf(screen).getNextStartedActivity();
        // The node id opened comes from the slide that was shown.
        assertEquals("n-vie-sights", node.getStringExtra("nodeId"));
    }

    /** The partner's content loads for offline use and is removed again. */
    @Test
    public void partnerContentLoadsAndIsRemoved() throws Exception {
        HotelInfoHotelAndCityEnterActivity screen = enterPartner(DONAUBLICK, VIENNA);
        // The same partnerOfflineLL view serves both ways: the first click offers the download,
        // and the second, after the download completes, offers the removal.
        screen.findViewById(R.id.partnerOfflineLL).performClick();
        lastDialog().findViewById(R.id.dialog_positive).performClick();
        await(() -> "100".equals(AppPreferences.instance.getStringMap("hotelsLoad").get(DONAUBLICK)));
        screen.findViewById(R.id.partnerOfflineLL).performClick();
        lastDialog().findViewById(R.id.dialog_positive).performClick();
        // Removal drops the partner's hotelsLoad entry at once, with no wait, and the percent
        // label goes back to its load-for-offline text.
        assertNull(AppPreferences.instance.getStringMap("hotelsLoad").get(DONAUBLICK));
        assertEquals(screen.getString(R.string.load_for_offline_2), screen.hotelsPercentText.getText().toString());
    }

    /** A city alone: its card opens its services at the city's root node; its content and map load for offline use and are removed again. */
    @Test
    public void cityContentLoadsForOfflineUseAndIsRemoved() throws Exception {
        // A city with no partner enters through the multi-city loader, keyed only by cityId.
        Intent intent = new Intent().putExtra("cityId", SALZBURG);
        Activity loader = Robolectric.buildActivity(HotelInfoStartPageLoadMultiCityActivity.class, intent).setup().get();
        await(loader::isFinishing);
        HotelInfoHotelAndCityEnterActivity screen = Robolectric.buildActivity(HotelInfoHotelAndCityEnterActivity.class,
                shadowOf(loader).getNextStartedActivity()).setup().visible().get();
        await(() -> HotelInfoHotelAndCityEnterActivity.dataReady);
        screen.findViewById(R.id.cityLayoutCV).performClick();
        Intent services = shadowOf(screen).getNextStartedActivity();
        // For a city alone, the services intent's nodeId is the city id itself, which serves as
        // the city's root.
        assertEquals(SALZBURG, services.getStringExtra("nodeId"));
        // Opening that intent through the services test's helper shows n-szg-old among the listed
        // entries.
        assertTrue(HotelInfoServicesActivityTest.shownIds(HotelInfoServicesActivityTest.open(services)).contains("n-szg-old"));
        screen.findViewById(R.id.cityOfflineLL).performClick();
        lastDialog().findViewById(R.id.dialog_positive).performClick();
        await(() -> "100".equals(AppPreferences.instance.getStringMap("citiesViewMode").get(SALZBURG)));
        // Three files mark a completed city download: the city document in the destination
        // language, the map at the local map path, and logo-mobile.png under the city_<id> folder
        // in storage.
        File base = JsonRequestHelper.getLocalDocument("city", SALZBURG, AppPreferences.instance.getDestinationLanguage());
        File map = new File(ResourceProvider.getlocalMapPath(SALZBURG));
        File logo = new File(NetworkUtils.getStoragePath(), "city_" + SALZBURG + "/logo-mobile.png");
        assertTrue(base.exists() && map.exists() && logo.exists());
        screen.findViewById(R.id.cityOfflineLL).performClick();
        lastDialog().findViewById(R.id.dialog_positive).performClick();
        // Removal deletes all three files before the click returns, so no wait is needed here.
        assertFalse(base.exists() || map.exists() || logo.exists());
    }

    /** A reminder that arrived while the app was closed opens the reminders once the content is there. */
    @Test
    public void arrivedReminderOpensTheReminders() throws Exception {
        enterPartner(DONAUBLICK, VIENNA);
        // Recording the start page's intro as seen and the first run as done lets the start page
        // go on to start the enter screen, which the test awaits.
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        AppPreferences.instance.setFirstRun(false);
        // The test expects this flag to carry through the start page to the enter screen, which
        // then starts the reminders screen with topic "reminders".
        Activity start = Robolectric.buildActivity(HotelInfoStartPageActivity.class,
                new Intent().putExtra("wasSelfProtectionWarningArrived", true)).setup().get();
        // The start page starts the next screen asynchronously, so the test polls for it instead
        // of reading it at once.
        await(() -> shadowOf(start).peekNextStartedActivity() != null);
        Activity screen = Robolectric.buildActivity(HotelInfoHotelAndCityEnterActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent reminders = shadowOf(screen).getNextStartedActivity();
        assertEquals(HotelInfoSelfProtectionActivity.class.getName(), reminders.getComponent().getClassName());
        assertEquals("reminders", reminders.getStringExtra("topic"));
    }

    /** The offers page that was open last opens again; its offer opens from there. */
    @Test
    public void lastOffersPageOpensAgain() throws Exception {
        enterPartner(DONAUBLICK, VIENNA);
        // The stored last page id makes the enter screen reopen that page. The offers page id
        // takes the form node:<id>.
        AppPreferences.instance.setLastPageId("node:offers_generated_node");
        // startGetFullCouchJson is the only extra, so the page to open comes from the stored last
        // page id, not from intent data.
        Activity screen = Robolectric.buildActivity(HotelInfoHotelAndCityEnterActivity.class,
                new Intent().putExtra("startGetFullCouchJson", true)).setup().get();
        Intent offers = shadowOf(screen).getNextStartedActivity();
        assertEquals(HotelInfoAdvertisementsGridActivity.class.getName(), offers.getComponent().getClassName());
        HotelInfoAdvertisementsGridActivity grid = Robolectric.buildActivity(HotelInfoAdvertisementsGridActivity.class, offers).setup().visible().get();
        // Position 0 is the "Spa week" offer, whose detail screen shows its name as the action bar
        // title.
        grid.offersRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent offer = shadowOf(grid).getNextStartedActivity();
        HotelInfoAdvertisementActivity detail = Robolectric.buildActivity(HotelInfoAdvertisementActivity.class, offer).setup().get();
        assertEquals("Spa week", detail.getSupportActionBar().getTitle().toString());
    }

    /** The first partner's button switches back to that partner and opens its screen again. */
    @Test
    public void firstPartnerButtonSwitchesBack() throws Exception {
        enterPartner(DONAUBLICK, VIENNA);
        // Recording the first partner as the first download gives the second partner's screen a
        // button to switch back.
        AppPreferences.instance.setFirstDownloadPartner(DONAUBLICK);
        HotelInfoHotelAndCityEnterActivity screen = enterPartner(MOZARTGARTEN, SALZBURG);
        // The second partner gets layoutMode 1, unlike the first partner's 2.
        assertEquals(1, screen.layoutMode);
        screen.findViewById(R.id.firstPartnerTV).performClick();
        // The click stores the first partner's id as the current hotel before starting the enter
        // screen again.
        assertEquals(DONAUBLICK, AppPreferences.instance.getHotelId());
        Intent again = shadowOf(screen).getNextStartedActivity();
        HotelInfoHotelAndCityEnterActivity next = Robolectric.buildActivity(HotelInfoHotelAndCityEnterActivity.class, again).setup().get();
        await(() -> HotelInfoHotelAndCityEnterActivity.dataReady);
        // After the reload, the hotel DAO holds the first partner's data, rooted at n-don-root.
        assertEquals("n-don-root", AppData.getInstance().getHotelDAO().getRootNodeId());
        assertEquals(2, next.layoutMode);
    }

    /** The partner's start page shows in the card; a node link in it opens that node. */
    @Test
    public void startPageShowsAndItsNodeLinkOpensTheNode() throws Exception {
        HotelInfoHotelAndCityEnterActivity screen = enterPartner(DONAUBLICK, VIENNA);
        // The partner's start page is rendered into a WebView, the first child of web_container.
        ViewGroup box = screen.findViewById(R.id.web_container);
        assertEquals(View.VISIBLE, box.getVisibility());
        WebView page = (WebView) box.getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome to the Donaublick"));
        // A link whose path ends in page_node_<id> is expected to open node <id>.
        Uri link = Uri.parse("https://site-one.example/page_node_n-don-spa");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // a device's clock is past the double-tap guard
        // Calls the page's client directly with a minimal WebResourceRequest whose URL is the node
        // link, marked as a main-frame GET made with a gesture.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return link; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return null; }
        });
        Intent node = shadowOf(screen).getNextStartedActivity();
        // A node link opens the information screen for that node, not the services list.
        assertEquals(HotelInfoInformationActivity.class.getName(), node.getComponent().getClassName());
        assertEquals("n-don-spa", node.getStringExtra("nodeId"));
    }

    /** The city card moves up and back; the vendor banner opens the vendor's site. */
    @Test
    public void cardsSwapAndTheVendorBannerOpensItsSite() throws Exception {
        HotelInfoHotelAndCityEnterActivity screen = enterPartner(DONAUBLICK, VIENNA);
        // The small city logo swaps the cards, showing the city card and hiding the hotel card.
        // The small hotel logo swaps them back.
        screen.findViewById(R.id.cityLogoSmallCV).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cityLayoutCV).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.hotelLayoutCV).getVisibility());
        screen.findViewById(R.id.hotelLogoSmallCV).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hotelLayoutCV).getVisibility());
        screen.findViewById(R.id.mmg_link_banner_IV).performClick();
        Intent site = shadowOf(screen).getNextStartedActivity();
        // The banner starts an intent whose data is the vendor site's URL.
        assertEquals("https://vendor-portal.example/", site.getDataString());
    }

    /** Declining the download leads to the push question; yes subscribes to the partner's news. */
    @Test
    public void pushQuestionFollowsTheDownloadOffer() throws Exception {
        HotelInfoHotelAndCityEnterActivity screen = enterPartner(DONAUBLICK, VIENNA);
        // Declining the download offer brings up the push question, which is read again through
        // lastDialog.
        lastDialog().findViewById(R.id.dialog_negative).performClick();
        TextView question = lastDialog().findViewById(R.id.dialog_message);
        // The question ends with the partner's name.
        assertTrue(question.getText().toString().endsWith("Hotel Donaublick"));
        lastDialog().findViewById(R.id.dialog_positive).performClick();
        // Yes adds the partner to the owners whose pushes are enabled.
        assertTrue(AppPreferences.instance.getEnPushOwners().contains(DONAUBLICK));
    }

    /** Back first closes the services list, then returns to the city to return to. */
    @Test
    public void backClosesTheListThenReturnsToTheCity() throws Exception {
        HotelInfoHotelAndCityEnterActivity screen = enterPartner(DONAUBLICK, VIENNA);
        // Setting a return target on AppData gives the second back press a city to go to.
        AppData.getInstance().setReturnToCityInfo(new ReturnToCityInfo());
        AppData.getInstance().getReturnToCityInfo().destinationId = SALZBURG;
        screen.onBackPressed();
        // The first press only hides the services list fragment and starts nothing.
        assertEquals(View.GONE, screen.serviceListFragment.getView().getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.onBackPressed();
        Intent city = shadowOf(screen).getNextStartedActivity();
        // The second press opens the return city through the multi-city loader, passing its id.
        assertEquals(HotelInfoStartPageLoadMultiCityActivity.class.getName(), city.getComponent().getClassName());
        assertEquals(SALZBURG, city.getStringExtra("cityId"));
    }
}
