package com.cyrotia.audioguide.data.favorites;

import java.util.HashSet;
import java.util.Set;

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
}
