/*
 * Keeps a small JSON store of visitors and visits in one file, reading it in full and writing it
 * back on every change. The public methods are synchronized on the class, so one read-modify-write
 * cannot interleave with another. A scanned code adds a visit that lists the visitors checked at
 * that moment. Visitor edits replace or remove entries by id.
 */
package com.cyrotia.audioguide.data.footprint;

import android.util.Base64;

import com.cyrotia.model.VisitInfo;
import com.cyrotia.model.Visitor;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import logging.Logger;
import utils.NetworkUtils;

/**
 * The user's footprint: the people they visit places with, and the visits recorded by scanning a
 * place's footprint code. Kept in footprint.json in the app's folder.
 */
public final class FootprintHelper {

    private static final class Store {
        List<Visitor> visitors = new ArrayList<>();
        List<VisitInfo> visits = new ArrayList<>();
        /**
         * Transient, so it is never written. It is set when the file could not be parsed, so that
         * save keeps the old file instead of overwriting it with an empty store.
         */
        transient boolean unreadable;
    }

    private FootprintHelper() {
    }

    /**
     * Records a visit from a scanned code footprint_<name>, the place's name in URL-safe Base64 with
     * "_" written as "underscore", together with the visitors now checked.
     */
    public static synchronized void storeFootprintQR(String code) {
        // The code is split on "_", which is why underscores inside the encoded name are written
        // as "underscore"; parts[1] is that name.
        String[] parts = code.split("_");
        // Putting the "_" back restores the URL-safe Base64, and the decoded bytes are then read
        // as UTF-8.
        String name = new String(Base64.decode(parts[1].replace("underscore", "_"), Base64.URL_SAFE | Base64.NO_WRAP),
                StandardCharsets.UTF_8);
        Store store = load();
        List<Visitor> present = new ArrayList<>();
        // Only the visitors checked at this moment are saved with the visit, as a snapshot list.
        for (Visitor visitor : store.visitors) if (visitor.isChecked()) present.add(visitor);
        store.visits.add(new VisitInfo(name, new Date(), present));
        save(store);
    }

    public static synchronized List<Visitor> getVisitors() {
        // Each call parses the file again, so editing the returned list changes nothing on disk.
        return load().visitors;
    }

    public static synchronized void updateVisitor(Visitor visitor) {
        Store store = load();
        for (int i = 0; i < store.visitors.size(); i++) {
            // Every entry with the same id is replaced; an unknown id changes nothing but still
            // rewrites the file.
            if (store.visitors.get(i).getId().equals(visitor.getId())) store.visitors.set(i, visitor);
        }
        save(store);
    }

    public static synchronized void removeVisitor(String id) {
        Store store = load();
        store.visitors.removeIf(visitor -> visitor.getId().equals(id));
        save(store);
    }

    private static File file() {
        return new File(NetworkUtils.getStoragePath(), "footprint.json");
    }

    private static Store load() {
        try {
            // A missing file gives an empty store without an error.
            if (file().exists()) return new Gson().fromJson(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8), Store.class);
        } catch (Exception e) {
            Logger.error("FootprintHelper", "Exception!!!", e);
            Store store = new Store();
            store.unreadable = true;
            return store;
        }
        return new Store();
    }

    private static void save(Store store) {
        // Skipping the write keeps an unreadable file intact.
        if (store.unreadable) return;
        try {
            Files.write(file().toPath(), new Gson().toJson(store).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A write error is only logged, and the caller is not told.
            Logger.error("FootprintHelper", "Exception!!!", e);
        }
    }

    public static synchronized List<VisitInfo> getVisits() {
        return load().visits;
    }
}
