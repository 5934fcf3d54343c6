/*
 * Holds one process-wide list of offers, built from the child nodes of a single offers node and
 * looked up by id or by POI. register, and update which only forwards to it, builds a fresh list
 * from the node's child ids through AppData and then swaps it in whole, so a reader never sees a
 * half-filled list. clear empties the list in place. Every lookup scans the shared list in order.
 */
package repository;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.mtg.model.hotel.Node;

import java.util.ArrayList;
import java.util.List;

import promotions.ContentItem;

/**
 * The partner's offers in memory: one ContentItem per child node of its offers node, filled when
 * that node is registered and emptied when the partner changes.
 */
public final class ItemRepository {

    /**
     * Static and shared by every caller. register replaces this reference instead of editing the
     * list, so a caller still holding the old list keeps the old offers.
     */
    public static ArrayList<ContentItem> items = new ArrayList<>();
    private static final ItemRepository INSTANCE = new ItemRepository();

    private ItemRepository() {
    }

    public static ItemRepository getInstance() {
        return INSTANCE;
    }

    public static void clear() {
        items.clear();
    }

    /**
     * Linear scan in which the first match wins when ids repeat. A null id returns null without
     * scanning.
     */
    public ContentItem getItem(String id) {
        if (id == null) return null;
        for (ContentItem item : items) {
            if (id.equals(item.id)) return item;
        }
        return null;
    }

    public String getTitle(String id) {
        ContentItem item = getItem(id);
        return item == null ? null : item.title;
    }

    /** Takes the offers of the offers node (its children) in place of those held; returns the node. */
    public Node register(Node offersNode) {
        // A null node, or one without child ids, leaves the held offers as they are; it does not
        // empty them.
        if (offersNode == null || offersNode.getChildNodeIds() == null) return offersNode;
        ArrayList<ContentItem> offers = new ArrayList<>();
        for (String childId : offersNode.getChildNodeIds()) {
            Node child = AppData.getInstance().getNodeById(childId);
            // A child id that AppData cannot resolve is skipped, so the list can be shorter than
            // the node's list of child ids.
            if (child != null) offers.add(new ContentItem(child));
        }
        items = offers;
        return offersNode;
    }

    public void update(Node offersNode) {
        register(offersNode);
    }

    /** The offers of a POI: those it is the POI of, or one of the linked POIs. */
    public List<ContentItem> getItemsForPoi(String poiId) {
        List<ContentItem> offers = new ArrayList<>();
        for (ContentItem item : items) {
            // A null poiId yields an empty list. Because of the "or", an item that matches both
            // its own POI id and a linked id is added only once.
            if (poiId != null && (poiId.equals(item.poiId) || item.linkedIds.contains(poiId))) offers.add(item);
        }
        return offers;
    }

    /** The POIs that go with the route selected on the map, as the map screen sets them. */
    private List<poi.PoiItem> routeItems = new ArrayList<>();

    public void setItems(List<poi.PoiItem> items) {
        routeItems = items;
    }
}
