/*
 * Holds a point's coordinates and city id, fixed at construction. No setters exist.
 */
package com.cyrotia.mtg.model.misc;

/** A point in degrees, with the id of the city (destination) it lies in. */
public class Location {

    private double lat;
    private double lng;
    private String destinationId;

    /**
     * Leaves lat and lng at 0 and destinationId null. The two-argument constructor also leaves
     * destinationId null.
     */
    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
