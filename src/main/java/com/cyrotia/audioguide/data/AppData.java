package com.cyrotia.audioguide.data;

import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.mtg.model.mobile.LatLng;

/** The app's state of the selected destination, shared by its screens. */
public class AppData {

    private static final AppData INSTANCE = new AppData();

    private AppData() {
    }

    public static AppData getInstance() {
        return INSTANCE;
    }

    private AppDataContainer container;
    private int transportFlags = 254;
    private LatLng distanceLocation;

    public AppDataContainer getContainer() {
        return container;
    }

    public void setContainer(AppDataContainer container) {
        this.container = container;
    }

    public int getTransportFlags() {
        return transportFlags;
    }

    public void setTransportFlags(int transportFlags) {
        this.transportFlags = transportFlags;
    }

    public LatLng getDistanceLocation() {
        return distanceLocation;
    }

    public void setDistanceLocation(LatLng distanceLocation) {
        this.distanceLocation = distanceLocation;
    }
}
