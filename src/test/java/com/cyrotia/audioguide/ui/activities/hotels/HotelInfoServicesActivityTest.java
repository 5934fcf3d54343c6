/*
 * Exercises the partner services screen against the StandInBackend rule. loadDonaublick seeds
 * AppPreferences with the Vienna destination and the Donaublick partner and runs
 * FillAppDataRunnable, and open builds the activity and waits for its spinner. Each test then
 * checks one part of the screen: tiles, search, map, news, location and push dialogs, visit
 * statistics or background music. Every wait is a real sleep followed by idling the main looper.
 * forget resets static state so that it does not carry over into the next test.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;
import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;


import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDBHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;

import dialogs.DialogFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import audio.BackgroundMusicController;

import com.cyrotia.utils.hotels.HttpRequestHelper;

import location.DelayScheduler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoServicesActivityTest {


    @Rule
    public StandInBackend backend = new StandInBackend();

    /** The Donaublick partner in Vienna, chosen and loaded as the start page leaves it. */
    static void loadDonaublick() {
        AppPreferences.instance.setDestinationId(VIENNA);
        AppPreferences.instance.setDestinationLanguage("en");
        AppPreferences.instance.setHotelId(DONAUBLICK);
        AppPreferences.instance.setHotelLanguage("en");
        AppPreferences.instance.setHotelName("Hotel Donaublick");
        AppPreferences.instance.setHotelImage("hotel/1/" + DONAUBLICK + "/logo-mobile.jpg");
        // The AppData singleton outlives a single test, so its container is cleared before the
        // runnable fills it for this partner.
        AppData.getInstance().setContainer(null);
        // run() is called directly on the test thread; the idle that follows delivers whatever it
        // posted to the main looper.
        new FillAppDataRunnable().run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits in steps of a tenth of a second, idling the main looper after each sleep so that
     * results posted by background work are delivered; for example, settle(20) waits about two
     * seconds.
     */
    static void settle(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The enter screen opens the partner's services without extras (its root node); its first load is awaited. */
    static HotelInfoServicesActivity open(Intent intent) throws InterruptedException {
        HotelInfoServicesActivity activity = Robolectric.buildActivity(HotelInfoServicesActivity.class, intent).setup().visible().get();
        // Always settles at least 10 steps (about one second), then keeps going while the spinner
        // is visible, giving up after 80 steps (about eight seconds) so that a spinner that never
        // hides cannot hang the test.
        for (int i = 0; i < 80 && (i < 10 || activity.spinnerLayout.getVisibility() == View.VISIBLE); i++) settle(1);
        // Moves the system clock five seconds forward before the caller makes its first tap; the
        // grid test does the same again before its second tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        return activity;
    }

    static List<String> shownIds(HotelInfoServicesActivity activity) {
        List<String> ids = new ArrayList<>();
        // items is untyped, so each entry is cast to HotelServiceItem to read its node id; the
        // tests use the index in this list as the adapter position, so they rely on items being in
        // adapter order.
        for (Object item : activity.items) ids.add(((HotelInfoServicesActivity.HotelServiceItem) item).node.getId());
        return ids;
    }

    @After
    public void forget() throws Exception {
        // Stopping the music, clearing the tracked location and resetting the static locationState
        // keep these singletons from carrying one test's state into the next.
        BackgroundMusicController.getInstance().stop();
        NetworkUtils.locationTracker.location = null;
        HotelInfoServicesActivity.locationState = HotelInfoServicesActivity.LocationState.STILL_NOT_KNOW;
    }

    /** The started screen's root grid shows the partner's tiles; a tap opens the node's page, or a link in the browser. */
    @Test
    public void gridShowsTheTilesAndATapOpensTheNode() throws Exception {
        loadDonaublick();
        HotelInfoServicesActivity activity = open(new Intent());
        assertTrue(activity.isStarted);
        // Measuring and laying out at 1080 by 1920 creates the view holders, so
        // findViewHolderForAdapterPosition returns a tile rather than null.
        activity.gridView.measure(1080, 1920);
        activity.gridView.layout(0, 0, 1080, 1920);
        // The tile is looked up by node id, not by a fixed position, because context values can
        // hide tiles and shift the positions of the rest.
        View tile = activity.gridView.findViewHolderForAdapterPosition(shownIds(activity).indexOf("n-don-quiz")).itemView;
        assertEquals("Canal quiz", ((TextView) tile.findViewById(R.id.title)).getText().toString());

        tile.findViewById(R.id.card_view_outer).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoInformationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("n-don-quiz", next.getStringExtra("nodeId"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        View web = activity.gridView.findViewHolderForAdapterPosition(shownIds(activity).indexOf("n-don-web")).itemView;
        web.findViewById(R.id.card_view_outer).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // A link tile starts WebActivity with the URL in the key_url extra instead of opening an
        // information page.
        assertEquals("https://donaublick.example/table", next.getStringExtra("key_url"));
    }

    /** The partner's context values are fetched, stored, and hide the tiles whose condition is off. */
    @Test
    public void contextValuesDecideTheVisibleTiles() throws Exception {
        loadDonaublick();
        HotelInfoServicesActivity activity = open(new Intent());
        // The context values arrive after the first load, so this polls for up to 50 tenths (about
        // five seconds) until the partner's "_cv" entry appears in the partnersInAlterMode map.
        for (int i = 0; i < 50 && AppPreferences.instance.getStringMap("partnersInAlterMode").get(DONAUBLICK + "_cv") == null; i++) settle(1);

        String values = AppPreferences.instance.getStringMap("partnersInAlterMode").get(DONAUBLICK + "_cv");
        // values is passed as the failure message, so a mismatch prints the whole stored string;
        // entries are checked in key:value form.
        assertTrue(values, values.contains("late_checkout:true"));
        // Whichever way breakfast came back, its tile is shown exactly when its value is true, so
        // this assertion holds in both cases; the spa tile is expected to stay visible.
        assertEquals(values.contains("breakfast:true"), shownIds(activity).contains("n-don-breakfast"));
        assertTrue(shownIds(activity).contains("n-don-spa"));
    }

    /** The search bar of a searchable node takes typed or spoken words and opens the POIs whose titles hold them. */
    @Test
    public void searchOpensTheMatchingPois() throws Exception {
        loadDonaublick();
        // A resolvable recognizer activity and the RECORD_AUDIO grant are registered before open,
        // so that the voice button can start a speech recognizer.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.voice";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        HotelInfoServicesActivity activity = open(new Intent().putExtra("nodeId", "n-vie-sights"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.simpleSearchViewRL).getVisibility());
        EditText field = activity.findViewById(R.id.simpleSearchView);

        // Two letters are below the length the search accepts, so a toast is expected and nothing
        // is started; otherwise the getNextStartedActivity call below would return that earlier
        // intent first.
        field.setText("al");
        activity.findViewById(R.id.magnify_icon).performClick();
        assertEquals(activity.getString(R.string.search_too_short), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.voice_recognition).performClick();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Stephen")));
        // triggerOnResults hands the recognizer's listener a results bundle, as a real recognizer
        // would; the screen then writes the heard word into the field.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertEquals("Stephen", field.getText().toString());
        activity.findViewById(R.id.magnify_icon).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoPOIStaticGridActivity.class.getName(), next.getComponent().getClassName());
        // Only p-vie-1 has a title containing the word, so the POI grid receives a list with a
        // single id.
        assertEquals(List.of("p-vie-1"), next.getStringArrayListExtra("poiList"));
    }

    /** "show on map" opens the map with the node's children that have coordinates; offline, only a downloaded city's. */
    @Test
    public void showOnMapOpensTheChildrenOnTheMap() throws Exception {
        loadDonaublick();
        HotelInfoServicesActivity activity = open(new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonShowOnMapCV).getVisibility());
        activity.findViewById(R.id.buttonShowOnMapCV).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FastMapActivity.class.getName(), next.getComponent().getClassName());
        // Only n-don-spa among the root's children has coordinates, so it alone is passed to the
        // map.
        assertEquals(List.of("n-don-spa"), next.getStringArrayListExtra("nodeList"));

        // With no active network, the same tap shows the network_unavailable toast instead of
        // starting the map, because the root's city has no download in this test.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.buttonShowOnMapCV).performClick();
        assertEquals(activity.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    /** The news node records the visit, offers to subscribe ("yes" subscribes the partner) and leaves the other news counted as unread. */
    @Test
    public void newsNodeOffersTheSubscription() throws Exception {
        loadDonaublick();
        HotelInfoServicesActivity activity = open(new Intent().putExtra("nodeId", "n-don-news"));
        // Opening the news node stores a visit time under the partner id in newsLastVisitTimes.
        assertTrue(AppPreferences.instance.getStringMap("newsLastVisitTimes").containsKey(DONAUBLICK));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscribe_layout).getVisibility());
        // Before subscribing only the yes button is shown; after the tap the two buttons swap.
        assertEquals(View.GONE, activity.findViewById(R.id.no_buttonCV).getVisibility());

        activity.findViewById(R.id.yes_buttonCV).performClick();
        assertTrue(AppPreferences.instance.getEnPushOwners().contains(DONAUBLICK));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_buttonCV).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.yes_buttonCV).getVisibility());

        // A new screen on the root reads the news tile's counter after the visit recorded above,
        // and still shows one unread item.
        HotelInfoServicesActivity root = open(new Intent());
        root.gridView.measure(1080, 1920);
        root.gridView.layout(0, 0, 1080, 1920);
        View news = root.gridView.findViewHolderForAdapterPosition(shownIds(root).indexOf("n-don-news")).itemView;
        assertEquals("1", ((TextView) news.findViewById(R.id.newNbrNewsText)).getText().toString());
    }

    /** A fix inside the partner's region asks whether the user is its visitor. */
    @Test
    public void aFixInTheRegionAsksForTheVisit() throws Exception {
        loadDonaublick();
        Location fix = new Location("gps");
        fix.setLatitude(48.216);
        fix.setLongitude(16.385);
        DelayScheduler.instance.onLocationChanged(fix);
        // Marking the partner as push-enabled means it is no longer undecided, so the dialog read
        // below is the visitor question rather than the push prompt that
        // pushPromptAndVisitStatistics expects.
        AppPreferences.instance.addEnPushOwners(DONAUBLICK);

        HotelInfoServicesActivity activity = open(new Intent());
        // The tests read the open dialog from DialogFactory.DialogBuilders.INSTANCE.dialog.
        TextView message = DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_message);
        assertEquals(activity.getString(R.string.you_are_visitor), message.getText().toString());
        assertTrue(activity.gpsDialogShown);

        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals(HotelInfoServicesActivity.LocationState.INSIDE_BY_USER_ANSWER, HotelInfoServicesActivity.locationState);
    }

    /** With location off the partner's page says so; a ticked box keeps it from asking again. */
    @Test
    public void locationOffIsToldUntilHidden() throws Exception {
        loadDonaublick();
        AppPreferences.instance.addEnPushOwners(DONAUBLICK);
        // Location services are reported as off through the LocationManager shadow before open, so
        // the first dialog is the GPS notice.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        HotelInfoServicesActivity activity = open(new Intent());
        Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.dialog;
        assertEquals(activity.getString(R.string.gps_off_notification_2), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());

        ((CheckBox) dialog.findViewById(R.id.dialog_check_box)).setChecked(true);
        dialog.findViewById(R.id.dialog_negative).performClick();
        // The idle runs anything the click posted before the preference is read; the preference
        // stores the string "true".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", AppPreferences.instance.getPreference("hideGPSDialog"));
    }

    /** An undecided partner with push asks once ("no" leaves its pushes off); the visit is counted. */
    @Test
    public void pushPromptAndVisitStatistics() throws Exception {
        loadDonaublick();
        HotelInfoServicesActivity activity = open(new Intent());
        TextView message = DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_message);
        // startsWith is used because the message carries more text after the question.
        assertTrue(message.getText().toString().startsWith(activity.getString(R.string.receive_notifications_question)));
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_negative).performClick();
        assertTrue(AppPreferences.instance.getDisPushOwners().contains(DONAUBLICK));

        // The statistics row for the root visit is read straight from the cp_statistics table:
        // column 0 must end with the root node id and column 4 must hold a positive count.
        Cursor row = new PushHistoryDBHelper(activity).getReadableDatabase().rawQuery("SELECT * FROM cp_statistics WHERE param3 = 'ROOT'", null);
        assertTrue(row.moveToFirst());
        assertTrue(row.getString(0).endsWith("_n-don-root"));
        assertTrue(Integer.parseInt(row.getString(4)) > 0);
        row.close();
    }

    /** The partner's root starts its background music; leaving the app pauses it. */
    @Test
    public void rootPlaysThePartnersMusicUntilTheAppIsLeft() throws Exception {
        loadDonaublick();
        // The track URL goes through HttpRequestHelper.route so that ShadowMediaPlayer is given
        // the same data source the player opens; MediaInfo(60000, 0) gives it a 60-second duration
        // and no preparation delay.
        String track = HttpRequestHelper.route(AppData.MEDIA_BASE + "/hotel/1/" + DONAUBLICK + "/canal-waltz.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<HotelInfoServicesActivity> screen = Robolectric.buildActivity(HotelInfoServicesActivity.class, new Intent()).setup();
        // No looper idling follows setup, so the music is expected to start during the lifecycle
        // calls themselves.
        assertTrue(AppData.getInstance().isBackroundMusicPlaying());

        // pause() on the controller plays the lifecycle step of leaving the app, after which the
        // music is no longer reported as playing.
        screen.pause();
        assertFalse(AppData.getInstance().isBackroundMusicPlaying());
    }
}
