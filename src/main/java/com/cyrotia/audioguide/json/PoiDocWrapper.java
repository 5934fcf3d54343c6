/*
 * Poi extended with a slideshow interval and an image-to-node map. Neither field has a setter
 * here, so they stay 0 and null unless filled from outside this class.
 */
package com.cyrotia.audioguide.json;

import com.cyrotia.mtg.model.mobile.Poi;

import java.util.Map;

/**
 * A point as its content document holds it. The partner's start-page slideshow is such a point
 * (id "poi", or "poi_2" in alter mode): its interval in seconds and the node each image opens.
 */
public class PoiDocWrapper extends Poi {

    private int imageInterval;
    private Map<String, String> imageNodeIds;

    public int getImageInterval() {
        return imageInterval;
    }

    public Map<String, String> getImageNodeIds() {
        return imageNodeIds;
    }
}
