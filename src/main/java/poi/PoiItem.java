/*
 * Wraps a POI for display. Items built from a Poi read most fields through it. Items built from
 * plain texts carry their own id, title and description and fall back to empty lists or null.
 * Items built from a NodeDocWrapper get a minimal Poi of view type node. Public flags and type are
 * set by callers.
 */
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
        this(poi.getId(), poi.getTitle(), poi.getDescription());
        // The three-text constructor leaves poi unset, so it is assigned here; the title is then
        // read live through it.
        this.poi = poi;
        this.location = poi.getLocation();
    }

    public String getId() {
        return id;
    }

    /** The point's own title, which the user may rename; else the title given. */
    public String getTitle() {
        // The description, by contrast, is a copy taken at construction, so later changes to the
        // Poi's description do not show.
        return poi != null ? poi.getTitle() : title;
    }

    public String getDescription() {
        return description;
    }

    /** The POI this item shows, where it was made from one. */
    public Poi poi;

    /** The POI's audio tracks; none for an item made from id and texts. */
    public java.util.List<com.cyrotia.model.AudioFile> getAudioFiles() {
        // Without a Poi, or without its list, each call returns a new empty list; otherwise the
        // Poi's own list is returned as is.
        return poi == null || poi.getAudioFiles() == null ? new java.util.ArrayList<>() : poi.getAudioFiles();
    }

    /** A tap on this POI's marker also reaches the map. */
    public boolean passTapThrough;

    /** Where the point stands on the map. */
    public com.cyrotia.mtg.model.mobile.LatLng location;
    /** A POI of the area that the map shows only as an empty marker. */
    public boolean hidden;
    /** A user's comment note shown on the map, with its comment texts. */
    public boolean comment;
    public final java.util.List<String> comments = new java.util.ArrayList<>();

    /**
     * Visibility is simply the opposite of hidden.
     */
    public boolean isVisible() {
        return !hidden;
    }

    /**
     * Only an item with a location can be placed on the map; a node without coordinates fails
     * this.
     */
    public boolean isDisplayable() {
        return location != null;
    }

    public boolean isComment() {
        return comment;
    }

    public java.util.List<String> getComments() {
        return comments;
    }

    public com.cyrotia.mtg.model.misc.PoiViewType getViewType() {
        return poi == null ? null : poi.getViewType();
    }

    public java.util.List<String[]> getPhotos() {
        return poi == null || poi.getPhotos() == null ? new java.util.ArrayList<>() : poi.getPhotos();
    }

    /** The photos' media files (the first size of each). */
    public java.util.List<items.PoiMedia> getMedia() {
        java.util.List<items.PoiMedia> media = new java.util.ArrayList<>();
        // Only element 0 of each photo is kept and empty arrays are skipped: photos
        // [["a.jpg","a_s.jpg"], []] give one PoiMedia "a.jpg".
        for (String[] photo : getPhotos()) {
            if (photo.length > 0) media.add(new items.PoiMedia(photo[0]));
        }
        return media;
    }

    public com.cyrotia.mtg.model.mobile.contact.Contact getContact() {
        return poi == null ? null : poi.getContact();
    }

    public String getLongDescription() {
        return poi == null ? null : poi.getLongDescription();
    }

    public String getInformation() {
        return poi == null ? null : poi.getInformation();
    }

    /** The text without the blank lines and spaces that HTML leaves at its ends. */
    public static CharSequence trimSpanned(android.text.Spanned text) {
        // Walks in from both ends past whitespace: " \nHi \n" yields "Hi", and an all-whitespace
        // text yields an empty sequence.
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }

    /** The row kind of an item made without a POI: 6 a grid's footer link, 8 its no-network notice. */
    public int type;

    public int getType() {
        // The stored type counts only when there is no Poi.
        return poi == null ? type : poi.getType();
    }

    public java.util.List<com.cyrotia.model.VideoFile> getVideos() {
        return poi == null || poi.getVideos() == null ? new java.util.ArrayList<>() : poi.getVideos();
    }

    public Poi.Hotel getHotel() {
        return poi == null ? null : poi.getHotel();
    }

    /** The path of the point's own picture. */
    public String getImageUrl() {
        return poi == null ? null : poi.getImg();
    }

    /** A content node shown on the map as a point of view type node; without coordinates it is not displayable. */
    public PoiItem(com.cyrotia.audioguide.json.NodeDocWrapper node) {
        this(node.getId(), node.getName(), node.getDescription());
        // A minimal Poi is built, so getTitle, getViewType and isDisplayable work the same as for
        // real POIs.
        poi = new Poi();
        poi.setId(node.getId());
        poi.setTitle(node.getName());
        poi.setViewType(com.cyrotia.mtg.model.misc.PoiViewType.node);
        // 0,0 counts as no coordinates: lat 0 with lng 12 gets a location, while a point at
        // exactly 0,0 gets none.
        if (node.getLat() != 0 || node.getLng() != 0) {
            location = new com.cyrotia.mtg.model.mobile.LatLng(node.getLat(), node.getLng());
            poi.setLocation(location);
        }
    }
}
