/*
 * Singleton lookup of an offer's coupons, by item or by id through ItemRepository. Each call
 * returns a new list, so callers can change it without touching the item.
 */
package promotions;

import com.cyrotia.model.ads.AdsAction;

import java.util.ArrayList;
import java.util.List;

import repository.ItemRepository;

/** The coupons (ads actions) that the partner's offers hand out. */
public final class CouponManager {

    private static final CouponManager INSTANCE = new CouponManager();

    private CouponManager() {
    }

    public static CouponManager getInstance() {
        return INSTANCE;
    }

    /** The coupons of an offer; none for a missing offer. */
    public List<AdsAction> getCoupons(ContentItem item) {
        return item == null ? new ArrayList<>() : new ArrayList<>(item.adsActions);
    }

    /** The coupons of the offer with this id. */
    public List<AdsAction> getCoupons(String itemId) {
        // When the repository gives null, the result is an empty list.
        return getCoupons(ItemRepository.getInstance().getItem(itemId));
    }
}
