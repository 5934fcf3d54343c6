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
}
