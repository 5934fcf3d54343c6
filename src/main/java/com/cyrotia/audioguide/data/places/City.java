/*
 * Destination row read through getters. The transient fields expanded and guiViewType are
 * list-display state that Java serialization skips. Of the server fields, only unionId can be
 * changed here.
 */
package com.cyrotia.audioguide.data.places;

import com.cyrotia.mtg.model.mobile.LatLng;

/** A destination as the server lists it: name, country, logo and where it lies. */
public class City {

    private String id;
    private String name;
    private String countryId;
    private String countryName;
    private String logo;
    private LatLng location;
    private String unionId;
    private transient boolean expanded;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getCountryId() { return countryId; }
    public String getCountryName() { return countryName; }
    public String getLogo() { return logo; }
    public LatLng getLocation() { return location; }
    public String getUnionId() { return unionId; }
    public void setUnionId(String unionId) { this.unionId = unionId; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    /** The size in bytes of the city's offline content, as the cities list gives it. */
    private Long mediaSize;

    /**
     * Boxed, so it is null when the size isn't given; callers must check for null before unboxing.
     */
    public Long getMediaSize() { return mediaSize; }

    /** 1 for a header row of a city list, else 0. */
    private transient int guiViewType;

    /**
     * Has no setter here, so it stays 0 (not a header) unless written from outside the class.
     */
    public int getGuiViewType() { return guiViewType; }
}
