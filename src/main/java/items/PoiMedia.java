/*
 * Holds a photo's file name, which PoiItem.getMedia takes from each photo's first entry.
 */
package items;

/** A picture of a POI: the name of its media file. */
public class PoiMedia {

    public final String fileName;

    public PoiMedia(String fileName) {
        this.fileName = fileName;
    }
}
