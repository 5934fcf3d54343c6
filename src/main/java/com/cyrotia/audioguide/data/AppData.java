package com.cyrotia.audioguide.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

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

    private final Map<String, AtomicInteger> loadedPdfProgress = new ConcurrentHashMap<>();

    public AtomicInteger getLoadedPdfProgress(String fileName) {
        return loadedPdfProgress.get(fileName);
    }

    public void setLoadedPdfProgress(String fileName, AtomicInteger progress) {
        loadedPdfProgress.put(fileName, progress);
    }

    public Map<String, AtomicInteger> getLoadedPdfProgressMap() {
        return loadedPdfProgress;
    }

    /** Links on the web open in the app's browser; store, map, phone and mail links do not. */
    public static boolean useEmbededBrowser(String url) {
        if (url == null) return false;
        String lower = url.trim().toLowerCase();
        return (lower.startsWith("http://") || lower.startsWith("https://"))
                && !lower.contains("play.google.com") && !lower.contains("maps.google.")
                && !lower.endsWith(".pdf") && !lower.endsWith(".mp4");
    }
}
