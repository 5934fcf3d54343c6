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
    public void tearDown() {
        HotelInfoAdvertisementActivityTest.clearOffers();
    }

    /** Registering the offers node makes one offer per child, its kind, category, POIs and coupons from the node's params. */
    @Test
    public void offersAreReadFromTheOffersNode() {
        HotelInfoAdvertisementActivityTest.loadOffers(HotelInfoAdvertisementActivityTest.SPA_TEXT);
        assertEquals(3, ItemRepository.items.size());
        ContentItem spa = ItemRepository.getInstance().getItem("ad-spa");
        assertEquals("SPE", spa.type);
        assertEquals("DISCOUNT", spa.offerType);
        assertEquals(Arrays.asList("p-don-1"), spa.getPoiIds());
        assertEquals("SPA-20", CouponManager.getInstance().getCoupons("ad-spa").get(0).getId());
        assertTrue(CouponManager.getInstance().getCoupons("ad-missing").isEmpty());
    }

    /** The offers of a POI are those it is the POI of or linked to. */
    @Test
    public void offersOfAPoi() {
        HotelInfoAdvertisementActivityTest.loadOffers(HotelInfoAdvertisementActivityTest.SPA_TEXT);
        assertEquals(Arrays.asList(ItemRepository.getInstance().getItem("ad-spa"), ItemRepository.getInstance().getItem("ad-gift")),
                ItemRepository.getInstance().getItemsForPoi("p-don-1"));
    }
}
