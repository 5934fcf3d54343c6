/*
 * Keeps the given arrays themselves rather than copies, so later changes to them show here; an
 * index beyond their length throws ArrayIndexOutOfBoundsException.
 */
package com.cyrotia.model;

/** An axis-aligned extent: the lowest and highest value on each axis (0 = longitude, 1 = latitude). */
public class Envelope {

    private final double[] minimum;
    private final double[] maximum;

    public Envelope(double[] minimum, double[] maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public double getMinimum(int dimension) {
        return minimum[dimension];
    }

    public double getMaximum(int dimension) {
        return maximum[dimension];
    }
}
