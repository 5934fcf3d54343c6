/*
 * Checks that the static POI grid opened from a services search shows one card per POI id passed
 * in the intent, followed by a footer row built from the node's more-info link. The test fills the
 * app data container for Vienna in English and adds a node parsed from JSON to its destination
 * nodes. It then starts the activity with that node's id and reads each click on the laid-out
 * cells back as the intent it started.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.mtg.model.hotel.Node;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoPOIStaticGridActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    /** The services search's result grid shows a card a POI and the node's link last; a card opens its POI's screen, its video icon the slide show, the link its page. */
    @Test
    public void cardsOpenTheirPoisAndTheFooterTheLink() {
        AppPreferences.instance.setDestinationId(VIENNA);
        AppPreferences.instance.setDestinationLanguage("en");
        // The container is cleared before filling, so data left by another test does not reach the
        // grid.
        AppData.getInstance().setContainer(null);
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, true);
        // The node is created only here; putting it into destinationNodes under its id lets the
        // activity find it through the nodeId extra and read the link and link title for the
        // footer.
        Node sights = new Gson().fromJson("{'id':'n-sights-search','name':'Sights','moreInfoLink':'https://vienna.example/sights','moreInfoLinkTitle':'All sights'}", Node.class);
        AppData.getInstance().getContainer().destinationNodes.put(sights.getId(), sights);

        HotelInfoPOIStaticGridActivity grid = Robolectric.buildActivity(HotelInfoPOIStaticGridActivity.class, new Intent()
                .putStringArrayListExtra("poiList", new ArrayList<>(List.of("p-vie-1", "p-don-1")))
                .putExtra("nodeId", sights.getId()).putExtra("activityTitle", "Sights").putExtra("startedBySearch", true)).setup().get();
        RecyclerView cards = grid.findViewById(R.id.poiGrid);
        // Measuring and laying out by hand makes the RecyclerView bind its view holders; without
        // it, findViewHolderForAdapterPosition returns null. The 3000-pixel height leaves room for
        // all three rows.
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 3000);
        // Two POI ids plus the footer row give three items.
        assertEquals(3, cards.getAdapter().getItemCount());
        assertEquals("St. Stephen's Cathedral", ((TextView) cell(cards, 0).findViewById(R.id.title)).getText().toString());

        cell(cards, 1).findViewById(R.id.card_view_outer).performClick();
        // getNextStartedActivity pops intents in order, so each click is checked against the one
        // intent it started.
        Intent business = shadowOf(grid).getNextStartedActivity();
        assertEquals(HotelInfoPOIBusinessActivity.class.getName(), business.getComponent().getClassName());
        assertEquals("p-don-1", business.getStringExtra("poiId"));

        // Its video icon opens the slide show at the first video, after the pictures.
        cell(cards, 1).findViewById(R.id.videoIcon).performClick();
        Intent video = shadowOf(grid).getNextStartedActivity();
        assertEquals(com.cyrotia.audioguide.ui.activities.SlideShowActivity.class.getName(), video.getComponent().getClassName());
        // The default of -1 makes a missing extra fail this check instead of passing as 0.
        assertEquals(1, video.getIntExtra("KEY_IMAGEINDEX", -1));

        TextView footer = cell(cards, 2).findViewById(R.id.footer);
        assertEquals("All sights", footer.getText().toString());
        cell(cards, 2).findViewById(R.id.footerLL).performClick();
        Intent page = shadowOf(grid).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://vienna.example/sights", page.getStringExtra("key_url"));
    }

    /**
     * This only works after the layout above; for a position that was not bound, the holder is
     * null and this throws NullPointerException.
     */
    private static View cell(RecyclerView cards, int position) {
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }
}
