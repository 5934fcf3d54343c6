/*
 * Drives the offer screen against offer nodes made in code. loadOffers parses three offer nodes
 * and an offers root into AppData's container and registers the root with ItemRepository. Each
 * test then opens HotelInfoAdvertisementActivity with an adId or nodeId extra. The tests check the
 * title, description, remote image, coupon grid, map button, action logging and how taps on
 * description links are routed. tearDown empties the container and the repository so offers from
 * one test do not reach the next.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.ActionLog;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import app.ui.listeners.ExternalLinkMovementMethod;
import repository.ItemRepository;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoAdvertisementActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    /**
     * The link text starts the paragraph, so a tap just inside the view's top-left padding lands
     * on it. The URL's host contains "tel" inside "hotel".
     */
    public static final String SPA_TEXT = "<p><a href='https://donaublick-hotel.example/spa'>Book the spa</a> with 20% off.</p>";

    /**
     * The Donaublick partner's offers node and its offers as its content document carries them,
     * put in AppData's container; the offers node is then registered as the app does.
     */
    public static void loadOffers(String spaText) {
        Gson gson = new Gson();
        // The spa offer carries the one coupon, SPA-20, and linkedIds p-don-1, which later come
        // back as the map button's poiList. gson.toJson quotes and escapes the HTML so it stays a
        // valid JSON string.
        String spa = "{'id':'ad-spa','type':'INFO','name':'Spa week','description':" + gson.toJson(spaText) + ","
                + "'params':{'type':'SPE','offerType':'DISCOUNT','imagePath':'/hotel/1/64a1c0de0c0a1b2c3d4e5f01/room-mobile.jpg',"
                + "'poiIds':['p-don-1'],'poiId':'hotel_location','linkedIds':['p-don-1'],'coupons':['SPA-20']}}";
        String gift = "{'id':'ad-gift','type':'INFO','name':'Welcome drink','params':{'type':'SPE','offerType':'GIFT','poiId':'p-don-1'}}";
        String news = "{'id':'ad-news','type':'NEWS','name':'Jazz brunch','params':{'type':'NEWS','offerType':'GIFT'}}";
        // The root lists the three offers as children by id. Each id must match a node put in the
        // container.
        String root = "{'id':'n-don-offers','slug':'offers','type':'INFO','name':'Offers','childNodeIds':['ad-spa','ad-gift','ad-news']}";
        // Each node is keyed by its own id. The root is put last, after all of its children.
        for (String json : new String[] {spa, gift, news, root}) {
            Node node = gson.fromJson(json, Node.class);
            AppData.getInstance().getContainer().hotelNodes.put(node.getId(), node);
        }
        // The root node is looked up through AppData by the offers root id and then registered.
        ItemRepository.getInstance().register(AppData.getInstance().getNodeById(AppData.getInstance().getOffersRootNodeId()));
    }

    public static void clearOffers() {
        AppData.getInstance().getContainer().hotelNodes.clear();
        // Without this, nodes registered in one test would stay in the repository for the next.
        ItemRepository.clear();
    }

    @After
    public void tearDown() {
        clearOffers();
    }

    private static HotelInfoAdvertisementActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(HotelInfoAdvertisementActivity.class, intent).setup().get();
    }

    private static HotelInfoAdvertisementActivity openSpaOffer(String spaText) {
        loadOffers(spaText);
        return open(new Intent().putExtra("adId", "ad-spa"));
    }

    private static void tapFirstLink(TextView text) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP event is built, 2 px inside the text's padding, which is over the
        // first character.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                text.getTotalPaddingLeft() + 2, text.getTotalPaddingTop() + 2, 0);
        // The event goes straight to the movement method instance rather than through the view's
        // touch dispatch.
        ExternalLinkMovementMethod.instance.onTouchEvent(text, (Spannable) text.getText(), up);
    }

    /** The offer's name, text, picture from the media server, coupon and map button. */
    @Test
    public void showsTheOfferWithItsCouponsAndMap() throws Exception {
        HotelInfoAdvertisementActivity activity = openSpaOffer(SPA_TEXT);
        assertEquals("Spa week", activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.descriptionView.getText().toString().contains("Book the spa with 20% off."));
        ImageView image = activity.findViewById(R.id.hotelInfoAdsImage);
        // The image loads asynchronously. This polls up to 100 × 50 ms, idling the main looper so
        // the result can be set.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());

        RecyclerView coupons = activity.couponsView.couponGridView;
        // One grid cell, for the one code in the spa node's coupons.
        assertEquals(1, coupons.getAdapter().getItemCount());
        coupons.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent activation = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoCouponActivationActivity.class.getName(), activation.getComponent().getClassName());
        // The tapped cell's coupon code travels as the couponId extra.
        assertEquals("SPA-20", activation.getStringExtra("couponId"));

        View mapButton = activity.findViewById(R.id.buttonShowOnMapCV);
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.cyrotia.audioguide.ui.activities.FastMapActivity", map.getComponent().getClassName());
        // The POI list comes from the spa node's linkedIds, with filtering turned off by
        // no_filter.
        assertEquals(Arrays.asList("p-don-1"), map.getStringArrayListExtra("poiList"));
        assertTrue(map.getBooleanExtra("no_filter", false));
    }

    /** A node opened here is shown and its opening is logged in the user's store. */
    @Test
    public void openingANodeIsLogged() {
        loadOffers(SPA_TEXT);
        HotelInfoAdvertisementActivity activity = open(new Intent().putExtra("nodeId", "ad-gift"));
        assertEquals("Welcome drink", activity.getSupportActionBar().getTitle().toString());
        // The object_id is bound as a query parameter. The first matching row is checked.
        try (Cursor log = UserCacheDb.getInstance(activity).getReadableDatabase().rawQuery(
                "SELECT object_type, object_action FROM action_log WHERE object_id = ?", new String[] {"ad-gift"})) {
            assertTrue(log.moveToFirst());
            assertEquals("Node", log.getString(0));
            assertEquals("Open", log.getString(1));
        }
    }

    /** The logged opening, moved to the user's database as the map's exit does, is still there after a restart. */
    @Test
    public void movedLogOutlivesARestart() throws Exception {
        loadOffers(SPA_TEXT);
        HotelInfoAdvertisementActivity activity = open(new Intent().putExtra("nodeId", "ad-gift"));
        // Copies the tracked logs from the cache store into the user database.
        UserCacheDb.getInstance(activity).moveTrackerDataToUserDb();
        Field instance = UserDb.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static singleton forces the next getInstance to read the logs back from
        // storage.
        instance.set(null, null); // a new process opens the database again
        List<ActionLog> logs = UserDb.getInstance(activity).actionLogs;
        // The newest log entry must be the node opened above.
        assertEquals("ad-gift", logs.get(logs.size() - 1).getObjectId());
    }

    /** A link in the offer's text opens in the app's browser, also when it contains "tel". */
    @Test
    public void linkInTheOfferOpensTheBrowser() {
        HotelInfoAdvertisementActivity activity = openSpaOffer(SPA_TEXT);
        tapFirstLink(activity.descriptionView);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The browser gets the raw href, even though "hotel" in it contains "tel".
        assertEquals("https://donaublick-hotel.example/spa", web.getStringExtra("key_url"));
    }

    /** Offline, a web link only tells that the network is needed; a phone link still opens. */
    @Test
    public void offlineOnlyPhoneLinksOpen() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here on, the connectivity shadow reports no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        HotelInfoAdvertisementActivity activity = openSpaOffer(SPA_TEXT);
        tapFirstLink(activity.descriptionView);
        // Nothing is started, only a toast is shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.network_connection_reqired), ShadowToast.getTextOfLatestToast());

        // The same container is reused, so the old spa node is removed before its text is
        // replaced.
        clearOffers();
        activity = openSpaOffer("<p><a href='tel:+431234'>Call the spa</a></p>");
        tapFirstLink(activity.descriptionView);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        // The tel: link opens as a view intent while the device is offline.
        assertEquals("tel:+431234", dial.getDataString());
    }
}
