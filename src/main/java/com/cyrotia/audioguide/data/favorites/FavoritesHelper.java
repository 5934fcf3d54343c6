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
        return new HashSet<>(AppPreferences.instance.preferences.getStringSet(FAVORITES, new HashSet<>()));
    }

    public static boolean isFavorite(String poiId) {
        return getFavoritePoiIds().contains(poiId);
    }

    public static void addFavorite(String poiId) {
        Set<String> ids = getFavoritePoiIds();
        ids.add(poiId);
        AppPreferences.instance.preferences.edit().putStringSet(FAVORITES, ids).apply();
    }

    public static void removeFavorite(String poiId) {
        Set<String> ids = getFavoritePoiIds();
        ids.remove(poiId);
        AppPreferences.instance.preferences.edit().putStringSet(FAVORITES, ids).apply();
    }

    public static boolean isUserFavorite(String poiId) {
        return AppPreferences.instance.getStringMap("userFavoritePois").containsKey(poiId);
    }

    /** A point of the user's own at this place, with a new id. */
    public static PoiItem createAGPoi(double lon, double lat, String name) {
        Poi poi = new Poi();
        poi.setId("user_" + UUID.randomUUID());
        poi.setTitle(name);
        poi.setLocation(new LatLng(lat, lon));
        return new PoiItem(poi);
    }

    /** Keeps the user's point among the user favourites (as JSON under its id). */
    public static void saveFavoritePoi(PoiItem item) {
        Map<String, String> points = AppPreferences.instance.getStringMap(USER_FAVORITES);
        points.put(item.getId(), new Gson().toJson(item.poi));
        AppPreferences.instance.setMap(points, USER_FAVORITES);
    }

    /** The user's point with this id, or null. */
    public static PoiItem getUserFavorite(String poiId) {
        String json = AppPreferences.instance.getStringMap(USER_FAVORITES).get(poiId);
        return json == null ? null : new PoiItem(new Gson().fromJson(json, Poi.class));
    }

    private static final String USER_FAVORITES = "userFavoritePois";
}
