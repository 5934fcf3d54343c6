package com.cyrotia.mtg.model.mobile;

/** A city's offline map: its box and its centre. */
public class MapArea {

    private BoundingBox boundingBox;
    private double centerLat;
    private double centerLng;

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public double getCenterLat() {
        return centerLat;
    }

    public double getCenterLng() {
        return centerLng;
    }
}
