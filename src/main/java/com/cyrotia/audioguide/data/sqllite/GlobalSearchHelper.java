/*
 * Resolves ids against the single container that AppData holds. Each id is turned into a string
 * and tried first as a partner node, then as a destination node, then as a partner point and last
 * as a destination point. getFromCurrentDbByIds only forwards to getFromDbsByIds, while the point
 * searches wrap each hit in a PoiItem after a lowercase title match.
 */
package com.cyrotia.audioguide.data.sqllite;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import poi.PoiItem;

/**
 * Finds nodes and points of the loaded content, AppData's container (the selected partner's and
 * destination's), by their ids and by a word of their titles. The app holds one container, so
 * "the current db" and "the dbs" are the same content.
 */
public final class GlobalSearchHelper {

    private GlobalSearchHelper() {
    }

    /** The nodes and points with these ids, in the order of the ids; ids not loaded are skipped (a point without tags has none). */
    @SuppressWarnings("unchecked")
    public static <T extends ILabelledImage> ArrayList<T> getFromDbsByIds(List<?> ids) {
        AppDataContainer container = AppData.getInstance().getContainer();
        ArrayList<T> result = new ArrayList<>();
        if (ids == null) return result;
        for (Object id : ids) {
            // String.valueOf lets Long or Integer ids match the string keys, so 42L becomes "42".
            String key = String.valueOf(id);
            Node node = container.hotelNodes.get(key);
            if (node == null) node = container.destinationNodes.get(key);
            ILabelledImage found = node != null ? node : findPoi(container, key);
            // The cast is unchecked and the list can mix nodes and points, so T must be a type all
            // found items share; a caller reading an element as a narrower T fails with
            // ClassCastException.
            if (found != null) result.add((T) found);
        }
        return result;
    }

    public static <T extends ILabelledImage> ArrayList<T> getFromCurrentDbByIds(List<?> ids) {
        return getFromDbsByIds(ids);
    }

    /** The points with these ids, as the screens show them. */
    public static ArrayList<PoiItem> getAGPoisFromCurrentDbByIds(List<?> ids) {
        return getAGPoisFromCurrentDbByIds(ids, "");
    }

    /** The points with these ids whose title holds the word, in any case. */
    public static ArrayList<PoiItem> getAGPoisFromCurrentDbByIds(List<?> ids, String searchWord) {
        AppDataContainer container = AppData.getInstance().getContainer();
        // Both sides are lowercased with Locale.ROOT so the match does not depend on the device
        // language. The empty word of the one-argument form is contained in every title, so that
        // form keeps every point that has a title.
        String word = searchWord.toLowerCase(Locale.ROOT);
        ArrayList<PoiItem> result = new ArrayList<>();
        for (Object id : ids) {
            Poi poi = findPoi(container, String.valueOf(id));
            if (poi != null && poi.getTitle() != null && poi.getTitle().toLowerCase(Locale.ROOT).contains(word)) {
                result.add(new PoiItem(poi));
            }
        }
        return result;
    }

    private static Poi findPoi(AppDataContainer container, String id) {
        // A linear scan with partner points before destination points, so an id present in both
        // returns the partner's point; each id costs a pass over all points.
        for (List<Poi> pois : List.of(container.hotelPois, container.destinationPois)) {
            for (Poi poi : pois) {
                if (id.equals(poi.getId())) return poi;
            }
        }
        return null;
    }
}
