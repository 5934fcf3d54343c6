/*
 * Plain bean for a leg's shape held as one encoded string; length is set beside it but never read
 * back here.
 */
package com.cyrotia.audioguide.data.transport;

/** A leg's shape: "POINTS" then "lon lat;" per point, and the number of points. */
public class LegGeometry {

    private String points;
    private int length;

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
