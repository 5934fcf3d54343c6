/*
 * Checks the route map screen opened for the city's first guide route, where the map view adapter
 * holds the drawn path and passes taps back to RouteMapFragment. Both tests share
 * openTheFirstRoute, which fills AppData with the city's content and builds HotelInfoRouteActivity
 * with route index 0. They then reach into the fragment's map view and fire taps through its
 * listener, the same way the map itself delivers them.
 */
package app.listeners;

import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoRouteActivity;
import com.cyrotia.audioguide.ui.components.VtmMapViewAdapter;
import com.cyrotia.mtg.model.mobile.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;
import bus.EventBus;
import events.PoisChangedEvent;
import poi.PoiItem;
import app.ui.listeners.Route2;

/** The route screen opened from a route's card draws the guide route; a map tap closes the info card. */
@RunWith(RobolectricTestRunner.class)
public class RouteMapFragmentTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @Test
    public void tapsOnTheRouteMap() {
        HotelInfoRouteActivity screen = openTheFirstRoute();
        RouteMapFragment map = screen.mapFragment;
        assertEquals("Old town walk", map.selectedRoute.getName());
        // pathLayers is keyed by the drawn routes, and its first key is the route line, which must
        // have three points.
        Route2 path = ((VtmMapViewAdapter) map.mapView).pathLayers.keySet().iterator().next();
        assertEquals(3, path.points.size());
        VtmMapViewAdapter view = (VtmMapViewAdapter) map.mapView;
        // The card is made visible first, so the map tap has something to hide.
        screen.infoCard.setVisibility(View.VISIBLE);
        // A tap on the map through the same listener the map view uses must hide the info card.
        view.mapViewListener.onTapMap(view, new LatLng(48.2, 16.37));
        assertEquals(View.GONE, screen.infoCard.getVisibility());
    }

    /** The area's points change while the route map is open: the map redraws every point, and a tap on one selects it. */
    @Test
    public void redrawnPointsStayTappable() {
        HotelInfoRouteActivity screen = openTheFirstRoute();
        RouteMapFragment map = screen.mapFragment;
        // After the redraw, markers must hold a marker under the id of the first POI from
        // getPOIs(true), or the tap below could not select it.
        EventBus.getInstance().post(new PoisChangedEvent());
        PoiItem poi = AppData.getInstance().getPOIs(true).get(0);
        VtmMapViewAdapter view = (VtmMapViewAdapter) map.mapView;
        view.mapViewListener.onTapMarker(view, map.markers.get(poi.getId()));
        assertEquals(poi.getId(), map.selectedPoiId);
    }

    /** Vienna's first guide route on the route screen, as its card's Start opens it. */
    private static HotelInfoRouteActivity openTheFirstRoute() {
        AppPreferences.instance.setDestinationId(VIENNA);
        AppPreferences.instance.setDestinationLanguage("en");
        AppData.getInstance().setContainer(null);
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, true);

        HotelInfoRouteActivity screen = Robolectric.buildActivity(HotelInfoRouteActivity.class,
                new Intent().putExtra("key_route_id", 0)).setup().get();
        // Runs the work the activity posted to the main looper during setup, so the route is drawn
        // before the tests inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
