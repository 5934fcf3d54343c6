/*
 * Holds one row of the partner download-history list as plain mutable fields, written through
 * setters one at a time and read back through getters. Nothing is checked or derived from another
 * field. Until set, strings are null, loaded is false and guiViewType is 0, which falls under "a
 * partner card".
 */
package com.cyrotia.audioguide.data.hotels;

/** A partner in the download history: where it is, when it was loaded and how its start page looks. */
public class PartnerHistoryData {

    private String id;
    private String title;
    private String cityId;
    private String cityName;
    private String countryName;
    private String hotelImage;
    private String hotelStartpageViewType;
    private String hotelStartpageImageSize;
    /**
     * Boxed, so getHotelLoadDate returns null until setHotelLoadDate runs. The setter takes a
     * primitive long, so once set the value can't go back to null.
     */
    private Long hotelLoadDate;
    private boolean loaded;
    /** 1 the header row, 2 the first-download partner's card, other values a partner card. */
    private int guiViewType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getCityId() { return cityId; }
    public void setCityId(String cityId) { this.cityId = cityId; }
    public String getCityName() { return cityName; }
    public void setCityName(String cityName) { this.cityName = cityName; }
    public String getCountryName() { return countryName; }
    public void setCountryName(String countryName) { this.countryName = countryName; }
    public String getHotelImage() { return hotelImage; }
    public void setHotelImage(String hotelImage) { this.hotelImage = hotelImage; }
    public void setHotelStartpageViewType(String type) { this.hotelStartpageViewType = type; }
    public void setHotelStartpageImageSize(String size) { this.hotelStartpageImageSize = size; }
    public Long getHotelLoadDate() { return hotelLoadDate; }
    public void setHotelLoadDate(long hotelLoadDate) { this.hotelLoadDate = hotelLoadDate; }
    public boolean isLoaded() { return loaded; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    public int getGuiViewType() { return guiViewType; }
    public void setGuiViewType(int guiViewType) { this.guiViewType = guiViewType; }
}
