/*
 * Holds one destination as Gson reads it from the content document's "destinationDAO" object.
 * JsonRequestHelper.fillDestination then hands it the parsed node map, the same map instance it
 * stores as the container's destinationNodes. The getters return the parsed values unchanged,
 * except routes, which falls back to an empty list.
 */
package com.cyrotia.audioguide.data.sqllite;

import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The selected destination (city) as its content document describes it: name, logos, offline
 * maps, guide routes, root node and the size of its offline media. Its nodes are set by the loader.
 */
public class DestinationDAO {

    private String id;
    private String name;
    private String rootNodeId;
    private String[] logo;
    private List<MapArea> maps;
    private List<Route> routes;
    private long mediaSize;
    /**
     * Transient, so Gson neither fills nor writes it; until setNodes is called it is empty and
     * getNodes finds nothing.
     */
    private transient Map<String, Node> nodes = new HashMap<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRootNodeId() {
        return rootNodeId;
    }

    public String[] getLogo() {
        return logo;
    }

    public List<MapArea> getMaps() {
        return maps;
    }

    public List<Route> getRoutes() {
        // The empty list is new on each call and is not stored, so adding to it changes nothing
        // here.
        return routes == null ? new ArrayList<>() : routes;
    }

    public long getMediaSize() {
        return mediaSize;
    }

    /** The nodes of the given ids that this destination holds, by id, in the given order. */
    public Map<String, Node> getNodes(List<String> nodeIds) {
        // LinkedHashMap keeps the order of nodeIds: for ids [b, a, b] where both are held, the
        // result is {b, a}, and a repeated id keeps its first place.
        Map<String, Node> found = new LinkedHashMap<>();
        if (nodeIds == null) return found;
        for (String nodeId : nodeIds) {
            Node node = nodes.get(nodeId);
            if (node != null) found.put(nodeId, node);
        }
        return found;
    }

    public void setNodes(Map<String, Node> nodes) {
        this.nodes = nodes;
    }
}
