/*
 * Holds a partner document's values as public, mutable fields with no accessors.
 */
package com.cyrotia.mtg.model.json;

import com.cyrotia.mtg.model.misc.RegionLocation;

/**
 * A partner's document: its news node and when the news last changed (epoch milliseconds), the
 * node its share button opens, its map tile image, whether its colours replace the city's, and
 * the region of its grounds.
 */
public class HotelInfoDoc {

    public String newsNodeId;
    public long newsUpdatedTs;
    public String shareWithNodeId;
    public String mapNodeImage;
    public boolean overwriteDestinationColor;
    /**
     * Null until assigned, so check it before calling pointLiesIn.
     */
    public RegionLocation region;
}
