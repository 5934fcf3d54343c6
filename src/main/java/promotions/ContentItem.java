/*
 * Built either empty, for caption rows that callers fill in, or from a Node whose params map
 * carries the offer's fields as untyped values. The Node constructor copies the texts and the
 * first image, then casts each param it finds; getDrawable resolves the picture through AppData.
 */
package promotions;

import android.graphics.drawable.Drawable;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.MediaPathHelper;
import com.cyrotia.model.ads.AdsAction;
import com.cyrotia.mtg.model.hotel.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One offer of the partner, made from a child node of its offers node, or a caption row of a
 * list. rowType picks the row of ContentAdapter (1 caption, 8 banner with title, 9 card, else a
 * banner). type "SPE" marks a special offer; offerType its category (DISCOUNT, GIFT, ...).
 */
public class ContentItem {

    public String id;
    public String type;
    public String offerType;
    /**
     * name starts as "" and the Node constructor maps a null name to "", so name is never null,
     * unlike title.
     */
    public String name = "";
    public String title;
    public String description;
    public String imagePath;
    public String imageName;
    public String poiId;
    public int rowType;
    public ArrayList<String> poiIds = new ArrayList<>();
    public List<String> linkedIds = new ArrayList<>();
    public List<AdsAction> adsActions = new ArrayList<>();

    public ContentItem() {
    }

    /** The offer of a node: its texts and first image, the rest from the node's params. */
    @SuppressWarnings("unchecked")
    public ContentItem(Node node) {
        id = node.getId();
        name = node.getName() != null ? node.getName() : "";
        title = node.getName();
        description = node.getDescription();
        // Each image is a string array; only element 0 of the first one is kept.
        if (node.getImages() != null && !node.getImages().isEmpty()) imageName = node.getImages().get(0)[0];
        Map<String, Object> params = node.getParams();
        // Without params only the texts and image are set; type, offerType, imagePath and poiId
        // stay null and the lists stay empty.
        if (params == null) return;
        // These are direct casts, so a non-String value under any of these keys throws
        // ClassCastException.
        type = (String) params.get("type");
        offerType = (String) params.get("offerType");
        imagePath = (String) params.get("imagePath");
        poiId = (String) params.get("poiId");
        // instanceof skips a missing or non-list value; the elements are copied unchecked as
        // strings.
        if (params.get("poiIds") instanceof List) poiIds.addAll((List<String>) params.get("poiIds"));
        if (params.get("linkedIds") instanceof List) linkedIds.addAll((List<String>) params.get("linkedIds"));
        if (params.get("coupons") instanceof List) {
            for (Object couponId : (List<Object>) params.get("coupons")) {
                AdsAction action = new AdsAction();
                // String.valueOf accepts ids of any type, so a numeric coupon 42 becomes "42", and
                // each AdsAction carries only that id.
                action.setId(String.valueOf(couponId));
                adsActions.add(action);
            }
        }
    }

    public ArrayList<String> getPoiIds() {
        return poiIds;
    }

    public List<String> getLinkedIds() {
        return linkedIds;
    }

    /** The offer's picture: its media path, else its image name. */
    public Drawable getDrawable() {
        // imagePath wins when it is non-empty; otherwise imageName is used, which may itself be
        // null.
        String image = imagePath != null && !imagePath.isEmpty() ? imagePath : imageName;
        return AppData.getInstance().getImageByName(MediaPathHelper.getFullImagePath(image));
    }
}
