package com.cyrotia.audioguide.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.hotels.FillAppDataRunnable;
import com.cyrotia.mtg.model.misc.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;

/** The stand-in backend's city and partner documents fill the app's container through its own loader. */
@RunWith(RobolectricTestRunner.class)
public class StandInContentTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    private final AppData appData = AppData.getInstance();

    private AppDataContainer fill(String destinationId, String hotelId, String language) {
        appData.setContainer(null);
        AppPreferences.instance.setDestinationId(destinationId);
        AppPreferences.instance.setDestinationLanguage(language);
        AppPreferences.instance.setHotelLanguage(language);
        if (hotelId == null) {
            JsonRequestHelper.fillAppDataContainer(appData.getContainer(), true, true);
        } else {
            AppPreferences.instance.setHotelId(hotelId);
            new FillAppDataRunnable().run();
        }
        assertEquals(destinationId, AppData.ContainerUpdateStatus.OK, appData.getContainerUpdateStatus());
        return appData.getContainer();
    }

    @Test
    public void everyCityAndPartnerFillsTheContainer() {
        AppDataContainer c = fill("550000ec0b75baa0b365dad9", "64a1c0de0c0a1b2c3d4e5f01", "de");
        assertEquals("Wien", appData.getDestination().getName());
        assertTrue(c.destinationDAO.getMediaSize() > 0 && c.hotelDAO.getMediaSize() > 0);
        assertEquals("poi:p-vie-1", c.destinationNodes.get("n-vie-sights").getInternalRefs().get("Stephansdom"));
        assertEquals("n-vie-sights", appData.getDestinationNodeByLikeParameter("\"slug\":\"attractions\"").getId());
        assertEquals("n-vie-sights", appData.getDestinationNodeByLikeParameter("\"link\":{\"activity\":\"POI_GRID\",\"filters\":[\"sight\"").getId());
        assertEquals("Sehenswürdigkeiten", c.destinationInfoDoc.imageNodeTitles.get("stephansdom"));
        assertEquals(2, c.poiTagIndex.getChildTag("sight").getAllPoiIds().size());
        assertEquals(16.3731, c.destinationPois.get(0).getLng(), 0);
        assertEquals("n-don-offers", appData.getOffersRootNodeId());
        assertEquals("breakfast", appData.getNodeById("n-don-breakfast").getVisibleConditions());
        assertEquals("room-tablet.jpg", ((NodeDocWrapper) appData.getNodeById("n-don-root")).getSnapshots().get(0)[1]);
        assertEquals(48.216, appData.getHotelPoi().getLat(), 0);
        assertTrue(c.hotelInfoDoc.region.pointLiesIn(new Location(48.216, 16.385)));
        assertEquals("n-don-offers", ((PoiDocWrapper) c.hotelPois.get(1)).getImageNodeIds().get("room"));

        String[][] others = {{"5a1b2c3d0c0a4e5f60718201", "64a1c0de0c0a1b2c3d4e5f02"},
                {"5a1b2c3d0c0a4e5f60718202", "64a1c0de0c0a1b2c3d4e5f03"}, {"5a1b2c3d0c0a4e5f60718203", null}};
        for (String[] ids : others) {
            c = fill(ids[0], ids[1], "en");
            assertFalse(c.destinationNodes.isEmpty());
            assertTrue(ids[1] == null ? c.hotelDAO == null : appData.getHotelPoi() != null && !c.hotelNodes.isEmpty());
        }
    }
}
