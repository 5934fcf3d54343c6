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

    /** The user's ratings of this object (a partner), or null while it has none. */
    public com.cyrotia.audioguide.data.couch.data.ObjectEstimation getObjectEstimation(String id) {
        String json = com.cyrotia.audioguide.AGApplication.appContext.getSharedPreferences("userDbObjectEstimations", Context.MODE_PRIVATE).getString(id, null);
        return json == null ? null : new com.google.gson.Gson().fromJson(json, com.cyrotia.audioguide.data.couch.data.ObjectEstimation.class);
    }
}
