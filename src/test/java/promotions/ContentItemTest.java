package promotions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoAdvertisementActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import repository.ItemRepository;

@RunWith(RobolectricTestRunner.class)
public class ContentItemTest {

    @After
    public void clearOffers() {
        ItemRepository.clear();
    }

    /** An offer's kind, category, POIs and coupons come from its node's params. */
    @Test
    public void offerIsReadFromItsNode() {
        ContentItem item = HotelInfoAdvertisementActivityTest.offer("ad-spa", "Spa week", "SPE");
        assertEquals("SPE", item.type);
        assertEquals("DISCOUNT", item.offerType);
        assertEquals(Arrays.asList("p-don-1"), item.getPoiIds());
        assertEquals("SPA-20", CouponManager.getInstance().getCoupons(item).get(0).getId());
    }

    /** The offers of a POI are those it is the POI of or linked to; an unknown offer has no coupons. */
    @Test
    public void offersOfAPoi() {
        ContentItem own = HotelInfoAdvertisementActivityTest.offer("ad-spa", "Spa week", "SPE");
        own.poiId = "p-don-1";
        ContentItem linked = HotelInfoAdvertisementActivityTest.offer("ad-bar", "Bar hour", "SPE");
        linked.poiId = "p-other";
        linked.linkedIds.add("p-don-1");
        ContentItem other = HotelInfoAdvertisementActivityTest.offer("ad-news", "News", "SPE");
        other.poiId = "p-other";
        ItemRepository.items.addAll(Arrays.asList(own, linked, other));
        assertEquals(Arrays.asList(own, linked), ItemRepository.getInstance().getItemsForPoi("p-don-1"));
        assertTrue(CouponManager.getInstance().getCoupons("ad-missing").isEmpty());
    }
}
