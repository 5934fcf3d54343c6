/*
 * Builds a tiny GraphHopper GTFS graph from generated OSM XML and a zipped GTFS feed, writes it to
 * the local graph path of a destination, then loads it through the GraphHopperHelper singleton and
 * asks for a foot path and a transit plan. Asynchronous callbacks append to the shared results
 * list, and await drains the main looper until that list reaches an expected size. The last test
 * instead puts route-finding areas and a base point into AppData and checks which area id the
 * helper picks.
 */
package com.cyrotia.audioguide.data.graphhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.transport.Leg;
import com.cyrotia.audioguide.data.transport.TransportGraph;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.google.gson.Gson;
import com.graphhopper.GraphHopperConfig;
import com.graphhopper.gtfs.GraphHopperGtfs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;
import poi.PoiItem;

/** Offline routing on a graph built here: one footway along a street with a bus line on it. */
@RunWith(RobolectricTestRunner.class)
public class GraphHopperHelperTest {

    /**
     * Callback outputs in arrival order: index 0 is "loaded", 1 the path, 2 the distance. JUnit
     * makes a new test instance per method, so each test starts with it empty.
     */
    private final List<Object> results = new ArrayList<>();

    @Test
    public void loadsLocalGraphAndRoutesOnItOffline() throws Exception {
        // The same id, "town", is used for the preference, the graph path and the load call.
        AppPreferences.instance.setDestinationId("town");
        // With no active network info, Robolectric's connectivity shadow reports the device as
        // offline for the rest of the test.
        shadowOf((ConnectivityManager) AGApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The graph must exist on disk before loadGraphStorage is asked to read it.
        buildGraph(ResourceProvider.getLocalGraphHopperPath("town"));

        GraphHopperHelper helper = GraphHopperHelper.getInstance();
        helper.loadGraphStorage(() -> results.add("loaded"), "town");
        await(1);
        assertNotNull(helper.getCurrentHopper());

        // Start (30.3005) lies between nodes 1 and 2 and end (30.3395) between nodes 4 and 5, so
        // the path covers almost the whole street.
        helper.calcPath(59.9300, 30.3005, 59.9309, 30.3395, new GraphHoperEventListener() {
            @Override
            public void onDataLoadingFinished() {
            }

            @Override
            public void onPathCalculated(ArrayList<LatLng> path, double distance, long time) {
                results.add(path);
                results.add(distance);
            }
        });
        // Three entries are expected: "loaded" plus path and distance. Because await asserts an
        // exact count, a second onPathCalculated call would fail here.
        await(3);
        ArrayList<LatLng> path = (ArrayList<LatLng>) results.get(1);
        // Path endpoints must match the requested longitudes within 0.001 degrees.
        assertEquals(30.3005, path.get(0).getLng(), 0.001);
        assertEquals(30.3395, path.get(path.size() - 1).getLng(), 0.001);
        // 0.039 degrees of longitude at latitude 59.93 is about 111.3 km × cos(59.93°) ≈ 55.8 km ×
        // 0.039 ≈ 2175 m, so the path must be longer than 2000 m.
        assertTrue((double) results.get(2) > 2000);

        // The departure time is five minutes before the only trip leaves s1 at 10:00:00, on a day
        // the all-week calendar covers.
        TransportGraph graph = helper.calculateTransportGraph(59.9300, 30.3005, 59.9309, 30.3395,
                ZonedDateTime.of(2026, 12, 14, 9, 55, 0, 0, ZoneId.of("UTC")), 254, false, "en");
        List<String> modes = new ArrayList<>();
        for (Leg leg : graph.getPlan().getItineraries().get(0).getLegs()) modes.add(leg.getMode());
        // The GTFS route has route_type 3, the standard bus type, so some leg of the first
        // itinerary must be BUS. The message prints every mode if it is missing.
        assertTrue(modes.toString(), modes.contains("BUS"));
    }

    /** The graph is loaded while the device is online too, so that routes can be found once it is not. */
    @Test
    public void loadsLocalGraphWhileOnline() throws Exception {
        // Unlike the first test, the network is left active.
        AppPreferences.instance.setDestinationId("village");
        buildGraph(ResourceProvider.getLocalGraphHopperPath("village"));
        GraphHopperHelper.getInstance().loadGraphStorage(() -> results.add("loaded"), "village");
        await(1);
        assertNotNull(GraphHopperHelper.getInstance().getCurrentHopper());
    }

    @Test
    public void subdestinationIsTheAreaHoldingTheBasePointElseTheFirst() {
        AppDataContainer container = new AppDataContainer();
        // Gson's default lenient parsing accepts the single quotes and unquoted keys. The two
        // areas share a border at latitude 59.9 and span the same longitudes.
        container.mapArea = new Gson().fromJson("{routeFindingAreas:{"
                + "'north_10-gh':{north:60,south:59.9,east:30.5,west:30.2},"
                + "'south_10-gh':{north:59.9,south:59.8,east:30.5,west:30.2}}}", MapArea.class);
        AppData.getInstance().setContainer(container);
        PoiItem basePoint = new PoiItem("base", "Base", "");
        // Latitude 59.85 lies inside south_10-gh (59.8–59.9) only.
        basePoint.location = new LatLng(59.85, 30.3);
        AppData.getInstance().setDistancePoi(basePoint);
        // The expected id is the key text before the underscore.
        assertEquals("south", GraphHopperHelper.getInstance().getSubdestinationIdByUserPosition());
        AppData.getInstance().setDistancePoi(null);
        // With no base point, the first area as written is expected.
        assertEquals("north", GraphHopperHelper.getInstance().getSubdestinationIdByUserPosition());
    }

    private void await(int count) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 seconds. Idling the main looper runs callbacks
        // posted to it.
        for (int i = 0; i < 600 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails on too few entries and on too many.
        assertEquals(count, results.size());
    }

    /** A street of five nodes at latitude 59.93 (its last one at 59.931) from 30.300 to 30.340, with stops at its second and fourth node. */
    private static void buildGraph(String location) throws Exception {
        // Only the OSM and GTFS inputs go in the temp folder. The built graph goes to location.
        File dir = Files.createTempDirectory("gtfs").toFile();
        StringBuilder osm = new StringBuilder("<osm version=\"0.6\">");
        // Nodes 2 and 4 (30.301 and 30.339) match the coordinates of stops s1 and s2.
        double[] lons = {30.300, 30.301, 30.320, 30.339, 30.340};
        for (int i = 0; i < lons.length; i++) {
            osm.append("<node id=\"").append(i + 1).append("\" lat=\"").append(i == 4 ? 59.931 : 59.93)
                    .append("\" lon=\"").append(lons[i]).append("\"/>");
        }
        // One footway through all five nodes in order.
        osm.append("<way id=\"1\"><nd ref=\"1\"/><nd ref=\"2\"/><nd ref=\"3\"/><nd ref=\"4\"/><nd ref=\"5\"/>")
                .append("<tag k=\"highway\" v=\"footway\"/></way></osm>");
        File osmFile = new File(dir, "town.osm");
        Files.write(osmFile.toPath(), osm.toString().getBytes(StandardCharsets.UTF_8));
        File gtfs = new File(dir, "town.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(gtfs))) {
            entry(zip, "agency.txt", "agency_id,agency_name,agency_url,agency_timezone\na,Town,http://town.test,UTC\n");
            entry(zip, "stops.txt", "stop_id,stop_name,stop_lat,stop_lon\ns1,West,59.93,30.301\ns2,East,59.93,30.339\n");
            // route_type 3 marks the line as a bus.
            entry(zip, "routes.txt", "route_id,agency_id,route_short_name,route_long_name,route_type\nr1,a,7,Line,3\n");
            entry(zip, "calendar.txt", "service_id,monday,tuesday,wednesday,thursday,friday,saturday,sunday,start_date,end_date\n"
                    + "c,1,1,1,1,1,1,1,20200101,20351231\n");
            entry(zip, "trips.txt", "route_id,service_id,trip_id,trip_headsign\nr1,c,t1,7 East\n");
            // The single trip runs s1 to s2 from 10:00:00 to 10:03:00.
            entry(zip, "stop_times.txt", "trip_id,arrival_time,departure_time,stop_id,stop_sequence\n"
                    + "t1,10:00:00,10:00:00,s1,1\nt1,10:03:00,10:03:00,s2,2\n");
        }
        GraphHopperConfig config = new GraphHopperConfig();
        // Only the foot encoder is set, so walking is the only street mode in the graph.
        config.putObject("graph.flag_encoders", "foot");
        config.putObject("graph.location", location);
        config.putObject("datareader.file", osmFile.getAbsolutePath());
        config.putObject("gtfs.file", gtfs.getAbsolutePath());
        GraphHopperGtfs hopper = new GraphHopperGtfs(config);
        hopper.init(config);
        // importOrLoad reads both input files and writes the graph to graph.location. close then
        // releases it so the helper can open it.
        hopper.importOrLoad();
        hopper.close();
    }

    /**
     * Writes one UTF-8 text entry. Each call must finish its entry before the next putNextEntry.
     */
    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
