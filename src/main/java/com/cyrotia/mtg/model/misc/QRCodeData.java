/*
 * Holds the answer to a partner QR scan or history request: the user's download history and the
 * first partner's id, name, image, city, language, start page view type and two colours. All
 * fields are read through getters only and are null unless filled.
 */
package com.cyrotia.mtg.model.misc;

import java.util.List;

/** The answer to a partner QR code or a download history request. */
public class QRCodeData {

    /**
     * Returned as stored, so a caller sorting the list, for example by loadDate, reorders this
     * object's list.
     */
    private List<DownloadPartnerInfo> downloadPartnerHistory;
    private String firstHotelId;
    private String firstHotelName;
    private String firstHotelImage;
    private String firstHotelDestinationId;
    private String firstHotelLanguage;
    private String firstHotelStartpageViewType;
    private String firstHotelGalleryFontColor;
    private String firstHotelGradientBGColor;

    public List<DownloadPartnerInfo> getDownloadPartnerHistory() {
        return downloadPartnerHistory;
    }

    public String getFirstHotelDestinationId() {
        return firstHotelDestinationId;
    }

    public String getFirstHotelGalleryFontColor() {
        return firstHotelGalleryFontColor;
    }

    public String getFirstHotelGradientBGColor() {
        return firstHotelGradientBGColor;
    }

    public String getFirstHotelId() {
        return firstHotelId;
    }

    public String getFirstHotelImage() {
        return firstHotelImage;
    }

    public String getFirstHotelLanguage() {
        return firstHotelLanguage;
    }

    public String getFirstHotelName() {
        return firstHotelName;
    }

    public String getFirstHotelStartpageViewType() {
        return firstHotelStartpageViewType;
    }
}
