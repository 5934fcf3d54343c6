package com.cyrotia.audioguide.data.sqllite;

import static org.junit.Assert.assertEquals;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.Poi;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import poi.PoiItem;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchHelperTest {

    private static Poi poi(String id, String title) {
        Poi poi = new Poi();
        poi.setId(id);
        poi.setTitle(title);
        return poi;
    }

    /** Ids find partner nodes before city nodes, then points, in the order asked; text matches titles in any case. */
    @Test
    public void findsLoadedContentByIdsAndText() {
        AppDataContainer container = new AppDataContainer();
        Gson gson = new Gson();
        container.hotelNodes.put("shared", gson.fromJson("{\"id\":\"shared\",\"name\":\"Hotel page\"}", Node.class));
        container.destinationNodes.put("shared", gson.fromJson("{\"id\":\"shared\",\"name\":\"City page\"}", Node.class));
        container.destinationNodes.put("n-sights", gson.fromJson("{\"id\":\"n-sights\",\"name\":\"Sights\"}", Node.class));
        container.destinationPois.add(poi("p1", "St. Stephen's Cathedral"));
        container.destinationPois.add(poi("p2", "Hofburg"));
        container.hotelPois.add(poi("p3", "Cathedral view terrace"));
        AppData.getInstance().setContainer(container);

        List<ILabelledImage> found = GlobalSearchHelper.getFromDbsByIds(List.of("p2", "missing", "shared", "n-sights"));
        assertEquals(List.of("Hofburg", "Hotel page", "Sights"), found.stream().map(ILabelledImage::getName).collect(Collectors.toList()));

        List<PoiItem> pois = GlobalSearchHelper.getAGPoisFromCurrentDbByIds(List.of("p1", "p2", "p3", "n-sights"), "cATHEDRAL");
        assertEquals(List.of("p1", "p3"), pois.stream().map(PoiItem::getId).collect(Collectors.toList()));
        assertEquals(3, GlobalSearchHelper.getAGPoisFromCurrentDbByIds(List.of("p1", "p2", "p3", "n-sights")).size());
    }
}
