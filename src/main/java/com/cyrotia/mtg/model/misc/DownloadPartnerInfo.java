/*
 * Records one partner download in public fields with no accessors: the partner's id, name,
 * language, password, image, city and start page settings.
 */
package com.cyrotia.mtg.model.misc;

/** One entry of the user's partner download history: the partner, its city and when it was loaded. */
public class DownloadPartnerInfo {

    public String hotelId;
    public String hotelName;
    public String hotelLanguage;
    public String hotelPassword;
    public String hotelImage;
    public String hotelDestinationId;
    public String hotelStartpageViewType;
    public String hotelStartpageImageSize;
    /** Epoch milliseconds. */
    public long loadDate;
}
