package com.cyrotia.mtg.model.json;

import com.cyrotia.mtg.model.misc.RegionLocation;

/** A partner's document: the node of its news and the region of its grounds. */
public class HotelInfoDoc {

    public String newsNodeId;
    public RegionLocation region;
}
