package com.cyrotia.audioguide.json;

import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the app holds of the selected partner (hotel) and destination (city): here their nodes and points. */
public class AppDataContainer {

    public DestinationDAO destinationDAO;
    public Map<String, Node> hotelNodes = new HashMap<>();
    public Map<String, Node> destinationNodes = new HashMap<>();
    public List<Poi> hotelPois = new ArrayList<>();
    public List<Poi> destinationPois = new ArrayList<>();
}
