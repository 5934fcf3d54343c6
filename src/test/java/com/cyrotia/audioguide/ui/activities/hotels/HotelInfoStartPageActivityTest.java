/*
 * Drives the start page through each way the app can be opened, checking which screen it starts
 * next, with which extras, and what it leaves in AppPreferences and AppData. The paths covered are
 * a fresh install, a returning user, links, pending pushes and offline use, all against the
 * StandInBackend rule. launch builds and shows the page, then settles about four seconds so
 * background requests can finish. Most tests first call addIntroFile with the start page's class
 * name so that the page skips the intro. Several tests launch twice: the first run leaves the
 * registration and city that the second one depends on.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.MOZARTGARTEN;
import static com.cyrotia.audioguide.testing.StandInBackend.SALZBURG;
import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;


import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.BrowserActivity;
import com.cyrotia.audioguide.ui.activities.NotificationActivity;
import com.cyrotia.audioguide.ui.components.hotels.ChooseDestinationMapView;
import com.cyrotia.audioguide.ui.components.VtmMapViewAdapter;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.AppPreferences;
import dialogs.DialogFactory;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoStartPageActivityTest {


    /**
     * The rule supplies the backend that every screen here talks to; JUnit applies it around each
     * test.
     */
    @Rule
    public StandInBackend backend = new StandInBackend();

    @Before
    public void deviceId() {
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }


    /**
     * Each step sleeps 100 ms of real time so background threads can progress, then idles the main
     * looper to deliver what they posted.
     */
    private static void settle(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static HotelInfoStartPageActivity launch(Intent intent) throws InterruptedException {
        HotelInfoStartPageActivity page = Robolectric.buildActivity(HotelInfoStartPageActivity.class, intent).setup().visible().get();
        // Forty steps, about four seconds, give the page's network calls time to finish before the
        // caller reads the started intents.
        settle(40);
        return page;
    }

    /** The first activity of that class that the page started, skipping the ones before it. */
    private static Intent started(Activity page, Class<?> type) {
        // getNextStartedActivity removes each intent it returns, so the skipped intents are gone
        // and a later call sees only what came after the match; null means the page started
        // nothing of that class.
        for (Intent next; (next = shadowOf(page).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    /** Takes the device offline; returns the network it had. */
    private static NetworkInfo offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that a test can restore it; setting null makes
        // getActiveNetworkInfo report no connection.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        return network;
    }

    /** A fresh install offline waits for the network, then shows the intro. */
    @Test
    public void freshInstallOfflineWaitsForTheNetwork() throws Exception {
        NetworkInfo network = offline();
        HotelInfoStartPageActivity page = launch(new Intent());
        // Offline, the page shows its waiting layout, starts nothing and keeps the first-run flag
        // set.
        assertEquals(View.VISIBLE, page.findViewById(R.id.waitForInternetLL).getVisibility());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(AppPreferences.instance.isFirstRun());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Restoring the network while the page is still alive lets it notice by itself within
        // about two seconds and move on to the intro.
        shadowOf(cm).setActiveNetworkInfo(network);
        settle(20);
        assertEquals(HotelInfoIntroActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freshInstallWithTheServerOpensTheIntro() throws Exception {
        HotelInfoStartPageActivity page = launch(new Intent());
        Intent intro = shadowOf(page).getNextStartedActivity();
        assertEquals(HotelInfoIntroActivity.class.getName(), intro.getComponent().getClassName());
        // The intro is told which start-page class to return to, by the same dot-prefixed name the
        // other tests pass to addIntroFile, and the page finishes itself.
        assertEquals(".hotels.HotelInfoStartPageActivity", intro.getStringExtra("activityClassName"));
        assertTrue(page.isFinishing());
    }

    /** A fresh install opened by the link: the start page once the intro is done. */
    private static HotelInfoStartPageActivity afterTheIntro(String link) throws InterruptedException {
        HotelInfoStartPageActivity page = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The intro is built from the intent the page started and its done button is pressed; the
        // intent the intro starts is then launched as a new start page, so the link has to survive
        // inside that intent.
        HotelInfoIntroActivity intro = Robolectric.buildActivity(HotelInfoIntroActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        intro.findViewById(R.id.intro_done).performClick();
        return launch(shadowOf(intro).getNextStartedActivity());
    }

    /** A link that arrives before the intro is kept through it and opens its city after. */
    @Test
    public void linkIsKeptThroughTheIntro() throws Exception {
        // The returned page, not the first one, is expected to open the city enter screen and
        // store SALZBURG as the destination.
        HotelInfoStartPageActivity page = afterTheIntro("https://site-one.example/app?destination_5a1b2c3d0c0a4e5f60718201");
        assertTrue(started(page, HotelInfoHotelAndCityEnterActivity.class) != null);
        assertEquals(SALZBURG, AppPreferences.instance.getDestinationIdOrNull());
    }

    /** A partner link that starts a fresh install opens its partner's loader after the intro. */
    @Test
    public void partnerLinkIsKeptThroughTheIntro() throws Exception {
        Intent loader = started(afterTheIntro("https://site-one.example/?hotel_64a1c0de0c0a1b2c3d4e5f02_5a1b2c3d0c0a4e5f60718201"),
                HotelInfoStartPageLoadPartnerActivity.class);
        // The loader receives the partner id from the link in its partnerIdFromWebLink extra.
        assertEquals(MOZARTGARTEN, loader.getStringExtra("partnerIdFromWebLink"));
    }

    /** The first run registers the device, confirms the default city and enters it. */
    @Test
    public void firstRunEntersTheDefaultCity() throws Exception {
        // With the intro marked as seen, the page goes straight into registration; the non-empty
        // token below shows that the device was registered.
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        HotelInfoStartPageActivity page = launch(new Intent());
        Intent enter = shadowOf(page).getNextStartedActivity();
        assertEquals(HotelInfoHotelAndCityEnterActivity.class.getName(), enter.getComponent().getClassName());
        // A first entry sets startGetFullCouchJson, whereas a returning user gets
        // refreshBasesImmediately instead.
        assertTrue(enter.getBooleanExtra("startGetFullCouchJson", false));
        assertFalse(HotelInfoPreferences.getToken().isEmpty());
        assertEquals(VIENNA, AppPreferences.instance.getDestinationIdOrNull());
    }

    /** A favourite point link asks, enters its city, and the city's screen keeps the point and shows it on the map. */
    @Test
    public void favouritePointLinkIsKeptAndShownOnTheMap() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        HotelInfoStartPageActivity page = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://site-one.example/?point_550000ec0b75baa0b365dad9_TXkgcGxhY2U_59.93_30.31")));
        // A point link first asks with a dialog; only after its positive button and another four
        // seconds does the page start the city screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        settle(40);
        Intent enter = shadowOf(page).getNextStartedActivity();
        Activity city = Robolectric.buildActivity(HotelInfoHotelAndCityEnterActivity.class, enter).setup().get();
        settle(20);
        // Once built and settled, the city screen starts the map with the point's id in poiId, and
        // the point's JSON is kept in the userFavoritePois map under that id.
        Intent map = shadowOf(city).getNextStartedActivity();
        assertEquals("com.cyrotia.audioguide.ui.activities.FastMapActivity", map.getComponent().getClassName());
        String json = AppPreferences.instance.getStringMap("userFavoritePois").get(map.getStringExtra("poiId"));
        // json is passed as the failure message, so a mismatch prints the stored JSON.
        assertTrue(json, json.contains("\"title\":\"My place\"") && json.contains("\"lat\":59.93"));
    }

    /** A returning user goes straight to its city; after a language change through the city loader. */
    @Test
    public void returningUserGoesStraightToItsCity() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        // The first launch performs the first run, so the second one sees a returning user.
        launch(new Intent());
        Intent enter = shadowOf(launch(new Intent())).getNextStartedActivity();
        assertEquals(HotelInfoHotelAndCityEnterActivity.class.getName(), enter.getComponent().getClassName());
        assertTrue(enter.getBooleanExtra("refreshBasesImmediately", false));
        // After the app language changes, the next start goes through
        // HotelInfoStartPageLoadMultiCityActivity with the kept city id instead of entering the
        // city directly.
        AppPreferences.instance.setLanguage("de");
        Intent loader = shadowOf(launch(new Intent())).getNextStartedActivity();
        assertEquals(HotelInfoStartPageLoadMultiCityActivity.class.getName(), loader.getComponent().getClassName());
        assertEquals(VIENNA, loader.getStringExtra("cityId"));
    }

    /** Registering a device that has a download history keeps its partner with all its settings. */
    @Test
    public void registrationKeepsThePartnerOfTheHistory() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        launch(new Intent());
        // Clearing the login data and the kept partnersData makes the menu launch register again,
        // and the partner comes back from the registration.
        AppPreferences.instance.clearLoginData();
        AppPreferences.instance.preferences.edit().remove("partnersData").commit();
        launch(new Intent().putExtra("isFromMenu", true));
        // A partner entry is a single string of fields separated by "@@"; fields 7 and 8 are
        // expected to hold "fullpage" and "cover".
        String[] partner = AppPreferences.instance.getStringMap("partnersData").get(DONAUBLICK).split("@@");
        assertEquals("fullpage", partner[7]);
        assertEquals("cover", partner[8]);
    }

    /** Node, hotel and branded links open the city with the node, or the partner loader; a branded code's short link leads to its partner. */
    @Test
    public void linksOpenTheirNodeOrPartner() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        HotelInfoStartPageActivity page = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://site-one.example/?destination_550000ec0b75baa0b365dad9_node_ndashviedashsights")));
        assertTrue(started(page, HotelInfoHotelAndCityEnterActivity.class) != null);
        // The page stores the link's node id in AppData for the city screen to read.
        assertEquals("n-vie-sights", AppData.getInstance().getNodeIdFromLink());
        // In a hotel link with plain ids, the segment after hotel_ becomes the partner id and the
        // next one the destination id; here they are "h1" and "c1", passed unchanged to the
        // partner loader.
        Intent partner = shadowOf(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site-one.example/?hotel_h1_c1"))))
                .getNextStartedActivity();
        assertEquals(HotelInfoStartPageLoadPartnerActivity.class.getName(), partner.getComponent().getClassName());
        assertEquals("c1", partner.getStringExtra("destinationIdFromWebLink"));
        assertEquals("h1", partner.getStringExtra("partnerIdFromWebLink"));
        // A branded link on the other site is forwarded whole as unifiedIdFromWebLink, and the
        // loader resolves it afterwards.
        Intent branded = shadowOf(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site-four.example/p_MOZART"))))
                .getNextStartedActivity();
        assertEquals("p_MOZART", branded.getStringExtra("unifiedIdFromWebLink"));
        Activity loader = Robolectric.buildActivity(HotelInfoStartPageLoadPartnerActivity.class, branded).setup().get();
        // The test waits until the loader is finishing; by then it is expected to have started the
        // city screen and stored MOZARTGARTEN as the hotel id.
        StandInBackend.await(loader::isFinishing);
        assertTrue(started(loader, HotelInfoHotelAndCityEnterActivity.class) != null);
        assertEquals(MOZARTGARTEN, AppPreferences.instance.getHotelId());
    }

    /** A site link that names no city, opened by a user with no city yet, closes the page and opens the start page again. */
    @Test
    public void linkWithoutACityReopensTheStartPage() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        // The link names no city and none has been chosen, so the page finishes and starts the
        // start page again instead of entering anything.
        HotelInfoStartPageActivity page = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site-one.example/app")));
        assertTrue(page.isFinishing());
        assertTrue(started(page, HotelInfoStartPageActivity.class) != null);
    }

    /** A city the server does not know is refused with a message, and nothing opens. */
    @Test
    public void unknownCityIsRefused() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        HotelInfoStartPageActivity page = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site-one.example/?destination_0000")));
        // An unknown destination is answered with the wrong_response toast; nothing is started and
        // no destination is stored.
        assertEquals(page.getString(R.string.wrong_response), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertNull(AppPreferences.instance.getDestinationIdOrNull());
    }

    /** A footprint link records the visit and opens the visitors. */
    @Test
    public void footprintLinkRecordsTheVisit() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        // The footprint segment is the event name encoded as URL-safe Base64 without line breaks;
        // the test encodes it itself and expects the same name back in the first recorded visit.
        HotelInfoStartPageActivity page = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://site-one.example/?footprint_" + Base64.encodeToString("Cafe".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP))));
        assertEquals(MyVisitorsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Cafe", FootprintHelper.getVisits().get(0).getEventName());
    }

    /** A node link of the partner the user is in opens that partner's screen at the node. */
    @Test
    public void nodeLinkOfTheCurrentPartnerOpensItsScreen() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        launch(new Intent());
        // With DONAUBLICK set as the current hotel, the hotel link below is expected to enter the
        // city screen at the node rather than start the partner loader.
        AppPreferences.instance.setHotelId(DONAUBLICK);
        HotelInfoStartPageActivity page = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://site-one.example/?hotel_64a1c0de0c0a1b2c3d4e5f01_node_ndashviedashsights")));
        Intent enter = shadowOf(page).getNextStartedActivity();
        assertEquals(HotelInfoHotelAndCityEnterActivity.class.getName(), enter.getComponent().getClassName());
        assertEquals("n-vie-sights", AppData.getInstance().getNodeIdFromLink());
    }

    /** A link the user opened on the site before installing comes back as the server's last query. */
    @Test
    public void lastQueryFromTheSiteOpensItsPoi() throws Exception {
        // Fetching this URL from the backend first makes it the last query the server holds; the
        // next launch, with the first run already done, is expected to pick it up and store
        // p-vie-1 as the POI id from the link.
        new URL(HttpRequestHelper.backend + "/app?destination_550000ec0b75baa0b365dad9_poi_p-vie-1").openStream().close();
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        AppPreferences.instance.setFirstRun(false);
        HotelInfoStartPageActivity page = launch(new Intent());
        assertTrue(started(page, HotelInfoHotelAndCityEnterActivity.class) != null);
        assertEquals("p-vie-1", AppData.getInstance().getPoiIdFromLink());
    }

    /** The map shows countries, a country tap its cities, a city tap opens that city; Back returns to the list. */
    @Test
    public void mapOpensACountryAndACity() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        launch(new Intent());
        // isFromMenu keeps the page on its list instead of passing straight into the kept city.
        HotelInfoStartPageActivity page = launch(new Intent().putExtra("isFromMenu", true));
        page.findViewById(R.id.buttonShowOnMapCV).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.mapRL).getVisibility());
        ChooseDestinationMapView map = page.mapView;
        VtmMapViewAdapter vtm = (VtmMapViewAdapter) map.mapView;
        // The map starts with country markers only; tapping one through the adapter's markerItems
        // lookup is expected to zoom to 7 and fill cityMarkers.
        assertTrue(map.cityMarkers.isEmpty());
        assertEquals(2, map.countryMarkers.size());
        // The first country marker in the map's iteration order is tapped, and the loop below then
        // needs SALZBURG among the cities it shows.
        vtm.onItemSingleTapUp(0, vtm.markerItems.get(map.countryMarkers.values().iterator().next()));
        assertEquals(7, map.getZoom());
        Marker city = null;
        for (Map.Entry<City, Marker> entry : map.cityMarkers.entrySet()) {
            if (entry.getKey().getId().equals(SALZBURG)) city = entry.getValue();
        }
        vtm.onItemSingleTapUp(0, vtm.markerItems.get(city));
        Intent loader = shadowOf(page).getNextStartedActivity();
        assertEquals(HotelInfoStartPageLoadMultiCityActivity.class.getName(), loader.getComponent().getClassName());
        assertEquals(SALZBURG, loader.getStringExtra("cityId"));
        // Back while the map is shown hides the map instead of leaving the page.
        page.onBackPressed();
        assertEquals(View.GONE, page.findViewById(R.id.mapRL).getVisibility());
    }

    /** The scan button registers the device and opens the scanner; the terms line opens the terms. */
    @Test
    public void scanAndTermsOpenTheirScreens() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        AppPreferences.instance.setFirstRun(false);
        HotelInfoStartPageActivity page = launch(new Intent());
        // The login data is cleared after the launch, so the scan tap has to register again before
        // it opens the scanner, as the non-empty token shows.
        AppPreferences.instance.clearLoginData();
        page.findViewById(R.id.buttonPleaseScanCV).performClick();
        settle(20);
        assertTrue(started(page, HotelInfoQRScanActivity.class) != null);
        assertFalse(HotelInfoPreferences.getToken().isEmpty());
        page.findViewById(R.id.agree_conditions).performClick();
        assertEquals(BrowserActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** A returning user's waiting push opens the notifications screen once the city's screen is ready. */
    @Test
    public void pendingPushOpensTheNotificationsInTheCity() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        launch(new Intent());
        // The push is added between the two launches; the second start page passes it on, and only
        // the city screen, once settled, opens NotificationActivity.
        AppPreferences.instance.addNotification("push-1");
        Intent enter = shadowOf(launch(new Intent())).getNextStartedActivity();
        Activity city = Robolectric.buildActivity(HotelInfoHotelAndCityEnterActivity.class, enter).setup().get();
        settle(20);
        assertTrue(started(city, NotificationActivity.class) != null);
    }

    /** A push that waits when the app starts opens the notifications screen. */
    @Test
    public void pendingPushOpensTheNotifications() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        AppPreferences.instance.setFirstRun(false);
        // Here the push is already waiting before the only launch, with the first run done, and
        // the page itself opens the notifications screen.
        AppPreferences.instance.addNotification("push-1");
        HotelInfoStartPageActivity page = launch(new Intent());
        assertTrue(started(page, NotificationActivity.class) != null);
    }

    /** Offline, the cities list comes from the cities the last start kept. */
    @Test
    public void offlineTheListComesFromTheKeptCities() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        launch(new Intent());
        // The first launch fetched and kept the cities; offline, the menu launch builds its list
        // from them, with Austria heading the first row.
        offline();
        HotelInfoStartPageActivity page = launch(new Intent().putExtra("isFromMenu", true));
        View austria = page.countriesRecyclerView.getChildAt(0);
        assertEquals("Austria", ((TextView) austria.findViewById(R.id.countryHeaderTitle)).getText().toString());
    }

    /** Offline, a city whose content was downloaded opens from the download, with its media. */
    @Test
    public void downloadedCityOpensOffline() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        // The first run enters Vienna; the enter screen is built from that intent, and the test
        // waits until its static dataReady flag is set.
        HotelInfoHotelAndCityEnterActivity vienna = Robolectric.buildActivity(HotelInfoHotelAndCityEnterActivity.class,
                shadowOf(launch(new Intent())).getNextStartedActivity()).setup().get();
        StandInBackend.await(() -> HotelInfoHotelAndCityEnterActivity.dataReady);
        // The offline button and its confirmation start the download; the test waits until
        // citiesViewMode holds "100" for VIENNA.
        vienna.findViewById(R.id.cityOfflineLL).performClick();
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        StandInBackend.await(() -> "100".equals(AppPreferences.instance.getStringMap("citiesViewMode").get(VIENNA)));
        // Loading SALZBURG next makes it the current city before going offline, so the Vienna data
        // below cannot simply be the last city loaded.
        Activity salzburg = Robolectric.buildActivity(HotelInfoStartPageLoadMultiCityActivity.class,
                new Intent().putExtra("cityId", SALZBURG)).setup().get();
        StandInBackend.await(salzburg::isFinishing);
        // This time the backend rule itself is taken offline, rather than the ConnectivityManager
        // report that offline() changes.
        backend.goOffline();
        HotelInfoStartPageActivity page = launch(new Intent().putExtra("isFromMenu", true));
        // countryRL_2 on the first row opens that country's cities; the first pictureIV carries
        // its city id as its tag.
        page.countriesRecyclerView.getChildAt(0).findViewById(R.id.countryRL_2).performClick();
        settle(20);
        View city = page.countriesRecyclerView.findViewById(R.id.pictureIV);
        assertEquals(VIENNA, city.getTag());
        city.performClick();
        // The loader and the enter screen are built by hand from the intents each one started,
        // because Robolectric only records startActivity calls and does not launch them.
        Activity loader = Robolectric.buildActivity(HotelInfoStartPageLoadMultiCityActivity.class, started(page, HotelInfoStartPageLoadMultiCityActivity.class)).setup().get();
        Robolectric.buildActivity(HotelInfoHotelAndCityEnterActivity.class, shadowOf(loader).getNextStartedActivity()).setup();
        StandInBackend.await(() -> AppData.getInstance().getDestination() != null && VIENNA.equals(AppData.getInstance().getDestination().getId()));
        assertTrue(AppData.getInstance().getImageByName("stephansdom-mobile.jpg") != null); // from the downloaded media
    }

    /** The cities grid opens a country, its third city in a row of its own, and a tap on one of its cities enters it. */
    @Test
    public void citiesGridOpensACountryAndACity() throws Exception {
        AppPreferences.instance.addIntroFile(".hotels.HotelInfoStartPageActivity");
        launch(new Intent());
        HotelInfoStartPageActivity page = launch(new Intent().putExtra("isFromMenu", true));
        page.countriesRecyclerView.getChildAt(0).findViewById(R.id.countryRL_2).performClick();
        settle(20);
        // A non-zero width for the view tagged with this city id shows that the third city was
        // laid out in a row of its own.
        assertTrue(page.countriesRecyclerView.findViewWithTag("5a1b2c3d0c0a4e5f60718204").getWidth() > 0);
        View city = page.countriesRecyclerView.findViewById(R.id.pictureIV);
        assertEquals(VIENNA, city.getTag());
        city.performClick();
        settle(20);
        Intent enter = shadowOf(page).getNextStartedActivity();
        assertEquals(HotelInfoHotelAndCityEnterActivity.class.getName(), enter.getComponent().getClassName());
    }
}
