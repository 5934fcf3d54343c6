/*
 * Holds a city guide point: its id, title, image and location, how it is viewed, its tags, photos,
 * attachments, media, texts and contact. For a business it also holds the partner it belongs to.
 * As an ILabelledImage it is listed by id, image and title. Setters exist only for the location,
 * id, title and view type.
 */
package com.cyrotia.mtg.model.mobile;

import com.cyrotia.mtg.model.misc.NamedList;
import com.cyrotia.mtg.model.misc.PoiViewType;

import java.util.List;

/** A point of interest of a city guide. */
public class Poi implements ILabelledImage {

    private String id;
    private String title;
    private String img;
    /**
     * getLat and getLng read through this field, so they throw NullPointerException while it is
     * null. Check getLocation first.
     */
    private LatLng location;
    private PoiViewType viewType;
    private List<String> tags;
    /**
     * Each photo is a String array rather than one name. This list and the other lists return null
     * when never filled.
     */
    private List<String[]> photos;
    private List<NamedList> attachments;

    public List<NamedList> getAttachments() {
        return attachments;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getImg() {
        return img;
    }

    public double getLat() {
        return location.getLat();
    }

    public double getLng() {
        return location.getLng();
    }

    public LatLng getLocation() {
        return location;
    }

    /** The title, which lists show as the name. */
    @Override
    public String getName() {
        return title;
    }

    public List<String[]> getPhotos() {
        return photos;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public PoiViewType getViewType() {
        return viewType;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The point's audio tracks (the partner's POI "poi": its background music). */
    private List<com.cyrotia.model.AudioFile> audioFiles;

    /**
     * AudioFile, VideoFile and Contact are written with full package names because this file does
     * not import them.
     */
    public List<com.cyrotia.model.AudioFile> getAudioFiles() {
        return audioFiles;
    }

    /** The point's texts (HTML) and its contact, as its content document gives them. */
    private String description;
    private String longDescription;
    private String information;
    private com.cyrotia.mtg.model.mobile.contact.Contact contact;

    public String getDescription() {
        return description;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getInformation() {
        return information;
    }

    public com.cyrotia.mtg.model.mobile.contact.Contact getContact() {
        return contact;
    }

    /** The kind of point (5: a special offer's business). */
    private int type;
    private List<com.cyrotia.model.VideoFile> videos;
    /** The partner whose business this point is, where it has one. */
    private Hotel hotel;

    public int getType() {
        return type;
    }

    public List<com.cyrotia.model.VideoFile> getVideos() {
        return videos;
    }

    /**
     * Returns null for a point that was never given a partner.
     */
    public Hotel getHotel() {
        return hotel;
    }

    /** A partner as a business point names it: what the app stores to switch to it. */
    public static class Hotel {
        /**
         * All five fields are read only here and stay null unless filled.
         */
        private String hotelId;
        private String hotelLanguage;
        private String hotelPassword;
        private String hotelName;
        private String hotelImage;

        public String getHotelId() {
            return hotelId;
        }

        public String getHotelLanguage() {
            return hotelLanguage;
        }

        public String getHotelPassword() {
            return hotelPassword;
        }

        public String getHotelName() {
            return hotelName;
        }

        public String getHotelImage() {
            return hotelImage;
        }
    }

    public void setViewType(PoiViewType viewType) {
        this.viewType = viewType;
    }
}
