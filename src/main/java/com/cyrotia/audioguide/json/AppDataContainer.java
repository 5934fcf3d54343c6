package com.cyrotia.audioguide.json;

import com.cyrotia.mtg.model.mobile.MapArea;

/** What the app holds of the selected destination; here the part the map reads: its map area. */
public class AppDataContainer {

    public MapArea mapArea;
}
