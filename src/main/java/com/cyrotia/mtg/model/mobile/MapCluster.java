/*
 * Describes a map cluster as a centre, a radius and a type, all read only.
 */
package com.cyrotia.mtg.model.mobile;

/** A circle on the map where many points lie; high clusters are drawn stronger. */
public class MapCluster {

    public enum TYPE {
        high
    }

    private double lat;
    private double lng;
    private double radius;
    /**
     * high is the only constant and the field has no setter, so the value is either high or null.
     */
    private TYPE type;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getRadius() {
        return radius;
    }

    public TYPE getType() {
        return type;
    }
}
