package poi;

import com.cyrotia.mtg.model.mobile.Poi;

/** A point of interest as the screens show it: its id, title and description. */
public class PoiItem {

    private final String id;
    private final String title;
    private final String description;

    public PoiItem(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public PoiItem(Poi poi) {
        this(poi.getId(), poi.getTitle(), null);
        this.poi = poi;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The POI this item shows, where it was made from one. */
    public Poi poi;

    public com.cyrotia.mtg.model.misc.PoiViewType getViewType() {
        return poi == null ? null : poi.getViewType();
    }
}
