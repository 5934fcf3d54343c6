/*
 * Plain bean for the end point of a transport leg, with the same fields as From. Name and
 * stopSequence are only set, so only lat and lon are read back here.
 */
package com.cyrotia.audioguide.data.transport;

/** The end of a leg: its position, the stop's name and its index among the leg's stops. */
public class To {

    private double lat;
    private double lon;
    private String name;
    private int stopSequence;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStopSequence(int stopSequence) {
        this.stopSequence = stopSequence;
    }
}
