/*
 * A mutable holder with public fields that JsonRequestHelper.fillAppDataContainer replaces whole.
 * Each fill assigns new maps and lists rather than changing the old ones, so a reference taken
 * before a fill keeps the older content. destinationDAO shares its node map with destinationNodes,
 * and hotelDAO's jsonDoc points back at this container.
 */
package com.cyrotia.audioguide.json;

import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.audioguide.data.sqllite.HotelDAO;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import com.cyrotia.mtg.model.json.NodeIndexDoc;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the app holds of the selected partner (hotel) and destination (city), as
 * JsonRequestHelper.fillAppDataContainer reads it from the backend: their DAOs and documents,
 * their nodes and points, and for each media file the path prefix it is served under
 * (city/hotel files, and those of the content language).
 */
public class AppDataContainer {

    public HotelDAO hotelDAO;
    public DestinationDAO destinationDAO;
    public HotelInfoDoc hotelInfoDoc;
    public DestinationInfoDoc destinationInfoDoc;
    public NodeIndexDoc nodeIndexDoc;
    /** The destination's tag tree of its points. */
    public PoiTagIndex poiTagIndex;
    public MapArea mapArea;
    /**
     * True only when a partner is selected and its entry in the prefs map partnersInAlterMode is
     * "state_2"; it is recomputed on each successful fill.
     */
    public boolean isAlterModeForPartner;

    public Map<String, String> cityMediaUrls = new HashMap<>();
    public Map<String, String> hotelMediaUrls = new HashMap<>();
    public Map<String, String> cityLangMediaUrls = new HashMap<>();
    public Map<String, String> hotelLangMediaUrls = new HashMap<>();

    public Map<String, Node> hotelNodes = new HashMap<>();
    public Map<String, Node> destinationNodes = new HashMap<>();
    /** Each node's JSON as the backend sent it, for lookups by a part of it. */
    public Map<String, String> nodeJson = new HashMap<>();
    public List<Poi> hotelPois = new ArrayList<>();
    public List<Poi> destinationPois = new ArrayList<>();
}
