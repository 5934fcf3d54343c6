/*
 * An immutable pair: both values are final and are set only by the constructor.
 */
package com.cyrotia.model;

/** A latitude and longitude pair in degrees. */
public class LatLon {

    public final double lat;
    public final double lon;

    public LatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
