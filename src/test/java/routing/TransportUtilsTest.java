package routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.transport.Itinerary;
import com.cyrotia.audioguide.data.transport.Leg;
import com.cyrotia.audioguide.data.transport.TransportGraph;
import com.cyrotia.audioguide.data.transport.graphhopper.Graph;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MAP-8 online: the transit router's answer as the map's itineraries; blocked route types follow the flags. */
@RunWith(RobolectricTestRunner.class)
public class TransportUtilsTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    private static String url(int flags) {
        return "https://transit.example/route?point=48.2003,16.3690&point=48.2183,16.3918"
                + (flags == 254 ? "" : "&pt.blocked_route_types=" + TransportUtils.getBlockedRouteTypes(flags))
                + "&pt.profile=true&type=json&pt.earliest_departure_time=2026-12-15T09:00:00.000Z&profile=pt";
    }

    @Test
    public void rideBetweenWalksUnlessItsTypeIsBlocked() {
        ResponseHolder<Graph> holder = HttpRequestHelper.sendTransportHttpRequest(url(254), Graph.class);
        assertNull(holder.getResponse().getCode());
        Itinerary fastest = TransportUtils.toTransportGraph(holder.getResponse()).getPlan().getItineraries().get(0);
        Leg ride = fastest.getLegs().get(1);
        assertEquals("SUBWAY", ride.getMode());
        // Karlsplatz to Praterstern through Stephansplatz, drawn through the stops ([lng lat;])
        assertEquals("POINTS16.3697 48.2006;16.3731 48.2085;16.3921 48.2186;", ride.getLegGeometry().getPoints());
        assertEquals(16.3921, ride.getTo().getLon(), 1e-9);
        assertEquals("WALK", fastest.getLegs().get(0).getMode());

        // subway (type 1) not allowed: its bit 2 is clear
        TransportGraph noSubway = TransportUtils.toTransportGraph(HttpRequestHelper.sendTransportHttpRequest(url(254 & ~4), Graph.class).getResponse());
        for (Itinerary itinerary : noSubway.getPlan().getItineraries()) {
            for (Leg leg : itinerary.getLegs()) {
                if ("SUBWAY".equals(leg.getMode())) throw new AssertionError("a blocked subway ride");
            }
        }
    }
}
