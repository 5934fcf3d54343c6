/*
 * Reads and writes three strings under fixed keys in the shared AppPreferences, and each getter
 * falls back to an empty string.
 */
package com.cyrotia.audioguide.data.hotels;

import app.prefs.AppPreferences;

/** The signed-in user's token, id and login, kept in the app's preferences. */
public final class HotelInfoPreferences {

    private HotelInfoPreferences() {
    }

    public static String getToken() {
        // An empty string, not null, means no token has been stored.
        return AppPreferences.instance.preferences.getString("token", "");
    }

    public static void storeToken(String token) {
        // apply saves in the background; a read made right after it already sees the new value.
        AppPreferences.instance.preferences.edit().putString("token", token).apply();
    }

    public static String getUserId() {
        return AppPreferences.instance.preferences.getString("user_id", "");
    }

    public static void storeUserId(String userId) {
        AppPreferences.instance.preferences.edit().putString("user_id", userId).apply();
    }

    public static String getLogin() {
        return AppPreferences.instance.preferences.getString("login", "");
    }

    public static void storeLogin(String login) {
        AppPreferences.instance.preferences.edit().putString("login", login).apply();
    }
}
