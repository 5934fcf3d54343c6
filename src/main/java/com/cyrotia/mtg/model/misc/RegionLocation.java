/*
 * Extends Location with a bounding box used to test whether a point lies in a partner's grounds.
 */
package com.cyrotia.mtg.model.misc;

import com.cyrotia.model.BoundingBox;

/** A partner's area: a location with the box around its grounds. */
public class RegionLocation extends Location {

    private BoundingBox boundingBox;

    /**
     * Leaves the box null, so pointLiesIn returns false. Neither constructor sets the inherited
     * lat, lng or destinationId, which stay 0 and null.
     */
    public RegionLocation() {
    }

    public RegionLocation(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** True when the point lies inside the region's box, edges included; false without a box. */
    public boolean pointLiesIn(Location point) {
        // Short-circuits on a null box, so has is never called on null.
        return boundingBox != null && boundingBox.has(point);
    }
}
