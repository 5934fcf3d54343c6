/*
 * Ties a LatLng location to a list of POI identifier strings and to two RouteStop references, one
 * direct and one reverse. The three-argument constructor fills everything except the reverse stop,
 * which only setRouteStopReverse can set.
 */
package com.cyrotia.mtg.model.mobile;

import java.util.List;

public class Waypoint {
    private LatLng location;
    private List<String> pois;
    private RouteStop routeStop;
    private RouteStop routeStopReverse;

    /**
     * location must be set first: it is dereferenced directly, so an instance from the no-argument
     * constructor throws NullPointerException here. pois prints as a count, for example
     * pois.count=3, or as the text null.
     */
    @Override
    public String toString() {
        return "location=" + location.toString() +
                " pois.count=" + (pois != null ? pois.size() : "null");
    }

    public Waypoint() {
    }

    /**
     * routeStopReverse stays null until its setter is called.
     */
    public Waypoint(LatLng location, List<String> pois, RouteStop routeStop) {
        this.location = location;
        this.pois = pois;
        this.routeStop = routeStop;
    }

    public LatLng getLocation() {
        return this.location;
    }

    public List<String> getPois() {
        return this.pois;
    }

    public RouteStop getRouteStop() {
        return this.routeStop;
    }

    public RouteStop getRouteStopReverse() {
        return this.routeStopReverse;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public void setPois(List<String> pois) {
        this.pois = pois;
    }

    public void setRouteStop(RouteStop routeStop) {
        this.routeStop = routeStop;
    }

    public void setRouteStopReverse(RouteStop routeStopReverse) {
        this.routeStopReverse = routeStopReverse;
    }
}
