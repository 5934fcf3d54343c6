/*
 * Robolectric tests that run JsonRequestHelper and AppData against a local HttpServer which
 * answers from classpath resources. Before each test, setup starts the server on a free port,
 * clears AppData's container, sets its status to NONE and selects destination d1 and partner h1 in
 * English. Every path the server receives goes into requests, so tests can count which documents a
 * fill fetched. The tests check the fill's status, broadcast and parsed fields, when it fetches
 * again, how it fails, how images load and AppData's lookups over partner and city.
 */
package com.cyrotia.audioguide.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.json.PoiDocWrapper;
import com.cyrotia.audioguide.ui.activities.hotels.FillAppDataRunnable;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import app.prefs.AppPreferences;

/** The container is filled from a backend serving the test's content documents; AppData's lookups over it. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    private HttpServer server;
    /**
     * Paths in the order the server received them; the counts show which documents each fill asked
     * for.
     */
    private final List<String> requests = new ArrayList<>();
    private final AppData appData = AppData.getInstance();

    @Before
    public void serveContent() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to set backend.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Maps a request to a test resource: /pub/hotel/1/h1/room-mobile.jpg reads
            // pub/hotel/1/h1/room-mobile.jpg, and /static/mtg/output/d1/en.json reads
            // content/d1/en.json.
            String name = path.startsWith("/pub/") ? path.substring(1) : "content/" + path.substring("/static/mtg/output/".length());
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                // A missing resource gets a 404 with no body (length -1), which
                // JsonRequestHelper's document read treats as a failure.
                exchange.sendResponseHeaders(in == null ? 404 : 200, in == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        // Requests made through HttpRequestHelper arrive here, as the recorded paths in the tests
        // show.
        HttpRequestHelper.backend = "http://127.0.0.1:" + server.getAddress().getPort();
        // AppData is one instance for the whole run, so its container and status are reset for
        // each test.
        appData.setContainer(null);
        appData.setContainerUpdateStatus(AppData.ContainerUpdateStatus.NONE);
        select("d1", "h1");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void select(String destinationId, String hotelId) {
        AppPreferences.instance.setDestinationId(destinationId);
        AppPreferences.instance.setDestinationLanguage("en");
        AppPreferences.instance.setHotelId(hotelId);
        AppPreferences.instance.setHotelLanguage("en");
    }

    /** data/START: the fill runnable reads the partner's and the city's content and announces it. */
    @Test
    public void fillRunnableFillsContainerFromBackend() {
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(AGApplication.appContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(JsonRequestHelper.APP_DATA_CONTAINER));

        new FillAppDataRunnable().run();
        // Runs the main looper's queued work so the local broadcast is delivered before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        AppDataContainer container = appData.getContainer();
        assertEquals(AppData.ContainerUpdateStatus.OK, appData.getContainerUpdateStatus());
        assertTrue(appData.getWasContainerUpdated());
        // One fill gives exactly one broadcast.
        assertEquals(1, broadcasts.size());
        assertEquals("Vienna", appData.getDestination().getName());
        // mapArea is the destination's first map.
        assertEquals(48.33, appData.getContainer().mapArea.getBoundingBox().getNorth(), 0);
        assertEquals("n-h-root", appData.getHotelDAO().getRootNodeId());
        assertEquals("n-h-news", appData.getHotelDAO().getJsonDoc().hotelInfoDoc.newsNodeId);
        assertEquals("n-sights", container.destinationInfoDoc.imageNodeIds.get("sights"));
        assertEquals(1, container.nodeIndexDoc.nodeIndex.get("n-sights").getPoiIds().size());
        assertEquals("/city/1/d1/", container.cityMediaUrls.get("sights-tablet.jpg"));
        assertEquals("Hotel Donaublick", appData.getHotelPoi().getTitle());
        assertEquals("room-mobile.jpg", ((NodeDocWrapper) appData.getNodeById("n-h-root")).getSnapshots().get(0)[0]);
        PoiDocWrapper slideshow = (PoiDocWrapper) container.hotelPois.get(1);
        assertEquals(5, slideshow.getImageInterval());
        assertEquals("n-h-offers", slideshow.getImageNodeIds().get("room"));
        assertEquals("n-sights", appData.getFilterPoiCache().getChildTag("sight").getDictionaryNodeId());
    }

    @Test
    public void fillAsksAgainOnlyWhenForcedOrSelectionChanged() {
        // The first fill reads the partner's and the city's documents; the second finds the same
        // ids in the container and asks for nothing, so two requests in all.
        JsonRequestHelper.fillAppDataContainer(appData.getContainer(), false, false);
        JsonRequestHelper.fillAppDataContainer(appData.getContainer(), false, false);
        assertEquals(2, requests.size());
        // force with cityOnly reads only the destination again, adding one request, for d1.
        JsonRequestHelper.fillAppDataContainer(appData.getContainer(), true, true);
        assertEquals("/static/mtg/output/d1/en.json", requests.get(2));
        assertEquals(3, requests.size());

        // The unknown destination gets a 404 and no local base exists, so the status turns ERROR
        // and the container still holds d1.
        AppPreferences.instance.setDestinationId("missing");
        JsonRequestHelper.fillAppDataContainer(appData.getContainer(), false, false);
        assertEquals(AppData.ContainerUpdateStatus.ERROR, appData.getContainerUpdateStatus());
        assertEquals("d1", appData.getDestination().getId());
    }

    /** A partner that can't be read leaves the container as it was, without the destination read before it. */
    @Test
    public void failedPartnerLeavesTheDestinationOut() {
        // The partner's document is read before the destination's, so its 404 ends the fill before
        // any destination is set.
        select("d1", "missing");
        JsonRequestHelper.fillAppDataContainer(appData.getContainer(), false, false);
        assertEquals(AppData.ContainerUpdateStatus.ERROR, appData.getContainerUpdateStatus());
        assertNull(appData.getContainer().destinationDAO);
    }

    @Test
    public void imageIsFetchedIntoItsView() throws Exception {
        // force reads both documents whatever the container holds.
        JsonRequestHelper.fillAppDataContainer(appData.getContainer(), true, false);
        ImageView view = new ImageView(AGApplication.appContext);
        // A null result with the drawable set later shows the image arrives asynchronously; the
        // loop waits up to about 2 seconds (100 × 20 ms), idling the main looper so the posted
        // result is applied.
        assertNull(appData.getImageByName("room-mobile.jpg", view));
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(view.getDrawable() != null);
        assertTrue(requests.contains("/pub/hotel/1/h1/room-mobile.jpg"));
    }

    @Test
    public void lookupsOverPartnerAndCity() {
        JsonRequestHelper.fillAppDataContainer(appData.getContainer(), true, false);

        // The id shared exists in both documents: getNodeById gives the partner's node and
        // getDestinationNodeById the city's.
        assertEquals("Hotel page", appData.getNodeById("shared").getName());
        assertEquals("City page", appData.getDestinationNodeById("shared").getName());
        assertNull(appData.getPartnerNodeById("n-sights"));
        // Found by a fragment of a node's raw JSON, which readNodes keeps in nodeJson.
        assertEquals("n-sights", appData.getDestinationNodeByLikeParameter("\"slug\":\"attractions\"").getId());
        assertNull(appData.getDestinationNodeByLikeParameter("\"slug\":\"offers\""));
        assertEquals("n-h-offers", appData.getOffersRootNodeId());
        // News nodes of both partner and city, sorted because their order is not asserted.
        assertEquals(List.of("n-h-news", "n-news"), appData.getAllNewsNodesIds().stream().sorted().toList());
        assertTrue(appData.isCityNode("d1") && appData.isCityNode("n-root"));
        assertFalse(appData.isCityNode("n-h-root"));
        assertEquals(1, appData.getDestination().getNodes(List.of("n-news", "n-h-news")).size());
        assertEquals("St. Stephen's Cathedral", appData.getDestinationPoiTitleById("p1"));
        // With true the list also ends with hotel_location.
        assertEquals("p1,hotel_location", appData.getAllPoiIdsInSingleString(true));
        assertEquals("p1", appData.getAllPoiIdsInSingleString(false));

        // The expectations show how names resolve: a plain name through cityMediaUrls, else
        // through cityLangMediaUrls with the en folder; a path is kept root-relative; a full media
        // URL is cut to the part after /pub.
        assertEquals("/city/1/d1/sights-tablet.jpg", MediaPathHelper.getFullImagePath("sights-tablet.jpg"));
        assertEquals("/city/1/d1/en/welcome.jpg", MediaPathHelper.getFullImagePath("welcome.jpg"));
        assertEquals("/images/countries/AT.png", MediaPathHelper.getFullImagePath("images/countries/AT.png"));
        assertEquals("/node/1/x.jpg", MediaPathHelper.getFullImagePath("https://media.example/pub/node/1/x.jpg"));
    }
}
