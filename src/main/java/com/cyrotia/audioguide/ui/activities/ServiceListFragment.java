/*
 * Builds a vertical list of text rows from a JSON cache file. When a city is chosen, a cache file
 * is set and the network is up, a background thread first fetches the city's content document,
 * reduces it to id and name pairs, rewrites the cache and posts the drawing back to the list's
 * thread. Otherwise the existing cache is drawn at once. Each row's tap looks up its node by id
 * and hands it to the activity's openNode, so activity must be set before a row is tapped; without
 * cacheFile nothing is fetched or drawn.
 */
package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.prefs.AppPreferences;
import logging.Logger;
import utils.NetworkUtils;

/**
 * The strip of the city's services under a screen: the sections of the city guide (the children
 * of the city's root node), each opening its node. Loaded from the city's content when the
 * device is online and kept in the services cache file, which is shown offline.
 */
public class ServiceListFragment extends Fragment {

    public AGActionBarActivity activity;
    public File cacheFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        String cityId = AppPreferences.instance.getDestinationIdOrNull();
        // All three conditions are needed to fetch; if any is missing, the rows come from whatever
        // the cache already holds.
        if (cacheFile != null && cityId != null && NetworkUtils.isNetworkAvailable()) {
            new Thread(() -> {
                try {
                    String services = loadServices(cityId, AppPreferences.instance.getDestinationLanguage());
                    // The cache is replaced whole before drawing, so show reads exactly what was
                    // just fetched.
                    Files.write(cacheFile.toPath(), services.getBytes(StandardCharsets.UTF_8));
                    // show creates and adds views, so it is posted to the list's thread instead of
                    // running on this worker.
                    list.post(() -> show(list));
                } catch (Exception e) {
                    Logger.error("ServiceListFragment", "Exception!!!", e);
                }
            }).start();
        } else {
            show(list);
        }
        return list;
    }

    /** The city's services as the cache keeps them: [{id, name}] of its root node's children. */
    private static String loadServices(String cityId, String language) throws Exception {
        Map<String, Object> doc = HttpRequestHelper.sendGetRequest(JsonRequestHelper.CONTENT_BASE + cityId + "/" + language + ".json").getBody();
        Map<Object, Map<?, ?>> nodes = new HashMap<>();
        // Indexes every node by its id so that the root's child ids can be resolved without
        // scanning; a later node with a repeated id replaces the earlier one.
        for (Object node : (List<?>) doc.get("nodes")) nodes.put(((Map<?, ?>) node).get("id"), (Map<?, ?>) node);
        JSONArray services = new JSONArray();
        // Walks the root node's childNodeIds in order and skips ids that have no node. For
        // example, children [3, 9, 4] with node 9 absent give two services, 3 then 4.
        for (Object id : (List<?>) nodes.get(((Map<?, ?>) doc.get("destinationDAO")).get("rootNodeId")).get("childNodeIds")) {
            if (nodes.containsKey(id)) services.put(new JSONObject().put("id", id).put("name", nodes.get(id).get("name")));
        }
        return services.toString();
    }

    private void show(LinearLayout list) {
        // Without a cache file the list stays empty.
        if (cacheFile == null || !cacheFile.exists()) return;
        try {
            JSONArray services = new JSONArray(new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8));
            // Old rows are dropped only after the cache has parsed, so a file that fails to parse
            // leaves the current rows in place.
            list.removeAllViews();
            for (int i = 0; i < services.length(); i++) {
                TextView item = new TextView(list.getContext());
                // optString gives an empty name when the key is missing.
                item.setText(services.getJSONObject(i).optString("name"));
                // optString turns a numeric id into its text form and gives an empty string when
                // the id is missing.
                String nodeId = services.getJSONObject(i).optString("id");
                // nodeId is captured per row, so each tap opens that row's own node.
                item.setOnClickListener(v -> activity.openNode(AppData.getInstance().getNodeById(nodeId)));
                list.addView(item);
            }
        } catch (Exception e) {
            Logger.error("ServiceListFragment", "Exception!!!", e);
        }
    }
}
