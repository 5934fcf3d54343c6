/*
 * Lists the point ids under one node, with a searchable flag that starts false. getPoiIds returns
 * the stored list or null.
 */
package com.cyrotia.mtg.model.misc;

import java.util.List;

/** The points of interest filed under a node, and whether the node's search lists them. */
public class NodeIndex {

    private boolean searchable;
    private List<String> poiIds;

    public List<String> getPoiIds() {
        return poiIds;
    }

    public boolean isSearchable() {
        return searchable;
    }
}
