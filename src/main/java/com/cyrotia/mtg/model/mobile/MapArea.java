/*
 * Holds a city's map settings, read through getters only. boundingBox and the route areas use this
 * package's BoundingBox, which has getters.
 */
package com.cyrotia.mtg.model.mobile;

import java.util.Map;

/**
 * A city's offline map: its box, its centre, where routes can be found and whether transit
 * routing works online or offline.
 */
public class MapArea {

    private BoundingBox boundingBox;
    private double centerLat;
    private double centerLng;
    /**
     * Null until filled. A caller finding routes for a city looks for the key that holds its
     * destination id.
     */
    private Map<String, BoundingBox> routeFindingAreas;
    /**
     * The two transport flags are independent, so both, either or neither may be true.
     */
    private boolean onlineTransport;
    private boolean offlineTransport;
    private boolean inverted;
    private boolean gzip;
    private int defaultOverzoom;

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public double getCenterLat() {
        return centerLat;
    }

    public double getCenterLng() {
        return centerLng;
    }

    /** The boxes routes can be found in, by a key holding the destination id. */
    public Map<String, BoundingBox> getRouteFindingAreas() {
        return routeFindingAreas;
    }

    public boolean isOfflineTransport() {
        return offlineTransport;
    }

    public boolean isOnlineTransport() {
        return onlineTransport;
    }

    /** Whether the offline tile file stores its rows top down (XYZ) rather than flipped (TMS). */
    public boolean isInverted() {
        // A TMS file stores row y as 2^zoom - 1 - y, so at zoom 2 the XYZ row 0 is stored as row
        // 3.
        return inverted;
    }

    public boolean isGzip() {
        return gzip;
    }

    /**
     * An int that is 0 when not set.
     */
    public int getDefaultOverzoom() {
        return defaultOverzoom;
    }
}
