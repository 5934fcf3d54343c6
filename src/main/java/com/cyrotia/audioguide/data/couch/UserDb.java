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

    /** The user's logged actions, moved here from UserCacheDb. */
    public final java.util.List<com.cyrotia.mtg.model.mobile.ActionLog> actionLogs = new java.util.ArrayList<>();

    public synchronized void saveActionLogs(java.util.List<com.cyrotia.mtg.model.mobile.ActionLog> logs) {
        actionLogs.addAll(logs);
    }
}
