/*
 * Holds one marker reference behind a plain getter and setter.
 */
package com.cyrotia.audioguide.data;

import com.cyrotia.audioguide.data.map.Marker;

/** What the route map shows of a point: its marker (null once taken off the map). */
public class MarkerMapData {

    /**
     * Stays null until setMarker is called.
     */
    private Marker marker;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
