/*
 * One callback with no arguments, for work that has to wait until the graph storage is loaded.
 */
package com.cyrotia.audioguide.data.graphhopper;

/** Told when loadGraphStorage has finished. */
public interface GraphHoperDataLoadedListener {

    void onDataLoaded();
}
