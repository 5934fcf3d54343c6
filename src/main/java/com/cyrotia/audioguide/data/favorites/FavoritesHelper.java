/*
 * Stores the user's favourites in AppPreferences in two forms: guide POIs as a set of ids, and the
 * user's own points and routes as maps from id to Gson JSON. Every change reads the whole stored
 * collection, edits a copy and writes it back, so nothing is cached between calls. Readers turn
 * ids into POIs through AppData, or turn the JSON back into PoiItem and UserRoute objects.
 */
package com.cyrotia.audioguide.data.favorites;

import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import poi.PoiItem;

import app.prefs.AppPreferences;

/**
 * The user's favourite POIs, kept by id in the app's preferences, and the points the user made
 * himself (user favourites, by id in "userFavoritePois").
 */
public final class FavoritesHelper {

    private static final String FAVORITES = "favoritePoiIds";

    private FavoritesHelper() {
    }

    public static Set<String> getFavoritePoiIds() {
        // Returns a copy because the set that SharedPreferences returns must not be changed;
        // callers may edit the result freely.
        return new HashSet<>(AppPreferences.instance.preferences.getStringSet(FAVORITES, new HashSet<>()));
    }

    public static boolean isFavorite(String poiId) {
        return getFavoritePoiIds().contains(poiId);
    }

    public static void addFavorite(String poiId) {
        Set<String> ids = getFavoritePoiIds();
        ids.add(poiId);
        // The change only takes because a different set object is written; apply stores it in the
        // background.
        AppPreferences.instance.preferences.edit().putStringSet(FAVORITES, ids).apply();
    }

    public static void removeFavorite(String poiId) {
        Set<String> ids = getFavoritePoiIds();
        ids.remove(poiId);
        AppPreferences.instance.preferences.edit().putStringSet(FAVORITES, ids).apply();
    }

    public static boolean isUserFavorite(String poiId) {
        // Checks only the user's own points, so a guide POI that is marked as a favourite gives
        // false here.
        return AppPreferences.instance.getStringMap("userFavoritePois").containsKey(poiId);
    }

    /** A point of the user's own at this place, with a new id. */
    public static PoiItem createAGPoi(double lon, double lat, String name) {
        Poi poi = new Poi();
        // The "user_" prefix plus a random UUID gives each of the user's points a fresh id.
        poi.setId("user_" + UUID.randomUUID());
        poi.setTitle(name);
        // LatLng takes the latitude first, which swaps the parameter order: createAGPoi(30.3,
        // 59.9, name) stores lat 59.9 and lng 30.3.
        poi.setLocation(new LatLng(lat, lon));
        return new PoiItem(poi);
    }

    /** Keeps the user's point among the user favourites (as JSON under its id). */
    public static void saveFavoritePoi(PoiItem item) {
        Map<String, String> points = AppPreferences.instance.getStringMap(USER_FAVORITES);
        // Stored under the item's id, so saving again with the same id replaces the earlier JSON.
        points.put(item.getId(), new Gson().toJson(item.poi));
        AppPreferences.instance.setMap(points, USER_FAVORITES);
    }

    /** The user's point with this id, or null. */
    public static PoiItem getUserFavorite(String poiId) {
        String json = AppPreferences.instance.getStringMap(USER_FAVORITES).get(poiId);
        return json == null ? null : new PoiItem(new Gson().fromJson(json, Poi.class));
    }

    private static final String USER_FAVORITES = "userFavoritePois";

    private static final String USER_ROUTES = "userFavoriteRoutes";

    /** The favourite POIs of the current destination, by id. */
    public static Map<String, PoiItem> getFavoritePois() {
        Map<String, PoiItem> pois = new java.util.LinkedHashMap<>();
        // The LinkedHashMap keeps the order in which AppData returns the items, and only the items
        // AppData returns end up in the map.
        for (PoiItem item : com.cyrotia.audioguide.data.AppData.getInstance().getPOIs(new java.util.ArrayList<>(getFavoritePoiIds()))) {
            pois.put(item.getId(), item);
        }
        return pois;
    }

    /** The user's own points, by id. */
    public static Map<String, PoiItem> getUserFavoritePois() {
        Map<String, PoiItem> pois = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> e : AppPreferences.instance.getStringMap(USER_FAVORITES).entrySet()) {
            // Every entry is parsed again on each call.
            pois.put(e.getKey(), new PoiItem(new Gson().fromJson(e.getValue(), Poi.class)));
        }
        return pois;
    }

    /** Drops a user's own point, or the favourite mark of a guide POI. */
    public static void removeFavoritePoi(PoiItem item) {
        Map<String, String> points = AppPreferences.instance.getStringMap(USER_FAVORITES);
        // A non-null result from remove means the item was one of the user's own points; otherwise
        // the id is treated as a guide POI and its favourite mark is dropped.
        if (points.remove(item.getId()) != null) {
            AppPreferences.instance.setMap(points, USER_FAVORITES);
        } else {
            removeFavorite(item.getId());
        }
    }

    /** Hands the point's name and place to another app. */
    public static void shareFavoritePoi(PoiItem item, android.app.Activity activity) {
        LatLng at = item.location;
        // When there is no location only the title is sent; otherwise a map link carrying mlat and
        // mlon is appended.
        String text = item.getTitle() + (at == null ? "" : " https://www.openstreetmap.org/?mlat=" + at.getLat() + "&mlon=" + at.getLng());
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the receiving app and is titled with the point's name.
        activity.startActivity(android.content.Intent.createChooser(send, item.getTitle()));
    }

    /** The user's routes. */
    public static java.util.List<com.cyrotia.mtg.model.mobile.favorites.UserRoute> getFavoriteRoutes() {
        java.util.List<com.cyrotia.mtg.model.mobile.favorites.UserRoute> routes = new java.util.ArrayList<>();
        for (String json : AppPreferences.instance.getStringMap(USER_ROUTES).values()) {
            // The list follows the order of the stored map's values.
            routes.add(new Gson().fromJson(json, com.cyrotia.mtg.model.mobile.favorites.UserRoute.class));
        }
        return routes;
    }

    /** The user's route with this id, or null. */
    public static com.cyrotia.mtg.model.mobile.favorites.UserRoute getFavoriteRoute(String id) {
        String json = AppPreferences.instance.getStringMap(USER_ROUTES).get(id);
        return json == null ? null : new Gson().fromJson(json, com.cyrotia.mtg.model.mobile.favorites.UserRoute.class);
    }

    /** Saves the route under its id, replacing an earlier copy. */
    public static void addFavoriteRoute(com.cyrotia.mtg.model.mobile.favorites.UserRoute route) {
        // A null route is ignored here, as it is when removing.
        if (route == null) return;
        Map<String, String> routes = AppPreferences.instance.getStringMap(USER_ROUTES);
        routes.put(route.getId(), new Gson().toJson(route));
        AppPreferences.instance.setMap(routes, USER_ROUTES);
    }

    public static void removeFavoriteRoute(com.cyrotia.mtg.model.mobile.favorites.UserRoute route) {
        if (route == null) return;
        Map<String, String> routes = AppPreferences.instance.getStringMap(USER_ROUTES);
        routes.remove(route.getId());
        AppPreferences.instance.setMap(routes, USER_ROUTES);
    }
}
