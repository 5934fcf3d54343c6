/*
 * A header row in the search result list. Id, name and type are fixed at construction and getImg
 * is always null. Only expanded changes afterwards, and it starts false; callers fill childItems
 * through the returned list, since there is no setter.
 */
package com.cyrotia.audioguide.json;

import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.ArrayList;
import java.util.List;

/**
 * A header row among search results: type 0 and 3 are section titles, type 1 a group that
 * expands to its child items.
 */
public class GlobalSearchHeader implements ILabelledImage {

    private final String id;
    private final String name;
    private final int headerType;
    /**
     * getChildItems returns this list itself, so items that callers add land in this header's own
     * list.
     */
    private final List<ILabelledImage> childItems = new ArrayList<>();
    private boolean expanded;

    public GlobalSearchHeader(String id, String name, int headerType) {
        this.id = id;
        this.name = name;
        this.headerType = headerType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getImg() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getHeaderType() {
        return headerType;
    }

    public List<ILabelledImage> getChildItems() {
        return childItems;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
