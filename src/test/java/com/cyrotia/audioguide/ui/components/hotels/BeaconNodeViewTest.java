/*
 * Fills the app data container for one city with the StandInBackend rule in place, opens the
 * information page on that city and drives its beacon card. The card's node sets the title, and a
 * click opens the node, with two clicks inside a second opening it only once.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;

/** The information page's beacon card shows its node and opens it, once for taps within a second. */
@RunWith(RobolectricTestRunner.class)
public class BeaconNodeViewTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @Test
    public void opensItsNodeOncePerSecond() {
        AppPreferences.instance.setDestinationId(VIENNA);
        AppPreferences.instance.setDestinationLanguage("en");
        // The container is cleared before filling, so no data from an earlier test carries over.
        AppData.getInstance().setContainer(null);
        // Both true arguments are needed for the node's title to be found.
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, true);
        HotelInfoInformationActivity page = Robolectric.buildActivity(HotelInfoInformationActivity.class,
                new Intent().putExtra("nodeId", VIENNA)).setup().get();
        BeaconNodeView card = page.findViewById(R.id.beaconNodeView);
        card.setNode("n-vie-sights");
        assertEquals("Sights", card.titleText.getText().toString());

        // Two seconds of main-looper time pass before the clicks, so the one-second guard cannot
        // block the first click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        card.mainLayout.performClick();
        card.mainLayout.performClick();
        assertNotNull(shadowOf(page).getNextStartedActivity());
        // The second click came inside the same second, so no second activity was started.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
