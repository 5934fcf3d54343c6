/*
 * Shares its simple name with com.cyrotia.model.BoundingBox, so it extends that class by full
 * name. It adds getters for the inherited east, north, south and west fields.
 */
package com.cyrotia.mtg.model.mobile;

/** The box of a map area, read through getters. */
public class BoundingBox extends com.cyrotia.model.BoundingBox {

    public double getEast() {
        return east;
    }

    public double getNorth() {
        return north;
    }

    public double getSouth() {
        return south;
    }

    public double getWest() {
        return west;
    }
}
