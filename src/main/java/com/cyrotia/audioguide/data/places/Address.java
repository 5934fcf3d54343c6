/*
 * The field names match the keys of Nominatim's JSON results: display_name, lat and lon. lat and
 * lon are primitives, so an unset position reads as 0, 0.
 */
package com.cyrotia.audioguide.data.places;

/** A place found by the address search (Nominatim): its name and position. */
public class Address {

    private String display_name;
    private double lat;
    private double lon;

    public String getDisplay_name() {
        return display_name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
