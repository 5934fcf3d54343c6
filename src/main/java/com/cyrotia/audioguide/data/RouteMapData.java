/*
 * Holds one route's markers and paths for the map as two lists that the setters can replace.
 */
package com.cyrotia.audioguide.data;

import com.cyrotia.audioguide.data.map.Marker;

import java.util.ArrayList;
import java.util.List;

import app.ui.listeners.Route2;

/** What the route map shows of a route: its markers and paths (null once taken off the map). */
public class RouteMapData {

    /**
     * Both lists start empty, so a fresh object can be read without null checks; the setters can
     * still store null.
     */
    private List<Marker> markers = new ArrayList<>();
    private List<Route2> paths = new ArrayList<>();

    public List<Marker> getMarkers() {
        return markers;
    }

    public void setMarkers(List<Marker> markers) {
        this.markers = markers;
    }

    public List<Route2> getPaths() {
        return paths;
    }

    public void setPaths(List<Route2> paths) {
        this.paths = paths;
    }
}
