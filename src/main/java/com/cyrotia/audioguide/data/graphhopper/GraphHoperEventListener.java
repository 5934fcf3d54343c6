/*
 * Two callbacks: one once the graph is loaded, and one that carries each computed path together
 * with its distance and time.
 */
package com.cyrotia.audioguide.data.graphhopper;

import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;

/** Told when GraphHopperHelper has loaded its graph and when a walking path is computed (null when none). */
public interface GraphHoperEventListener {

    void onDataLoadingFinished();

    void onPathCalculated(ArrayList<LatLng> path, double distance, long time);
}
