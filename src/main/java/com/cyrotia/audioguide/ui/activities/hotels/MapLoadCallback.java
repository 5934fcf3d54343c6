/*
 * Loads an offline map area into the activity's map view. It marks preparation as in progress and
 * records the area name. It adds an events receiver, an MBTiles base map with the default theme,
 * building and label layers on that base, and an empty marker layer. Finally it centres the map
 * and shows the map view. All state is written straight into the activity's fields.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.vtm.mvt.MBTiles4TileSource;
import com.graphhopper.util.Constants;

import java.io.File;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.theme.VtmThemes;

public final class MapLoadCallback implements HotelInfoGraphHopperActivity.MapLoadListener {
    public final HotelInfoGraphHopperActivity activity;

    public MapLoadCallback(final HotelInfoGraphHopperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void loadMap(final String mapName) {
        // Set at the start and not reset here.
        this.activity.prepareInProgress = true;
        this.activity.currentArea = mapName;
        // The folder is the area name plus "_13-gh" under mapsFolder; for area "x" it is
        // "x_13-gh", and the tile file inside it is "x.mbtiles".
        final File ghFolder = new File(this.activity.mapsFolder, this.activity.currentArea + "_" + "13" + "-gh");
        this.activity.log("loading map");
        this.activity.mapView.map().layers().add(this.activity.new MapEventsReceiver(this.activity.mapView.map()));
        final MBTiles4TileSource tileSource = MBTiles4TileSource.builder()
                .fileName(new File(ghFolder, this.activity.currentArea + ".mbtiles").getAbsolutePath()).build();
        // setBaseMap returns the vector layer, which the building and label layers take as their
        // data source.
        final VectorTileLayer baseLayer = this.activity.mapView.map().setBaseMap(tileSource);
        this.activity.mapView.map().setTheme(VtmThemes.DEFAULT);
        this.activity.mapView.map().layers().add(new BuildingLayer(this.activity.mapView.map(), baseLayer));
        this.activity.mapView.map().layers().add(new LabelLayer(this.activity.mapView.map(), baseLayer));
        // Created with no default marker symbol and stored on the activity, which keeps the only
        // reference used later.
        this.activity.itemizedLayer = new ItemizedLayer<>(this.activity.mapView.map(), (MarkerSymbol) null);
        this.activity.mapView.map().layers().add(this.activity.itemizedLayer);
        final GeoPoint mapCenter = tileSource.getDataSource().getBounds().getCenterPoint();
        // Opens centred on the tile file's bounds. 1 << 15 = 32768 is the map scale, i.e.
        // zoom level 15.
        this.activity.mapView.map().setMapPosition(mapCenter.getLatitude(), mapCenter.getLongitude(), (1 << 15));
        // The map view replaces the content only after its layers and position are set.
        this.activity.setContentView(this.activity.mapView);
        this.activity.log("loading graph (" + Constants.VERSION + ") ... ");
    }
}
