/*
 * Carries what the server returns about a destination or partner in flat fields grouped by prefix:
 * destination*, firstHotel* and the download history. The destination fields have only getters, so
 * this class never writes them and they stay null unless filled from outside it. The firstHotel*
 * fields and the history also have setters, so they can be written after construction. No field is
 * checked against or derived from another.
 */
package com.cyrotia.audioguide.data.hotels;

import com.cyrotia.mtg.model.misc.DownloadPartnerInfo;

import java.util.List;

/**
 * The server's answer about a destination or partner: the confirmed destination, the user's first
 * partner, the partners downloaded before, and a pending deep-link query.
 */
public class QRResponseDataHolder {

    /**
     * Public as well as readable through getHotelId, so it can be written directly. It is separate
     * from firstHotelId, and nothing here keeps the two in step.
     */
    public String hotelId;
    private String language;
    private String destinationId;
    private String destinationName;
    private String destinationLanguage;
    private String destinationPassword;
    private String destinationImage;
    private String userStayId;
    private String query;
    /**
     * The firstHotel* fields describe one partner together: its id, name, image, destination,
     * language, start-page layout and colours. Each setter writes one field alone, so a caller
     * switching to another partner has to set every field it uses, or old and new values stay
     * mixed.
     */
    private String firstHotelId;
    private String firstHotelName;
    private String firstHotelImage;
    private String firstHotelDestinationId;
    private String firstHotelLanguage;
    private String firstHotelStartpageViewType;
    private String firstHotelStartpageImageSize;
    private String firstHotelGalleryFontColor;
    private String firstHotelGradientBGColor;
    /**
     * Each DownloadPartnerInfo is one earlier download. The list is stored and handed out as the
     * same reference, so changes made through getDownloadPartnerHistory show up here.
     */
    private List<DownloadPartnerInfo> downloadPartnerHistory;

    public String getHotelId() { return hotelId; }
    public void setLanguage(String language) { this.language = language; }
    public String getDestinationId() { return destinationId; }
    public String getDestinationName() { return destinationName; }
    public String getDestinationLanguage() { return destinationLanguage; }
    public String getDestinationPassword() { return destinationPassword; }
    public String getDestinationImage() { return destinationImage; }
    public String getUserStayId() { return userStayId; }
    public String getQuery() { return query; }
    public String getFirstHotelId() { return firstHotelId; }
    public String getFirstHotelName() { return firstHotelName; }
    public String getFirstHotelImage() { return firstHotelImage; }
    public String getFirstHotelDestinationId() { return firstHotelDestinationId; }
    public String getFirstHotelLanguage() { return firstHotelLanguage; }
    public String getFirstHotelStartpageViewType() { return firstHotelStartpageViewType; }
    public String getFirstHotelStartpageImageSize() { return firstHotelStartpageImageSize; }
    public String getFirstHotelGalleryFontColor() { return firstHotelGalleryFontColor; }
    public String getFirstHotelGradientBGColor() { return firstHotelGradientBGColor; }
    public List<DownloadPartnerInfo> getDownloadPartnerHistory() { return downloadPartnerHistory; }
    public void setDownloadPartnerHistory(List<DownloadPartnerInfo> history) { this.downloadPartnerHistory = history; }
    public void setFirstHotelId(String firstHotelId) { this.firstHotelId = firstHotelId; }
    public void setFirstHotelName(String firstHotelName) { this.firstHotelName = firstHotelName; }
    public void setFirstHotelImage(String firstHotelImage) { this.firstHotelImage = firstHotelImage; }
    public void setFirstHotelDestinationId(String firstHotelDestinationId) { this.firstHotelDestinationId = firstHotelDestinationId; }
    public void setFirstHotelLanguage(String firstHotelLanguage) { this.firstHotelLanguage = firstHotelLanguage; }
    public void setFirstHotelStartpageViewType(String firstHotelStartpageViewType) { this.firstHotelStartpageViewType = firstHotelStartpageViewType; }
    public void setFirstHotelGalleryFontColor(String firstHotelGalleryFontColor) { this.firstHotelGalleryFontColor = firstHotelGalleryFontColor; }
    public void setFirstHotelGradientBGColor(String firstHotelGradientBGColor) { this.firstHotelGradientBGColor = firstHotelGradientBGColor; }
}
