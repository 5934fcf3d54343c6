/*
 * Builds a tag tree for the point filter. Each node keeps its own point ids and its children in a
 * LinkedHashMap created on first use, so child order follows insertion. getAllPoiIds gathers ids
 * across a subtree, and reduceTreeLevels uses it to fold everything below the second level into
 * that level.
 */
package com.cyrotia.mtg.model.misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of the tag tree of the points-of-interest filter: the ids of the points tagged with it
 * and its child tags by name (the last part of their path).
 */
public class PoiTagIndex extends TagIndex {

    private List<String> poiIds;
    private Map<String, PoiTagIndex> childTags;

    public Map<String, PoiTagIndex> getChildTags() {
        if (childTags == null) {
            childTags = new LinkedHashMap<>();
        }
        return childTags;
    }

    /**
     * Returns null for a name with no child tag.
     */
    public PoiTagIndex getChildTag(String name) {
        return getChildTags().get(name);
    }

    /** The ids of the points tagged with this tag or with any tag below it. */
    public Set<String> getAllPoiIds() {
        // A HashSet drops duplicates and order. Own ids [a, b] and a child's [b, c] give {a, b,
        // c}. The recursion goes as deep as the tree.
        Set<String> ids = new HashSet<>();
        if (poiIds != null) {
            ids.addAll(poiIds);
        }
        for (PoiTagIndex child : getChildTags().values()) {
            ids.addAll(child.getAllPoiIds());
        }
        return ids;
    }

    /**
     * Keeps two levels below this tag, as the filter shows them: each tag of the second level
     * takes in the points of the tags below it, which are dropped.
     */
    public void reduceTreeLevels() {
        for (PoiTagIndex top : getChildTags().values()) {
            for (PoiTagIndex sub : top.getChildTags().values()) {
                // Must run before childTags is cleared, or the ids below sub would be lost. A sub
                // with [p1], whose child has [p2], whose child has [p3], ends as {p1, p2, p3} with
                // no children.
                sub.poiIds = new ArrayList<>(sub.getAllPoiIds());
                // Set to null rather than emptied. getChildTags builds a new empty map on the next
                // access.
                sub.childTags = null;
            }
        }
    }
}
