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

    /**
     * The image of that name from the app's folder, or null (loaders branch; the appdata branch has
     * the full form that also fetches it).
     */
    public android.graphics.drawable.Drawable getBackgroundImageByName(String name, android.view.View backgroundView,
            android.widget.ImageView imageView, boolean keepInCache, boolean loadIfMissing, boolean showWhenLoaded) {
        java.io.File file = new java.io.File(utils.NetworkUtils.getStoragePath(), name);
        return file.exists() ? android.graphics.drawable.Drawable.createFromPath(file.getPath()) : null;
    }
}
