/*
 * Axis-aligned box of latitude and longitude whose fields are final, so expand returns a new box
 * instead of changing this one. contains compares each axis plainly, as west <= lng <= east for
 * longitude.
 */
package com.cyrotia.audioguide.data.map;

import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.List;

/** A box on the map in degrees, edges included. */
public class BoundingBox {

    private final double north;
    private final double east;
    private final double south;
    private final double west;

    public BoundingBox(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    public BoundingBox(com.cyrotia.mtg.model.mobile.BoundingBox box) {
        this(box.getNorth(), box.getEast(), box.getSouth(), box.getWest());
    }

    /** The smallest box holding all the points. */
    public static BoundingBox fromLatLngs(List<LatLng> points) {
        // Starts inverted so that the first point sets every edge. An empty list returns these
        // start values unchanged: a box with north -90 below south 90, which contains no point and
        // has negative spans.
        double north = -90, east = -180, south = 90, west = 180;
        for (LatLng point : points) {
            north = Math.max(north, point.getLat());
            south = Math.min(south, point.getLat());
            east = Math.max(east, point.getLng());
            west = Math.min(west, point.getLng());
        }
        return new BoundingBox(north, east, south, west);
    }

    public boolean contains(LatLng point) {
        return point.getLat() >= south && point.getLat() <= north
                && point.getLng() >= west && point.getLng() <= east;
    }

    public LatLng getCenter() {
        return new LatLng((north + south) / 2, (east + west) / 2);
    }

    public double getLatitudeSpan() {
        return north - south;
    }

    public double getLongitudeSpan() {
        return east - west;
    }

    /** This box grown by metres on every side. */
    public BoundingBox expand(float metres) {
        // A degree of latitude is taken as 111320 m, and a degree of longitude shrinks with the
        // cosine of the centre latitude. For 1000 m, dLat ≈ 0.00898°; at a centre of 60°, cos is
        // 0.5, so dLng ≈ 0.01797°.
        double dLat = metres / 111320.0;
        double dLng = metres / (111320.0 * Math.cos(Math.toRadians((north + south) / 2)));
        return new BoundingBox(north + dLat, east + dLng, south - dLat, west - dLng);
    }
}
