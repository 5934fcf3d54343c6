/*
 * Robolectric tests of HotelInfoPOIActivity on Vienna's content in English, loaded into AppData
 * before each test. The open helper builds the screen with a POI id and a title and idles the main
 * looper, so that posted work has run before the views are checked. The tests then tap the views
 * and check the intents started, the favourite store, the toasts, and PlaybackManager's state for
 * text-to-speech and for recorded audio. One test also drives the lifecycle down to destroy, to
 * read the last page id stored in AppPreferences.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import app.prefs.AppPreferences;
import playback.PlaybackManager;

/** The POI screen as the information page opens it for a POI of Vienna's content. */
@RunWith(RobolectricTestRunner.class)
public class HotelInfoPOIActivityTest {


    @Rule
    public StandInBackend backend = new StandInBackend();

    @Before
    public void loadVienna() {
        // The destination and language are set before the container is filled, and the container
        // is cleared first, so each test's screen reads the VIENNA content afresh.
        AppPreferences.instance.setDestinationId(VIENNA);
        AppPreferences.instance.setDestinationLanguage("en");
        AppData.getInstance().setContainer(null);
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, true);
    }

    private static ActivityController<HotelInfoPOIActivity> open(String poiId) {
        ActivityController<HotelInfoPOIActivity> screen = Robolectric.buildActivity(HotelInfoPOIActivity.class,
                new Intent().putExtra("poiId", poiId).putExtra("activityTitle", "Sights")).setup();
        // Idling the main looper runs what setup posted, so the POI's views are filled before the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(HotelInfoPOIActivity activity, int id) {
        // The view with the given id is cast to TextView, so callers must pass ids of text views
        // only.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Title, description, contact, tag icon and picture strip; a picture opens the gallery at its index; the page is remembered. */
    @Test
    public void showsThePoiAndOpensItsGallery() {
        ActivityController<HotelInfoPOIActivity> screen = open("p-vie-1");
        HotelInfoPOIActivity activity = screen.get();
        assertEquals("St. Stephen's Cathedral", text(activity, R.id.textHeader));
        assertEquals("Gothic cathedral, begun in 1137.", text(activity, R.id.htmlDescription));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.details).getVisibility());
        // The POI has one tag, so one icon goes into the panel.
        assertEquals(1, activity.iconsPanel.getChildCount());
        assertEquals(View.VISIBLE, activity.audioPlayButton.getVisibility());

        // The first picture of the strip opens the information page in images_from_poi mode at
        // index 0, carrying the POI id.
        activity.handler.imagesList.getChildAt(0).findViewById(R.id.picture).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoInformationActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("images_from_poi", gallery.getStringExtra("documentNumber"));
        assertEquals(0, gallery.getIntExtra("node_image_index", -1));
        assertEquals("p-vie-1", gallery.getStringExtra("poiId"));

        // The last page id is read only after the screen has been paused, stopped and destroyed,
        // and it carries a poi: prefix before the id.
        screen.pause().stop().destroy();
        assertEquals("poi:p-vie-1", AppPreferences.instance.getLastPageId());
    }

    /** The star adds the POI to the favourites and takes it out again. */
    @Test
    public void starTogglesTheFavourite() {
        HotelInfoPOIActivity activity = open("p-vie-1").get();
        activity.findViewById(R.id.favoriteButton).performClick();
        assertTrue(FavoritesHelper.isFavorite("p-vie-1"));
        // The toast puts the POI title in front of the favourites text.
        assertEquals("St. Stephen's Cathedral " + activity.getString(R.string.favorites_toast_text), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.favoriteButton).performClick();
        // A second tap on the star removes the favourite again.
        assertFalse(FavoritesHelper.isFavorite("p-vie-1"));
    }

    /** The map opens on the POI; offline it opens only for a city kept offline ("100"). */
    @Test
    public void showsThePoiOnTheMap() {
        HotelInfoPOIActivity activity = open("p-vie-1").get();
        activity.findViewById(R.id.buttonShowOnMapCV).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(FastMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("p-vie-1", map.getStringExtra("poiId"));
        // The map is opened with a route id of 0.
        assertEquals(0, map.getIntExtra("key_route_id", -1));

        // With no active network the device counts as offline; showOnMap is called directly, and
        // for this POI it only shows the network toast and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.showOnMap(null);
        assertEquals(activity.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Play reads the description aloud and shows pause; play again stops; leaving the screen stops too. */
    @Test
    public void readsThePoiAloud() {
        ActivityController<HotelInfoPOIActivity> screen = open("p-vie-1");
        HotelInfoPOIActivity activity = screen.get();
        activity.audioPlayButton.performClick();
        // The icon changes a second after the tap, so the looper is idled one second before the
        // icon is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the icon follows a second after the tap
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not call the init listener itself, so SUCCESS is delivered by hand, and
        // only then is the description spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Gothic cathedral, begun in 1137.", shadowOf(tts).getLastSpokenText());
        assertTrue(PlaybackManager.instance.isPlaying());
        assertEquals(R.drawable.ic_pause_24px_wrapper, shadowOf(activity.audioPlayButton.getDrawable()).getCreatedFromResId());
        // A second tap stops playback and shuts the speech engine down.
        activity.audioPlayButton.performClick();
        assertFalse(PlaybackManager.instance.isPlaying());
        assertTrue(shadowOf(tts).isShutdown());

        activity.audioPlayButton.performClick();
        // Playback is started again and then the screen is paused, which must stop it as well.
        screen.pause();
        assertFalse(PlaybackManager.instance.isPlaying());
    }

    /** A POI with a recording plays it from the media server, to its end. */
    @Test
    public void playsThePoisRecording() {
        // The track address is put through HttpRequestHelper.route so that it matches the data
        // source the player will be given; the shadow then treats it as 60 000 ms long with no
        // preparation delay.
        String track = HttpRequestHelper.route(AppData.MEDIA_BASE + "/city/1/" + VIENNA + "/karlskirche-tour.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        HotelInfoPOIActivity activity = open("p-vie-3").get();
        assertEquals(View.VISIBLE, activity.handler.audioPlayer.getVisibility());
        activity.audioPlayButton.performClick();
        assertTrue(PlaybackManager.instance.isPlaying());
        // Idling 61 s runs past the 60 s length, so the track completes and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(PlaybackManager.instance.isPlaying());
    }
}
