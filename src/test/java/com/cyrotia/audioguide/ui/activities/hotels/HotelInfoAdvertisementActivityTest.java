package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.mtg.model.hotel.Node;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.ui.listeners.ExternalLinkMovementMethod;
import promotions.ContentItem;
import repository.ItemRepository;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoAdvertisementActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    /** An offer of the Donaublick partner as its offers node carries it. */
    public static ContentItem offer(String id, String name, String type) {
        Node node = new Node();
        node.setId(id);
        node.setName(name);
        node.setDescription("<p><a href=\"https://donaublick-hotel.example/spa\">Book the spa</a> with 20% off.</p>");
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("offerType", "DISCOUNT");
        params.put("imagePath", "/hotel/1/64a1c0de0c0a1b2c3d4e5f01/room-mobile.jpg");
        params.put("poiIds", Arrays.asList("p-don-1"));
        params.put("coupons", Arrays.asList("SPA-20"));
        node.setParams(params);
        return new ContentItem(node);
    }

    @After
    public void clearOffers() {
        ItemRepository.clear();
    }

    private HotelInfoAdvertisementActivity open() {
        return open("<p><a href=\"https://donaublick-hotel.example/spa\">Book the spa</a> with 20% off.</p>");
    }

    private HotelInfoAdvertisementActivity open(String description) {
        ContentItem offer = offer("ad-spa", "Spa week", "SPE");
        offer.description = description;
        ItemRepository.items.add(offer);
        Intent intent = new Intent().putExtra("adId", "ad-spa");
        return Robolectric.buildActivity(HotelInfoAdvertisementActivity.class, intent).setup().get();
    }

    /** START-21: the offer's name, text, picture from the media server, coupon and map button. */
    @Test
    public void showsTheOfferWithItsCouponsAndMap() throws Exception {
        HotelInfoAdvertisementActivity activity = open();
        assertEquals("Spa week", activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.descriptionView.getText().toString().contains("Book the spa with 20% off."));
        for (int i = 0; i < 100 && activity.<android.widget.ImageView>findViewById(R.id.hotelInfoAdsImage).getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.<android.widget.ImageView>findViewById(R.id.hotelInfoAdsImage).getDrawable());

        RecyclerView coupons = activity.couponsView.couponGridView;
        assertEquals(1, coupons.getAdapter().getItemCount());
        View coupon = coupons.findViewHolderForAdapterPosition(0).itemView;
        coupon.performClick();
        Intent activation = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoCouponActivationActivity.class.getName(), activation.getComponent().getClassName());
        assertEquals("SPA-20", activation.getStringExtra("couponId"));

        View mapButton = activity.findViewById(R.id.buttonShowOnMapCV);
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.cyrotia.audioguide.ui.activities.FastMapActivity", map.getComponent().getClassName());
        assertEquals(Arrays.asList("p-don-1"), map.getStringArrayListExtra("poiList"));
        assertTrue(map.getBooleanExtra("no_filter", false));
    }

    private static void tapFirstLink(android.widget.TextView text) {
        long now = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                text.getTotalPaddingLeft() + 2, text.getTotalPaddingTop() + 2, 0);
        ExternalLinkMovementMethod.instance.onTouchEvent(text, (Spannable) text.getText(), up);
    }

    /** SUPPORT-9: a link in the offer's text opens in the app's browser, also when it contains "tel". */
    @Test
    public void linkInTheOfferOpensTheBrowser() {
        HotelInfoAdvertisementActivity activity = open();
        tapFirstLink(activity.descriptionView);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://donaublick-hotel.example/spa", web.getStringExtra("key_url"));
    }

    /** SUPPORT-9 offline: a web link only tells that the network is needed; a phone link still dials. */
    @Test
    public void offlineOnlyPhoneLinksOpen() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        HotelInfoAdvertisementActivity activity = open();
        tapFirstLink(activity.descriptionView);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.network_connection_reqired), ShadowToast.getTextOfLatestToast());

        ItemRepository.clear();
        activity = open("<p><a href=\"tel:+431234\">Call the spa</a></p>");
        tapFirstLink(activity.descriptionView);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+431234", dial.getDataString());
    }
}
