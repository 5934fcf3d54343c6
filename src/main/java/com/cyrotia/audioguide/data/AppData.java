package com.cyrotia.audioguide.data;

/** The app's shared state in memory. */
public final class AppData {

    private static final AppData INSTANCE = new AppData();

    private AppData() {
    }

    public static AppData getInstance() {
        return INSTANCE;
    }

    /** Held while the cities cache is written. */
    public static final Object CITIES_MONITOR = new Object();
}
