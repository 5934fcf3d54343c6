package com.cyrotia.mtg.model.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrotia.model.BoundingBox;

import org.junit.Test;

/** The visitor check of the services screen asks whether the last fix lies in the partner's region. */
public class RegionLocationTest {

    @Test
    public void pointLiesInTheRegionBoxEdgesIncluded() {
        RegionLocation region = new RegionLocation(new BoundingBox(10, 0, 20, 10));
        assertTrue(region.pointLiesIn(new Location(5, 15)));
        assertTrue(region.pointLiesIn(new Location(10, 20)));
        assertFalse(region.pointLiesIn(new Location(5, 25)));
        assertFalse(region.pointLiesIn(new Location(-1, 15)));
        assertFalse(new RegionLocation().pointLiesIn(new Location(5, 15)));
    }
}
