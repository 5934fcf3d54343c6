/*
 * Exercises the partners history screen against the StandInBackend rule: listing the server's
 * history, searching by typed and spoken words, opening partners online and offline in the current
 * or another city, and removing a partner or its offline content. Before each test the device is
 * registered, its token and user id are stored, and Vienna's and then Salzburg's partner are
 * loaded, so the list holds a first entry plus two partners. Screens go through start, which
 * records each controller so closeScreens can destroy it. Rows are found by the partner id in
 * their tag, and dialogs are answered through DialogFactory's shared dialog.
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

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.PartnerHistoryData;
import com.cyrotia.audioguide.data.hotels.QRData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.mtg.model.hotel.DeviceForm;

import dialogs.DialogFactory;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotelInfoPartnersHistoryActivityTest {


    @Rule
    public StandInBackend backend = new StandInBackend();

    /** The device is registered and has loaded Vienna's partner, then Salzburg's, as the loaders do. */
    @Before
    @SuppressWarnings("unchecked")
    public void loadTwoPartners() throws Exception {
        // The secure ANDROID_ID gets the same value as the DeviceForm below, so both name one
        // device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        AppData.getInstance().setCitiesInfo(null);
        // doInBackground is called directly on this thread with one argument, an array holding the
        // form and the "|" string. Its result is an Object array whose first slot holds the token
        // response.
        Object[] registered = (Object[]) new HotelInfoParentForLoadPartnerActivity.DeviceRegistrationTask()
                .doInBackground(new Object[] {new Object[] {new DeviceForm("device-1"), "|"}});
        TokenHolder token = ((ResponseHolder<TokenHolder>) registered[0]).getResponse();
        HotelInfoPreferences.storeToken(token.getToken());
        HotelInfoPreferences.storeUserId(token.getUserId());
        // Order matters: Vienna's partner is loaded first and Salzburg's second. The 5 ms sleep
        // keeps the two loads apart in time, and the newest-first test expects Salzburg's partner
        // above Vienna's.
        for (String city : new String[] {VIENNA, SALZBURG}) {
            new HotelInfoParentForLoadPartnerActivity.LoadCallback().doInBackground(new Object[] {new QRData(city, null)});
            Thread.sleep(5);
        }
    }

    /**
     * Holds the controller of every screen a test starts, so closeScreens can destroy them all;
     * start is the only method that adds to it.
     */
    private final List<ActivityController<HotelInfoPartnersHistoryActivity>> screens = new ArrayList<>();

    /** Closed screens stop their search timers, and no download stays stopped. */
    @After
    public void closeScreens() throws Exception {
        for (ActivityController<HotelInfoPartnersHistoryActivity> screen : screens) screen.destroy();
        // isInterruptLoading is shared app state; deletesAPartnersOfflineContent leaves Donaublick
        // set to true in it, and clearing here keeps that from reaching the next test.
        AppData.getInstance().isInterruptLoading.clear();
    }


    private HotelInfoPartnersHistoryActivity start() {
        ActivityController<HotelInfoPartnersHistoryActivity> screen = Robolectric.buildActivity(HotelInfoPartnersHistoryActivity.class);
        screens.add(screen);
        // visible attaches the window after setup, so clicks and measuring work on the screen's
        // views.
        return screen.setup().visible().get();
    }

    private HotelInfoPartnersHistoryActivity openList() throws InterruptedException {
        HotelInfoPartnersHistoryActivity activity = start();
        // Waits until the adapter exists and partners holds three entries (the first entry plus
        // the two loaded partners) before any test reads the list.
        await(() -> activity.partnersAdapter != null && activity.partners.size() == 3);
        return activity;
    }

    private static List<String> titles(HotelInfoPartnersHistoryActivity activity) {
        List<String> titles = new ArrayList<>();
        // Every entry, including the first, is cast to PartnerHistoryData; the tests take subList
        // from index 1 to skip that first entry.
        for (Object partner : activity.partners) titles.add(((PartnerHistoryData) partner).getTitle());
        return titles;
    }

    /** The row's view with this id, for the partner with this id. */
    private static View rowView(HotelInfoPartnersHistoryActivity activity, String partnerId, int id) {
        // The list is laid out 5000 pixels high so that all rows bind. Only laid-out children are
        // searched, and the method throws AssertionError instead of returning null when no row
        // matches.
        RecyclerView list = activity.findViewById(R.id.partnersRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && partnerId.equals(view.getTag())) return view;
        }
        throw new AssertionError("no row for " + partnerId);
    }

    private static void answerYes() {
        // Acts on whatever dialog DialogBuilders.INSTANCE holds at the moment of the call, so two
        // calls in a row answer two dialogs shown one after the other.
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
    }

    /** The device code brings the server's history; cities come from the backend; newest first. */
    @Test
    public void listsTheServersHistoryNewestFirst() throws Exception {
        // Only Mozartgarten is added, so the two rows checked below differ in whether the reminder
        // shows.
        AppPreferences.instance.addEnPushOwners(MOZARTGARTEN);
        HotelInfoPartnersHistoryActivity activity = openList();
        // Salzburg's partner was loaded second, so it comes first, at index 1.
        assertEquals(List.of("Pension Mozartgarten", "Hotel Donaublick"), titles(activity).subList(1, 3));
        PartnerHistoryData salzburg = (PartnerHistoryData) activity.partners.get(1);
        assertEquals(1, ((PartnerHistoryData) activity.partners.get(0)).getGuiViewType());
        assertEquals("Austria", salzburg.getCountryName());
        // Only the start of the label is pinned: the city name and an opening parenthesis.
        assertTrue(salzburg.getCityName().startsWith("Salzburg ("));
        assertTrue(AppPreferences.instance.preferences.getBoolean("partners_list_updated", false));
        assertTrue(new File(NetworkUtils.getStoragePath(), "placesCache.json").exists());
        assertEquals(View.VISIBLE, rowView(activity, DONAUBLICK, R.id.removePartnerFromHistoryLL).getVisibility());
        // A partner whose news the user takes carries the reminder.
        assertEquals(View.VISIBLE, rowView(activity, MOZARTGARTEN, R.id.cell).findViewById(R.id.subscribeForNewsReminder).getVisibility());
        assertEquals(View.GONE, rowView(activity, DONAUBLICK, R.id.cell).findViewById(R.id.subscribeForNewsReminder).getVisibility());
        // The card's picture is fetched from the media server and kept for the next time.
        File cached = new File(NetworkUtils.getStoragePath(), "RESTImageCache/logo-mobile.jpg");
        await(cached::exists);
        // Offline, the next list shows it from there.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The first screen stays open; closeScreens destroys both.
        HotelInfoPartnersHistoryActivity offline = start();
        await(() -> offline.partnersAdapter != null);
        android.widget.ImageView picture = rowView(offline, DONAUBLICK, R.id.cell).findViewById(R.id.picture);
        await(() -> picture.getDrawable() != null);
    }

    /** The user opens the history while the server rejects the stored sign-in, and still gets the list with its search bar. */
    @Test
    public void buildsTheListWhenTheDeviceCodeUpdateFails() throws Exception {
        // This overwrites the token that loadTwoPartners stored, so the device code update fails.
        HotelInfoPreferences.storeToken("expired-token");
        HotelInfoPartnersHistoryActivity activity = start();
        await(() -> activity.partnersAdapter != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.simpleSearchViewRL).getVisibility());
    }

    /** A partner of no city shows its load date alone; one of an unknown city, or a broken record, is left out. */
    @Test
    public void listsPartnersWithoutCityButNotOfUnknownCities() throws Exception {
        // The edits to partnersData below are what this screen lists.
        // removesAPartnerFromTheHistory clears the same flag to make a screen fetch the server's
        // history again.
        AppPreferences.instance.setPartnersListUpdated(true);
        java.util.Map<String, String> partners = AppPreferences.instance.getStringMap("partnersData");
        // Records are fields joined by "@@": the title first, a load time in milliseconds fifth,
        // and a city id sixth. The broken record has three fields where the others have nine.
        partners.put("p-nocity", "Tour Boat@@en@@000@@boat.jpg@@1700049600000@@6013cb190c0ab3a3829adfdc@@en@@0@@0");
        partners.put("p-unknown", "Lost Inn@@en@@000@@inn.jpg@@1700000000000@@000000000000000000000000@@en@@0@@0");
        partners.put("p-broken", "Half Record@@en@@000");
        // Donaublick's record is rewritten in the same format with Vienna as its city, so it keeps
        // a known city.
        partners.put(DONAUBLICK, "Hotel Donaublick@@en@@000@@logo.jpg@@1600000000000@@" + VIENNA + "@@en@@0@@0");
        AppPreferences.instance.setMap(partners, "partnersData");
        HotelInfoPartnersHistoryActivity activity = start();
        await(() -> activity.partnersAdapter != null);
        // Tour Boat's time of 1700049600000 is later than Donaublick's 1600000000000, so newest
        // first puts it at index 1. With p-unknown and p-broken dropped, three entries remain.
        assertEquals(List.of("Tour Boat", "Hotel Donaublick"), titles(activity).subList(1, 3));
        assertEquals(3, activity.partners.size());
        PartnerHistoryData boat = (PartnerHistoryData) activity.partners.get(1);
        // With no city, the city-name slot holds the record's load date, formatted as
        // "15.11.2023", and no country is set.
        assertEquals("15.11.2023", boat.getCityName());
        assertNull(boat.getCountryName());
    }

    /** A title word, in any case, typed or spoken, narrows the list; clearing shows all again. */
    @Test
    public void searchesByTypedAndSpokenWords() throws Exception {
        // Together with the RECORD_AUDIO grant below, this makes a speech recognizer resolvable in
        // the package manager, so the voice button can start listening.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "speech.example";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        HotelInfoPartnersHistoryActivity activity = openList();
        EditText search = activity.findViewById(R.id.simpleSearchView);

        // The upper-case "MOZART" still matches "Pension Mozartgarten". IME_ACTION_DONE runs the
        // search at once, leaving two entries: the first entry and the one match.
        search.setText("MOZART");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("Pension Mozartgarten"), titles(activity).subList(1, 2));
        assertEquals(2, activity.partners.size());

        // With the view argument null, this brings the list back to all three entries.
        activity.clearSearch(null);
        assertEquals(3, activity.partners.size());

        activity.findViewById(R.id.voice_recognition).performClick();
        assertTrue(activity.listening);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("donau")));
        // The latest recognizer is the one the voice button created. Idling the main looper after
        // its results delivers the word into the search box.
        SpeechRecognizer speech = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ((ShadowSpeechRecognizer) org.robolectric.shadow.api.Shadow.extract(speech)).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("donau", search.getText().toString());
        // No edit for two seconds: the timer runs the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> activity.partners.size() == 2);
        assertEquals("Hotel Donaublick", titles(activity).get(1));
    }

    /** A partner of the current city opens at once and its content is filled in the background. */
    @Test
    public void opensAPartnerOfTheCurrentCity() throws Exception {
        // With Vienna current, Donaublick (a Vienna partner) needs no city question. The click
        // sets the hotel id and name and finishes the list at once, while getHotelDAO is filled
        // later, hence the await.
        AppPreferences.instance.setDestinationId(VIENNA);
        HotelInfoPartnersHistoryActivity activity = openList();
        rowView(activity, DONAUBLICK, R.id.cell).performClick();
        assertEquals(DONAUBLICK, AppPreferences.instance.getHotelId());
        assertEquals("Hotel Donaublick", AppPreferences.instance.getHotelName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith(".hotels.HotelInfoHotelAndCityEnterActivity"));
        assertTrue(next.getBooleanExtra("startGetFullCouchJson", false));
        assertTrue(activity.isFinishing());
        await(() -> AppData.getInstance().getHotelDAO() != null);
        assertEquals(DONAUBLICK, AppData.getInstance().getHotelDAO().getId());
    }

    /** Donaublick's enter screen offers the first start's downloads, Vienna's and the partner's content; both are taken. */
    private static void downloadDonaublick() throws Exception {
        // enterPartner opens Donaublick's enter screen in Vienna, and the two answers accept the
        // two download offers in the order their dialogs appear. The await holds until
        // citiesViewMode maps Vienna to "100" and the hotel is available offline.
        HotelInfoHotelAndCityEnterActivityTest.enterPartner(DONAUBLICK, VIENNA);
        answerYes();
        answerYes();
        await(() -> "100".equals(AppPreferences.instance.getStringMap("citiesViewMode").get(VIENNA)) && AppData.isHotelAvaliableOffline(DONAUBLICK));
    }

    /** Offline, only a partner whose content was downloaded opens, and its content comes from the download. */
    @Test
    public void opensOfflineOnlyWithTheDownloadedBase() throws Exception {
        downloadDonaublick();
        HotelInfoPartnersHistoryActivity online = openList();
        rowView(online, MOZARTGARTEN, R.id.cell).performClick();
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_negative).performClick(); // Mozartgarten, staying in Vienna
        await(() -> AppData.getInstance().getHotelDAO() != null && MOZARTGARTEN.equals(AppData.getInstance().getHotelDAO().getId()));
        // Started intents are popped here, so the later null check on the offline screen sees only
        // what that screen starts.
        shadowOf(online).getNextStartedActivity(); // its enter screen
        // Mozartgarten was opened online but never downloaded, so offline it gives the
        // network_unavailable toast and starts nothing.
        backend.goOffline();
        HotelInfoPartnersHistoryActivity activity = openList();
        rowView(activity, MOZARTGARTEN, R.id.cell).performClick();
        assertEquals(activity.getString(R.string.network_unavailable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Thread.sleep(2100); // a card takes one tap in two seconds
        rowView(activity, DONAUBLICK, R.id.cell).performClick();
        assertEquals(DONAUBLICK, AppPreferences.instance.getHotelId());
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith(".hotels.HotelInfoHotelAndCityEnterActivity"));
        await(() -> AppData.getInstance().getHotelDAO() != null && DONAUBLICK.equals(AppData.getInstance().getHotelDAO().getId()));
    }

    /** Offline, a downloaded partner of another city opens in that city when it was confirmed before, with no call to the backend. */
    @Test
    public void opensADownloadedPartnerOfAnotherCityOffline() throws Exception {
        // This time the Salzburg question for Mozartgarten is answered yes, so Salzburg becomes
        // current and Donaublick belongs to another city.
        downloadDonaublick();
        HotelInfoPartnersHistoryActivity online = openList();
        rowView(online, MOZARTGARTEN, R.id.cell).performClick();
        answerYes(); // Mozartgarten, in Salzburg
        await(() -> AppData.getInstance().getHotelDAO() != null && MOZARTGARTEN.equals(AppData.getInstance().getHotelDAO().getId()));
        shadowOf(online).getNextStartedActivity(); // its enter screen
        backend.goOffline();
        HotelInfoPartnersHistoryActivity activity = openList();
        rowView(activity, DONAUBLICK, R.id.cell).performClick();
        answerYes(); // to Vienna
        assertEquals(VIENNA, AppPreferences.instance.getDestinationId());
        assertEquals(DONAUBLICK, AppPreferences.instance.getHotelId());
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith(".hotels.HotelInfoHotelAndCityEnterActivity"));
        // The preferences switch to Vienna at once, but AppData's destination and hotel are filled
        // later, hence the await.
        await(() -> AppData.getInstance().getDestination() != null && VIENNA.equals(AppData.getInstance().getDestination().getId())
                && DONAUBLICK.equals(AppData.getInstance().getHotelDAO().getId()));
    }

    /** A partner of another city asks first; yes confirms the city with the backend and opens both. */
    @Test
    public void changesTheCityForAPartnerOfAnother() throws Exception {
        AppPreferences.instance.setDestinationId(VIENNA);
        HotelInfoPartnersHistoryActivity activity = openList();
        rowView(activity, MOZARTGARTEN, R.id.cell).performClick();
        answerYes();
        // Yes waits for the backend to confirm Salzburg before the list finishes, hence the await;
        // the no branch in the next test finishes at once.
        await(activity::isFinishing);
        assertEquals(SALZBURG, AppPreferences.instance.getDestinationId());
        assertEquals(MOZARTGARTEN, AppPreferences.instance.getHotelId());
    }

    /** No keeps the current city and opens the partner in it. */
    @Test
    public void keepsTheCityWhenTheUserSaysNo() throws Exception {
        AppPreferences.instance.setDestinationId(VIENNA);
        HotelInfoPartnersHistoryActivity activity = openList();
        rowView(activity, MOZARTGARTEN, R.id.cell).performClick();
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_negative).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(VIENNA, AppPreferences.instance.getDestinationId());
        assertEquals(MOZARTGARTEN, AppPreferences.instance.getHotelId());
    }

    /** A removed partner leaves the list, and the backend forgets it. */
    @Test
    public void removesAPartnerFromTheHistory() throws Exception {
        HotelInfoPartnersHistoryActivity activity = openList();
        // Yes drops the row from the list at once. The await then waits until removedPartners is
        // empty, after the backend has taken the removal, and the partner's stored record must be
        // gone too.
        rowView(activity, DONAUBLICK, R.id.removePartnerFromHistoryLL).performClick();
        answerYes();
        assertEquals(List.of("Pension Mozartgarten"), titles(activity).subList(1, 2));
        await(() -> AppPreferences.instance.getStringMap("removedPartners").isEmpty());
        assertFalse(AppPreferences.instance.getStringMap("partnersData").containsKey(DONAUBLICK));

        // The server's history no longer holds it either.
        AppPreferences.instance.setPartnersListUpdated(false);
        HotelInfoPartnersHistoryActivity again = start();
        await(() -> AppPreferences.instance.preferences.getBoolean("partners_list_updated", false) && again.partnersAdapter != null);
        assertEquals(2, again.partners.size());
    }

    /** Deleting a partner's offline content removes what its download stored, and its loaded state. */
    @Test
    public void deletesAPartnersOfflineContent() throws Exception {
        downloadDonaublick();
        // Both the base document and the hotel_ media folder must exist first, so the later check
        // shows that the delete removed them.
        File base = JsonRequestHelper.getLocalDocument("hotel", DONAUBLICK, "en");
        File media = new File(NetworkUtils.getStoragePath(), "hotel_" + DONAUBLICK);
        assertTrue(base.exists() && media.exists());
        HotelInfoPartnersHistoryActivity activity = openList();
        View delete = rowView(activity, DONAUBLICK, R.id.deleteOfflineStuffLL);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        answerYes();
        assertFalse(base.exists() || media.exists());
        assertFalse(AppPreferences.instance.getStringMap("hotelsLoad").containsKey(DONAUBLICK));
        // The delete marks Donaublick in isInterruptLoading, so a download still running for it
        // stops; closeScreens clears the mark.
        assertTrue(AppData.getInstance().isInterruptLoading.get(DONAUBLICK));
        // Donaublick, loaded before Mozartgarten, sits at index 2 under newest-first order.
        assertFalse(((PartnerHistoryData) activity.partners.get(2)).isLoaded());
    }
}
