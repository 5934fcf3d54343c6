/*
 * Holds a mutable coordinate pair. The no-argument constructor leaves both values at 0.
 */
package com.cyrotia.mtg.model.mobile;

/** A latitude and longitude pair in degrees. */
public class LatLng {

    private double lat;
    private double lng;

    public LatLng() {
    }

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    @Override
    public String toString() {
        // Joins the two doubles with a comma and no space, so (48.1, 11.5) gives "48.1,11.5".
        // Values smaller than 0.001 in magnitude print in exponent form, such as 1.0E-4.
        return lat + "," + lng;
    }
}
