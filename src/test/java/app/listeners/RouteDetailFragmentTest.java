/*
 * Opens the detail card for the first guide route in the configured city's content, then checks
 * what the card shows and where its Start button leads. The content is loaded into AppData's
 * container before the activity is built, because the card finds its route there by the item_id
 * extra. Robolectric records the click on Start instead of launching anything, and the recorded
 * intent is then used to build the route screen itself.
 */
package app.listeners;

import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoRouteActivity;
import com.cyrotia.audioguide.ui.activities.RouteDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;

/** A guide route's card (item_id) from the city's content; Start opens the route screen with its number. */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailFragmentTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @Test
    public void cardShowsTheRouteAndStartOpensIt() {
        AppPreferences.instance.setDestinationId(VIENNA);
        AppPreferences.instance.setDestinationLanguage("en");
        // Resets the shared container before filling it, so the route can come only from this
        // fill.
        AppData.getInstance().setContainer(null);
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, true);

        // The card takes the route index as the string "0", while the intent it starts carries the
        // index as the int key_route_id.
        RouteDetailActivity screen = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent().putExtra("item_id", "0")).setup().get();
        assertEquals("Old town walk", ((TextView) screen.findViewById(R.id.route_name)).getText().toString());
        // The route has no summary, so the card shows the route_has_no_summary text instead.
        assertEquals(screen.getString(R.string.route_has_no_summary), ((TextView) screen.findViewById(R.id.route_detail)).getText().toString());

        screen.findViewById(R.id.btn_start).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(HotelInfoRouteActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("key_route_id", -1));
        assertEquals("Old town walk", Robolectric.buildActivity(HotelInfoRouteActivity.class, started).setup().get().getTitle().toString());
    }
}
