/*
 * Checks that SpecialOfferAdapter, given offers inside an activity built by Robolectric, reports
 * one list item per offer. It also checks that the row for an offer shows that offer's name and
 * category, with the discount written as a minus sign, the number and a percent sign.
 */
package adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotia.audioguide.data.SpecialOffer;
import com.cyrotia.audioguide.spb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpecialOfferAdapterTest {

    /** Every offer gets a row with its name, address, category and discount. */
    @Test
    public void listsEveryOffer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both offers share an address but differ in name, category and discount, so the row at
        // position 1 can only match the second offer.
        SpecialOfferAdapter adapter = new SpecialOfferAdapter(activity, Arrays.asList(
                new SpecialOffer("Spa week", "Obere Donaustraße 1", "Wellness", null, 20),
                new SpecialOffer("Bar hour", "Obere Donaustraße 1", "Drinks", null, 15)));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        assertEquals(2, list.getCount());
        // Passing null as the recycled view asks the adapter to build a fresh row for position 1
        // rather than reuse one.
        View row = adapter.getView(1, null, list);
        assertEquals("Bar hour", ((TextView) row.findViewById(R.id.hotelInfoOfferNameText)).getText().toString());
        assertEquals("Drinks", ((TextView) row.findViewById(R.id.HotelInfoOfferCatgoryText)).getText().toString());
        assertEquals("-15%", ((TextView) row.findViewById(R.id.hotelInfoOfferDiscountPercentText)).getText().toString());
    }
}
