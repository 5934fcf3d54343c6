/*
 * Robolectric tests of HotelInfoPOIBusinessActivity for a POI of the DONAUBLICK partner in
 * Vienna's content, with advertisement offers loaded through HotelInfoAdvertisementActivityTest's
 * helpers and cleared again after each test. The open helper builds the card and idles the main
 * looper, and row lays out a RecyclerView so that a given adapter position can be clicked. The
 * tests check the shown content, the auto-scrolling picture strip, the map, the coupon and offer
 * clicks, and the switch to the partner, which stores it in AppPreferences and loads its data into
 * AppData.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.prefs.AppPreferences;
import repository.ItemRepository;

/** The business card of the Donaublick partner as Vienna's content lists it, with the partner's offers. */
@RunWith(RobolectricTestRunner.class)
public class HotelInfoPOIBusinessActivityTest {


    @Rule
    public StandInBackend backend = new StandInBackend();

    @Before
    public void loadVienna() {
        AppPreferences.instance.setDestinationId(VIENNA);
        AppPreferences.instance.setDestinationLanguage("en");
        AppData.getInstance().setContainer(null);
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, true);
        // The offers are stored after the VIENNA content, and the card reads them from there.
        HotelInfoAdvertisementActivityTest.loadOffers(HotelInfoAdvertisementActivityTest.SPA_TEXT);
    }

    /** Each test starts without the offers that another one stored. */
    @After
    public void forgetOffers() throws Exception {
        // Offers stored by one test would otherwise remain for the next.
        HotelInfoAdvertisementActivityTest.clearOffers();
    }

    private static HotelInfoPOIBusinessActivity open() {
        HotelInfoPOIBusinessActivity activity = Robolectric.buildActivity(HotelInfoPOIBusinessActivity.class,
                new Intent().putExtra("poiId", "p-don-1").putExtra("activityTitle", "Hotels")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(RecyclerView list, int position) {
        // Measuring with 0, which is UNSPECIFIED, and laying out to 1080 by 3000 makes the
        // RecyclerView bind rows; without it the holder would be null and the itemView access
        // would throw.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Header, text, pictures and video, offers and coupons; the star, the gallery and the slide show. */
    @Test
    public void showsTheCardWithItsOffers() {
        HotelInfoPOIBusinessActivity activity = open();
        assertEquals("Hotel Donaublick", ((TextView) activity.findViewById(R.id.textHeader)).getText().toString());
        assertEquals("Rooms by the Danube canal.", activity.descriptionView.getText().toString().trim());
        // The strip has two entries; the second is a video and shows the video icon.
        assertEquals(2, activity.imagesList.getChildCount());
        assertEquals(View.VISIBLE, activity.imagesList.getChildAt(1).findViewById(R.id.videoIcon).getVisibility());
        assertEquals(2, activity.offers.size());
        assertEquals(View.VISIBLE, activity.bannersRecycler.getVisibility());
        ((CheckBox) activity.findViewById(R.id.hotelInfoDropdownCheckBox)).setChecked(false);
        assertEquals(View.GONE, activity.bannersRecycler.getVisibility());
        // The two offers give one coupon.
        assertEquals(1, activity.couponView.couponGridView.getAdapter().getItemCount());

        activity.favoriteButton.performClick();
        assertTrue(FavoritesHelper.isFavorite("p-don-1"));

        // A picture opens the information page in gallery mode, while the video entry opens the
        // slide show at its own index with the POI id.
        activity.imagesList.getChildAt(0).findViewById(R.id.picture).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoInformationActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("images_from_poi", gallery.getStringExtra("documentNumber"));
        activity.imagesList.getChildAt(1).findViewById(R.id.picture).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.cyrotia.audioguide.ui.activities.SlideShowActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1, video.getIntExtra("KEY_IMAGEINDEX", -1));
        assertEquals("p-don-1", video.getStringExtra("KEY_POI_ID"));
    }

    /** The picture strip turns to its next picture by itself, until the screen pauses. */
    @Test
    public void stripScrollsByItself() {
        // The screen is made visible here and not built through open, because the strip only
        // scrolls while the screen is shown.
        ActivityController<HotelInfoPOIBusinessActivity> screen = Robolectric.buildActivity(HotelInfoPOIBusinessActivity.class,
                new Intent().putExtra("poiId", "p-don-1")).setup().visible();
        HotelInfoPOIBusinessActivity activity = screen.get();
        // After six seconds the strip has moved off its first picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        int turned = activity.imagesScroll.getScrollX();
        assertTrue(turned > 0);
        // Running on, it would return to the first picture at 7.3 s.
        screen.pause();
        // After the pause, 13 more seconds go by with the strip still in place, so the pause stops
        // the timer and does not just delay it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(turned, activity.imagesScroll.getScrollX());
    }

    /** The map opens zoomed to the POI. */
    @Test
    public void showsTheCardOnTheMap() {
        HotelInfoPOIBusinessActivity activity = open();
        activity.findViewById(R.id.buttonShowOnMapCV).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(FastMapActivity.class.getName(), map.getComponent().getClassName());
        // The map gets zoomToPoi set, together with the POI id.
        assertTrue(map.getBooleanExtra("zoomToPoi", false));
        assertEquals("p-don-1", map.getStringExtra("poiId"));
    }

    /** A coupon opens its activation; an offer of this POI marks the offers node. */
    @Test
    public void opensCouponsAndOffers() {
        HotelInfoPOIBusinessActivity activity = open();
        // The first coupon row opens the activation screen for that coupon's id.
        row(activity.couponView.couponGridView, 0).performClick();
        Intent activation = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoCouponActivationActivity.class.getName(), activation.getComponent().getClassName());
        assertEquals("SPA-20", activation.getStringExtra("couponId"));

        // The ad-gift offer is looked up by its position in the card's offer list, and its outer
        // card is clicked.
        row(activity.bannersRecycler, activity.offers.indexOf(ItemRepository.getInstance().getItem("ad-gift")))
                .findViewById(R.id.card_view_outer).performClick();
        // Clicking an offer of this POI marks the partner's offers node with isOffersNode in its
        // params.
        assertEquals(Boolean.TRUE, AppData.getInstance().getNodeById("n-don-offers").getParams().get("isOffersNode"));
    }

    /** The card's download button switches to its partner, fills its content and restarts at its start page. */
    @Test
    public void switchesToThePartner() throws Exception {
        HotelInfoPOIBusinessActivity activity = open();
        View download = activity.findViewById(R.id.downloadHotelButtonCV);
        assertEquals(View.VISIBLE, download.getVisibility());
        // The download button switches the app's hotel to this partner and stores a hotel password
        // for it.
        download.performClick();
        assertEquals(DONAUBLICK, AppPreferences.instance.getHotelId());
        assertEquals("000", AppPreferences.instance.preferences.getString("hotel_password", ""));
        // Partner entries are joined with @@; field 0 is the partner's name and field 5 its
        // destination id.
        String[] entry = AppPreferences.instance.getStringMap("partnersData").get(DONAUBLICK).split("@@");
        assertEquals("Hotel Donaublick", entry[0]);
        assertEquals(VIENNA, entry[5]);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoHotelAndCityEnterActivity.class.getName(), next.getComponent().getClassName());
        // The entry screen is started with the old task cleared and auto-start set, and the card
        // finishes.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(next.getBooleanExtra("hotelContentAutoStart", false));
        assertTrue(activity.isFinishing());
        // The partner's DAO is loaded in the background, so the loop polls it for up to 100 rounds
        // of 50 ms.
        for (int i = 0; i < 100 && AppData.getInstance().getHotelDAO() == null; i++) Thread.sleep(50);
        assertEquals(DONAUBLICK, AppData.getInstance().getHotelDAO().getId());
        // Switching to the partner also keeps it out of the removed-partners map.
        assertFalse(AppPreferences.instance.getStringMap("removedPartners").containsKey(DONAUBLICK));
    }
}
