/*
 * Holds an axis-aligned rectangle as four public edges: north and south are compared with
 * latitudes, east and west with longitudes. It derives its centre, corners and size as LatLon
 * values with latitude first. has() tests a Location against the edges inclusively.
 */
package com.cyrotia.model;

import com.cyrotia.mtg.model.misc.Location;

public class BoundingBox {

	public double north;
	public double south;
	public double east;
	public double west;

	public BoundingBox(){
	}

	public BoundingBox(double north, double south, double east, double west) {
		this.north = north;
		this.south = south;
		this.east = east;
		this.west = west;
	}

	public BoundingBox(Envelope bbox) {
		// Envelope dimension 0 supplies west and east, and dimension 1 supplies south and north.
		west = bbox.getMinimum(0);
		south = bbox.getMinimum(1);

		east = bbox.getMaximum(0);
		north = bbox.getMaximum(1);

	}

	public LatLon getCenter() {
		// The centre is the midpoint of each pair, so north 10 and south 0 give latitude 5.
		return new LatLon((north + south) / 2, (east + west) / 2);
	}

	public LatLon getNECornerPoint() {
		return new LatLon(north, east);
	}

	public LatLon getNWCornerPoint() {
		return new LatLon(north, west);
	}

	public LatLon getSECornerPoint() {
		return new LatLon(south, east);
	}

	public LatLon getSWCornerPoint() {
		return new LatLon(south, west);
	}

	public LatLon getSize() {
		// The size is the latitude span, then the longitude span, so north 10 and south 4 give a
		// height of 6.
		return new LatLon(north - south, east - west);
	}

    public boolean has(Location destinationPoint) {
        // Points on an edge count as inside; when west is greater than east, no point can match.
        return destinationPoint.getLng() >= west && destinationPoint.getLng() <= east
                && destinationPoint.getLat() >= south && destinationPoint.getLat() <= north;
    }

	@Override
	public String toString() {
		return "[" + west + ", " + east + ", " + south + ", " + north + "]";
	}
}
