/*
 * Gson fills it from the "destinationInfoDoc" object; fields absent there stay null, and
 * imageInterval stays 0. Both maps are keyed by the same image names.
 */
package com.cyrotia.audioguide.json;

import java.util.List;
import java.util.Map;

/**
 * A destination's start-page document: English names (for the map's address search), its image
 * files, the node each image opens and its caption (both by image name without "-tablet.jpg"),
 * and the slideshow interval in seconds.
 */
public class DestinationInfoDoc {

    public String nameEn;
    public String countryNameEn;
    public List<String> images;
    public Map<String, String> imageNodeIds;
    public Map<String, String> imageNodeTitles;
    public int imageInterval;
}
