/*
 * Base of the filter tag types. The fields are protected so that subclasses such as PoiTagIndex
 * can read and set them directly.
 */
package com.cyrotia.mtg.model.misc;

/** A tag of the points-of-interest filter: its dictionary node and its path in the tag tree. */
public class TagIndex {

    protected String dictionaryNodeId;
    protected String path;

    public String getDictionaryNodeId() {
        return dictionaryNodeId;
    }

    public String getPath() {
        return path;
    }
}
