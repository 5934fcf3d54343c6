/*
 * Drives the offers grid through Robolectric, using the offer data that
 * HotelInfoAdvertisementActivityTest loads and clears. Two offers load. The test unticks the first
 * category in the filter popup and confirms, which leaves one offer. Handing that offer's id to
 * the click handler then starts the detail screen with the id as an extra.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyrotia.audioguide.spb.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoAdvertisementsGridActivityTest {

    @After
    public void tearDown() {
        // Offers loaded by one test would otherwise stay in shared state and change the counts the
        // next test expects.
        HotelInfoAdvertisementActivityTest.clearOffers();
    }

    /** A category turned off in the popup is filtered out once the popup closes; a tap opens an offer. */
    @Test
    public void closingTheChangedPopupReappliesTheFilter() {
        HotelInfoAdvertisementActivityTest.loadOffers(HotelInfoAdvertisementActivityTest.SPA_TEXT);
        HotelInfoAdvertisementsGridActivity activity = Robolectric.buildActivity(HotelInfoAdvertisementsGridActivity.class).setup().get();
        assertEquals(2, activity.offersRecycler.getAdapter().getItemCount());

        activity.findViewById(R.id.offersFilterButton).performClick();
        // The popup is shown through the main looper, so its list and buttons exist only after the
        // queued work has run.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 toggles the first category. The later count of one shows that this category
        // held exactly one of the two offers.
        activity.filterPanel.listView.performItemClick(null, 0, 0);
        activity.filterPanel.okButton.performClick();
        // Idling again lets the reapplied filter reach the adapter before its items are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.offersRecycler.getAdapter().getItemCount());
        assertEquals("ad-gift", activity.shownItems.get(0).id);

        // Calls the click handler directly with the offer id, so no view holder needs to be laid
        // out.
        activity.onItemClick(activity.offersRecycler, "ad-gift");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoAdvertisementActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ad-gift", open.getStringExtra("adId"));
    }
}
