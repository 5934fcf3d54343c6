package com.cyrotia.audioguide.data.couch;

import android.content.Context;

/** The user's own database, one per app: getInstance(null) returns it once it was opened with a context, else null. */
public final class UserDb {

    private static UserDb instance;

    private UserDb() {
    }

    public static synchronized UserDb getInstance(Context context) {
        if (instance == null && context != null) instance = new UserDb();
        return instance;
    }

    /** Stores the user's text under its id, replacing the one stored before. */
    public void insertOrUpdateTextResource(String id, String type, String text0, String text1, String kind) {
        com.cyrotia.audioguide.data.couch.data.TextResource resource = new com.cyrotia.audioguide.data.couch.data.TextResource(id, type, text0, text1, kind);
        textResources().edit().putString(id, new com.google.gson.Gson().toJson(resource)).apply();
    }

    /** The user's text stored under this id, or null. */
    public com.cyrotia.audioguide.data.couch.data.TextResource getTextResourceById(String id) {
        String json = textResources().getString(id, null);
        return json == null ? null : new com.google.gson.Gson().fromJson(json, com.cyrotia.audioguide.data.couch.data.TextResource.class);
    }

    private static android.content.SharedPreferences textResources() {
        return com.cyrotia.audioguide.AGApplication.appContext.getSharedPreferences("userDbTextResources", Context.MODE_PRIVATE);
    }

    /** The user's logged actions, moved here from UserCacheDb and kept in a preferences file of their own. */
    public final java.util.List<com.cyrotia.mtg.model.mobile.ActionLog> actionLogs = new java.util.ArrayList<>(java.util.Arrays.asList(
            new com.google.gson.Gson().fromJson(actionLogStore().getString("actionLogs", "[]"), com.cyrotia.mtg.model.mobile.ActionLog[].class)));

    public synchronized void saveActionLogs(java.util.List<com.cyrotia.mtg.model.mobile.ActionLog> logs) {
        actionLogs.addAll(logs);
        actionLogStore().edit().putString("actionLogs", new com.google.gson.Gson().toJson(actionLogs)).commit();
    }

    private static android.content.SharedPreferences actionLogStore() {
        return com.cyrotia.audioguide.AGApplication.appContext.getSharedPreferences("userDbActionLogs", Context.MODE_PRIVATE);
    }

    /** The user's ratings of this object (a partner), or null while it has none. */
    public com.cyrotia.audioguide.data.couch.data.ObjectEstimation getObjectEstimation(String id) {
        String json = com.cyrotia.audioguide.AGApplication.appContext.getSharedPreferences("userDbObjectEstimations", Context.MODE_PRIVATE).getString(id, null);
        return json == null ? null : new com.google.gson.Gson().fromJson(json, com.cyrotia.audioguide.data.couch.data.ObjectEstimation.class);
    }
}
