/*
 * Holds one partner as Gson reads it from the "hotelDAO" object of its content document; flags the
 * document leaves out stay false and the media size stays 0. fillHotel then points jsonDoc back at
 * the container being filled. getJsonDoc therefore returns the live container, whose fields later
 * fills replace.
 */
package com.cyrotia.audioguide.data.sqllite;

import com.cyrotia.audioguide.json.AppDataContainer;

/**
 * The selected partner (hotel) as its content document describes it: its name, root node, the
 * custom nodes of its start pages, its switches and the size of its offline media.
 */
public class HotelDAO {

    private String id;
    private String name;
    private String rootNodeId;
    private String rootPageCustomNodeId;
    private String startPageCustomNodeId;
    private boolean pushEnabled;
    private boolean noCityGuide;
    private boolean noMmgBanner;
    private long mediaSize;
    private String[] logo;
    /**
     * Transient, so Gson skips it; it stays null for a HotelDAO that did not pass through
     * fillHotel.
     */
    private transient AppDataContainer jsonDoc;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRootNodeId() {
        return rootNodeId;
    }

    public String getRootPageCustomNodeId() {
        return rootPageCustomNodeId;
    }

    public String getStartPageCustomNodeId() {
        return startPageCustomNodeId;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public boolean isNoCityGuide() {
        return noCityGuide;
    }

    public boolean isNoMmgBanner() {
        return noMmgBanner;
    }

    public long getMediaSize() {
        return mediaSize;
    }

    public String[] getLogo() {
        return logo;
    }

    /** The documents this partner was read with (its hotelInfoDoc among them). */
    public AppDataContainer getJsonDoc() {
        return jsonDoc;
    }

    public void setJsonDoc(AppDataContainer jsonDoc) {
        this.jsonDoc = jsonDoc;
    }
}
