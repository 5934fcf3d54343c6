/*
 * Checks the banners list built from the same offer data. The recycler holds a caption row
 * followed by the two special offers, and clicking an offer row plays the shared alpha animation
 * on that row.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import promotions.ContentItem;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoBannersListActivityTest {

    @After
    public void tearDown() {
        // Clears the loaded offers so the next test starts without them.
        HotelInfoAdvertisementActivityTest.clearOffers();
    }

    /** A caption and the special offers only; a tap reaches the screen. */
    @Test
    public void listsTheSpecialOffersUnderACaption() {
        HotelInfoAdvertisementActivityTest.loadOffers(HotelInfoAdvertisementActivityTest.SPA_TEXT);
        HotelInfoBannersListActivity activity = Robolectric.buildActivity(HotelInfoBannersListActivity.class).setup().get();

        // Three rows: the caption at position 0 and one row for each special offer.
        assertEquals(3, activity.bannersRecycler.getAdapter().getItemCount());
        TextView caption = (TextView) activity.bannersRecycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getString(R.string.banners_caption), caption.getText().toString());
        // The items list keeps the caption at index 0, so index 2 is the second offer.
        assertEquals("Welcome drink", ((ContentItem) activity.items.get(2)).name);

        View banner = activity.bannersRecycler.findViewHolderForAdapterPosition(1).itemView;
        banner.performClick();
        // assertSame checks that the row received the very animation object held in
        // AGActionBarActivity.alphaAnimation.
        assertSame(AGActionBarActivity.alphaAnimation, banner.getAnimation());
    }
}
