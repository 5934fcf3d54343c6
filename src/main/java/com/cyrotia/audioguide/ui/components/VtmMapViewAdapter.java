/*
 * Wraps a VTM (org.oscim) map behind the app's MapView interface, so screens can add markers,
 * routes, congestion circles and the user's position and receive tap, long-press and move
 * callbacks. The constructor picks the base map: a downloaded MBTiles file when the destination's
 * view mode, network state and download status allow it, otherwise gzip vector tiles fetched from
 * a server and cached on disk. It then stacks gesture, building, label, marker, location and scale
 * bar layers and starts a repeating MapRefreshTask. Markers and routes are tracked in two maps
 * keyed by the caller's own objects, and the add, remove, clear and tap-lookup methods all go
 * through those maps. onPause and onResume stop and restart the refresh timer.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.google.gson.GsonBuilder;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.download.IDownload;
import com.cyrotia.audioguide.data.map.BoundingBox;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.components.hotels.ChooseDestinationMapView;
import com.cyrotia.audioguide.vtm.mvt.MBTiles4TileSource;
import com.cyrotia.audioguide.vtm.mvt.MBTilesDataSource;
import com.cyrotia.audioguide.vtm.mvt.OpenMapTilesGZIPMvtTileSource;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.MapCluster;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import location.DelayScheduler;
import location.LocationListener;

import utils.NetworkUtils;

import app.prefs.AppPreferences;
import app.listeners.RouteMapFragment;
import app.ui.listeners.MapRefreshTask;
import app.ui.listeners.Route2;
import app.ui.listeners.RouteZoomCallback;
import poi.PoiItem;
import logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.oscim.android.cache.TileCache;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Tile;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerRenderer;
import org.oscim.layers.marker.MarkerRendererFactory;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.OsmTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.renderer.BitmapRenderer;
import org.oscim.renderer.GLViewport;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.ImperialUnitAdapter;
import org.oscim.scalebar.MapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.scalebar.MetricUnitAdapter;
import org.oscim.theme.VtmThemes;
import org.oscim.theme.styles.LineStyle;
import org.oscim.tiling.ITileCache;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * Implements ItemizedLayer.OnItemGestureListener so the single itemized layer built in the
 * constructor reports marker taps and long presses back to this view, which maps them to the
 * caller's Marker objects.
 */
public class VtmMapViewAdapter extends VtmMapView implements MapView,
        ItemizedLayer.OnItemGestureListener {

    /**
     * One shared formatter instance, installed on the online tile source in the constructor.
     */
    public static final PathTileUrlFormatter TILE_URL_FORMATTER = new PathTileUrlFormatter();

    /**
     * Builds the request path for a tile from the tile source's path parts, putting tile
     * coordinates in place of the placeholder parts.
     */
    public static final class PathTileUrlFormatter implements UrlTileSource.TileUrlFormatter {

        /**
         * Each path part that is exactly the letter X, Y or Z becomes the converted tile
         * coordinate; the continue skips the final append so the letter itself is not copied. For
         * the pattern "/{Z}/{X}/{Y}.pbf.pict" and tile z=14, x=9000, y=4800, with the source's
         * conversions returning the raw numbers, the result is "/14/9000/4800.pbf.pict".
         */
        @Override
        public final String formatTilePath(UrlTileSource tileSource, Tile tile) {
            StringBuilder builder = new StringBuilder();
            for (String p : tileSource.getTilePath()) {
                // A one-character part that is not X, Y or Z matches no case and is copied as
                // literal text by the append below.
                if (p.length() == 1)
                    switch (p.charAt(0)) {
                        case 'X':
                            builder.append(tileSource.tileXToUrlX(tile.tileX));
                            continue;
                        case 'Y':
                            builder.append(tileSource.tileYToUrlY(tile.tileY));
                            continue;
                        case 'Z':
                            builder.append(tileSource.tileZToUrlZ(tile.zoomLevel));
                            continue;
                    }

                builder.append(p);
            }

            return builder.toString();
        }
    }

    /**
     * markers:
     */
    public ItemizedLayer itemizedLayer;
    /**
     * Links each caller Marker to the MarkerItem drawn for it. addMarker uses it to reject
     * duplicates, and tap handling searches its values to find the Marker that was hit. Route mode
     * icons are not entered here, so tapping them finds no Marker.
     */
    public final ConcurrentHashMap<Marker, MarkerItem> markerItems = new ConcurrentHashMap<>();
    /**
     * Receives map and marker events; every use of it except the move notification on touch-down
     * checks it for null first.
     */
    public MapViewListener mapViewListener;

    /**
     * routes:
     */
    public final ConcurrentHashMap<Route2, PathLayer> pathLayers = new ConcurrentHashMap<>();

    /**
     * congestion:
     */
    public final ArrayList clusterLayers = new ArrayList<>();

    /**
     * map center:
     */
    public LatLng lastMapCenter;

    public static Bitmap[] bitmapCache = new Bitmap[100];

    /**
     * When false, the user's position is drawn with an accuracy radius of 0 instead of the GPS
     * accuracy.
     */
    public boolean drawAccuracyEnabled = false;

    /**
     * zoom:
     */
    public float zoomLevel;
    /**
     * Created only when a base tile layer was set up; onResume restarts refreshing only if it is
     * non-null.
     */
    public Timer timer;
    /**
     * Box of the current destination's map area, filled in the constructor when the container has
     * a map area; it stays null otherwise.
     */
    public BoundingBox mapBoundingBox;
    /**
     * Optional destination picker view; when set, press gestures swap its city and country markers
     * as the zoom crosses level 7.
     */
    public ChooseDestinationMapView chooseDestinationMapView;
    /**
     * Shows the user's own position. The layers made by setClusters are separate LocationLayer
     * instances and do not use this field.
     */
    public LocationLayer locationLayer;

    /**
     * Gives every marker layer a PinMarkerRenderer whose default symbol is the red pin bitmap,
     * anchored at its bottom center so the pin tip sits on the coordinate.
     */
    public MarkerRendererFactory markerRendererFactory = new MarkerRendererFactory() {
        @Override
        public final MarkerRenderer create(MarkerLayer markerLayer) {
            Bitmap bitmap = AndroidGraphics.drawableToBitmap(
                    getResources(),
                    R.drawable.redpinshadowed
            );
            MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
            PinMarkerRenderer pinMarkerRenderer = new PinMarkerRenderer(markerLayer, markerSymbol);
            return pinMarkerRenderer;
        }
    };

    /**
     * Registered with DelayScheduler by startLocationUpdates. It moves the position dot on each
     * fix and, in the follow modes, pans the map to it.
     */
    public final LocationListener locationListener = new LocationListener() {
        @Override
        public final void onLocation(Location location, boolean isMock) {
            // Before the constructor reaches the layer setup there is no location layer, so fixes
            // are ignored.
            if (null == locationLayer) return;
            locationLayer.setEnabled(true);
            // Enabling on each fix shows a dot that the constructor hid because no last location
            // was known.
            locationLayer.setPosition(
                    location.getLatitude(),
                    location.getLongitude(),
                    drawAccuracyEnabled ? location.getAccuracy() : 0.0f
            );
            TrackingMode trackingMode = getUserLocationTrackingMode();
            if (trackingMode == TrackingMode.FOLLOW
                    || trackingMode == TrackingMode.FOLLOW_BEARING) {
                // In FOLLOW_BEARING the map rotates by the negated compass bearing so the heading
                // points up; in FOLLOW the bearing is null, which animateMapTo reads as keeping
                // the current rotation. Either way the pan takes 1000 ms.
                Float bearing = (trackingMode == TrackingMode.FOLLOW_BEARING) ? (-location.getBearing()) : null;
                animateMapTo(new LatLng(
                        location.getLatitude(),
                        location.getLongitude()
                ), bearing, 1000);
            }
        }
    };

    /**
     * Chooses and builds the base map, adds the overlay layers, places the camera and starts the
     * refresh timer. If neither tile source yields a layer, no overlays are built and
     * itemizedLayer, locationLayer and timer stay null.
     */
    public VtmMapViewAdapter(Context context, AttributeSet attributes) {
        super(context, attributes);

        com.cyrotia.mtg.model.mobile.BoundingBox boundingBox = null;
        String filePath = ResourceProvider.getlocalMapPath();

        // The per-destination view mode maps a destination id to "online" or to a number given as
        // a string.
        Map<String, String> citiesViewMode = AppPreferences.instance.getStringMap("citiesViewMode");
        String currentDestinationId = AppPreferences.instance.getDestinationId();

        // applying CITIES VIEW MODE
        boolean useLocalTilesFromLevel = false;
        // Local tiles are enabled only for a numeric mode of 10 or more: "12" enables them, "5"
        // leaves them off, and "online", a missing entry or non-numeric text such as "abc" (which
        // makes parseInt throw) keep the online map.
        if (citiesViewMode.get(currentDestinationId) != null && !Objects.requireNonNull(citiesViewMode.get(currentDestinationId)).equals("online")) {
            try {
                if (Integer.parseInt(Objects.requireNonNull(citiesViewMode.get(currentDestinationId))) >= 10) {
                    useLocalTilesFromLevel = true;
                }
            } catch (Exception e) {
                // not a number: keep the online map
            }
        }

        // Stays null unless the local MBTiles layer is built; a null value here means the online
        // tile source is used below.
        VectorTileLayer tileLayer = null;
        // See if a locally-downloaded file exists and use if present ...
        if ((!AppData.getInstance().isForceOnlineMap() || !NetworkUtils.isNetworkAvailable())
                && AppData.getInstance().getContainer() != null) {
            // The local branch is tried only when forced-online mode is off or there is no
            // network, and a data container is loaded; the map file must also exist on disk.
            File f = new File(filePath);
            if (f.exists()) {
                // only the first .mbtiles download is checked for completion
                List<IDownload> downloads = DMDownloadManager.getInstance().getDownloadsFromProvider();
                boolean hasIncompleteDownloads = false;
                for (IDownload download : downloads) {
                    if (download.toString().contains(".mbtiles")) {
                        hasIncompleteDownloads = !download.toString().contains("FINISHED");
                        break;
                    }
                }

                boolean success = false;
                // An incomplete download leaves success false, so the online map is used even when
                // the view mode allows local tiles.
                if (!hasIncompleteDownloads) {
                    // check that the local map file can be opened
                    MapFileTileSource tileSource = new MapFileTileSource();
                    tileSource.setPreferredLanguage("en");
                    // A throwaway mapsforge-style source is used only as an open test on the file;
                    // its result decides whether the MBTiles source below is built.
                    success = tileSource.setMapFile(ResourceProvider.getlocalMapPath());
                }

                // If no ongoing downloads, draw the map
                if (success && useLocalTilesFromLevel) {
                    // cleaning up
                    MBTilesDataSource.tileLoads.clear();
                    // The static load and thread registries of MBTilesDataSource are emptied so
                    // that state from an earlier map view does not carry into the new source.
                    MBTilesDataSource.tileThreads.clear();
                    // got the file, set can continue
                    MBTiles4TileSource mbroadgeTiles4TileSource = MBTiles4TileSource
                            .builder()
                            .locale(getLanguageForCityMap())
                            .fileName(filePath)
                            .inverted(AppData.getInstance().getContainer().mapArea.isInverted())
                            .useGZIP(AppData.getInstance().getContainer().mapArea.isGzip())
                            .defaultOverzoom(AppData.getInstance().getContainer().mapArea.getDefaultOverzoom())
                            .build();
                    // Orientation, gzip handling and default overzoom all come from the loaded
                    // container's map area, and the labels use the language chosen by
                    // getLanguageForCityMap.
                    OsmTileLayer osmTileLayer = new OsmTileLayer(oscimMap);
                    // One loader thread reads tiles from the single local file.
                    osmTileLayer.setNumLoaders(1);
                    osmTileLayer.setTileSource(mbroadgeTiles4TileSource);
                    oscimMap.setBaseMap(osmTileLayer);
                    tileLayer = osmTileLayer;
                }
            }
        }

        // ... otherwise fetch the map data online:
        if (tileLayer == null) {
            // Online fallback: vector tiles from a fixed base URL passed through
            // HttpRequestHelper.route, fetched with OkHttp, path built by TILE_URL_FORMATTER, with
            // gzip turned off on the builder.
            OpenMapTilesGZIPMvtTileSource.Builder urlTileSourceBuilder;
            // Tile source
            urlTileSourceBuilder = OpenMapTilesGZIPMvtTileSource
                    .builder()
                    .locale(getLanguageForCityMap())
                    .httpFactory(new OkHttpEngine.OkHttpFactory())
                    .url(HttpRequestHelper.route("http://203.0.113.10/pub/map2"))
                    .tilePath("/{Z}/{X}/{Y}.pbf.pict")
                    .useGzip(false);
            OpenMapTilesGZIPMvtTileSource tileSource = urlTileSourceBuilder.build();
            tileSource.setUrlFormatter(TILE_URL_FORMATTER);

            // Tile data caching on file system
            ITileCache tileCache = new TileCache(
                    AGApplication.appContext, NetworkUtils.getStoragePath(), "tile.db");
            // 512 * (1 << 10) = 524288 is the size given to the file-system tile cache stored as
            // tile.db under the app's storage path.
            tileCache.setCacheSize(512 * (1 << 10));
            tileSource.setCache(tileCache);

            // setBaseMap both installs the source and returns the layer it created, so tileLayer
            // is non-null from here on.
            tileLayer = oscimMap.setBaseMap(tileSource);
        }

        // Check if successful ...
        if (tileLayer != null) {
            // Layers:

            oscimMap.setTheme(VtmThemes.OPENMAPTILES);

            // Building and label layers are tied to the base tile layer so they draw from the same
            // tile data.
            oscimMap.layers().add(new GestureLayer(oscimMap));
            oscimMap.layers().add(new BuildingLayer(oscimMap, tileLayer));
            oscimMap.layers().add(new LabelLayer(oscimMap, tileLayer));

            // One itemized layer holds every marker and every route mode icon; passing this as the
            // listener routes item gestures to onItemSingleTapUp and onItemLongPress.
            itemizedLayer = new ItemizedLayer(oscimMap, new ArrayList<>(), markerRendererFactory, this);
            oscimMap.layers().add(itemizedLayer);

            // Only with a loaded container and map area is mapBoundingBox set; without them it
            // stays null.
            if (AppData.getInstance().getContainer() != null && AppData.getInstance().getContainer().mapArea != null) {
                boundingBox = AppData.getInstance().getContainer().mapArea.getBoundingBox();
                mapBoundingBox = new BoundingBox(boundingBox);
            }
            MapPosition mapPosition = oscimMap.getMapPosition();
            // With no stored position, or a position exactly at latitude 0 and longitude 0, the
            // camera starts at the default center at zoom 14 with no tilt.
            if (mapPosition == null || (mapPosition.getLatitude() == 0 && mapPosition.getLongitude() == 0)) {
                LatLng mapCenter = RouteMapFragment.getDefaultCenter();
                MapPosition mapPosition2 = new MapPosition();
                GeoPoint oscimGeoPoint = new GeoPoint(mapCenter.getLat(), mapCenter.getLng());
                mapPosition2.setPosition(oscimGeoPoint);
                mapPosition2.setZoomLevel(14);
                mapPosition2.setTilt(0);
                oscimMap.setMapPosition(mapPosition2);
            }
            // The user's position gets the "location_1_reverse" shader, while congestion circles
            // use "location_1".
            locationLayer = new LocationLayer(oscimMap);
            locationLayer.locationRenderer.setShader("location_1_reverse");
            // A last known location shows the dot right away with no accuracy radius; otherwise it
            // stays hidden until the first fix enables it.
            LatLng location = NetworkUtils.locationTracker.getLastLocation();
            if (location != null){
                locationLayer.setPosition(location.getLat(), location.getLng(), 0);
                locationLayer.setEnabled(true);
            } else {
                locationLayer.setEnabled(false);
            }
            oscimMap.layers().add(locationLayer);


            // Scale bar
            DefaultMapScaleBar mapScaleBar = new DefaultMapScaleBar(oscimMap);
            mapScaleBar.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.BOTH);
            mapScaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
            mapScaleBar.setSecondaryDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);
            mapScaleBar.setScaleBarPosition(MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);

            MapScaleBarLayer mapScaleBarLayer = new MapScaleBarLayer(oscimMap, mapScaleBar);
            BitmapRenderer mapScaleBarLayerRenderer = mapScaleBarLayer.getRenderer();
            mapScaleBarLayerRenderer.setPosition(GLViewport.Position.BOTTOM_LEFT);
            // The offset is 5 density-independent pixels converted to pixels, for example 10 px at
            // density 2.
            mapScaleBarLayerRenderer.setOffset(5 * getResources().getDisplayMetrics().density, 0);

            oscimMap.layers().add(mapScaleBarLayer);

            timer = new Timer();
            MapRefreshTask mapRefreshTask = new MapRefreshTask(
                    this
            );
            // MapRefreshTask runs every 100 ms, starting 100 ms after construction.
            timer.schedule(mapRefreshTask, 100, 100);

        }

        // Goes through the override below, which stores the listener in the inherited
        // clickListener field.
        setOnClickListener(clickListener);
    }

    /**
     * Returns the user's app language when a locale on the device pairs that language with the
     * country at the center of the destination's first map, otherwise "en". Example: app language
     * "de" and a map centered in a country the geocoder reports as "AT", where the device lists a
     * de_AT locale, gives "de"; app language "fr" there gives "en". With no destination loaded it
     * returns the app language without checking.
     */
    private String getLanguageForCityMap() {
        String defaultLocale = AppPreferences.instance.getCurrentLanguage();
        if(AppData.getInstance().getDestination() == null)
            return defaultLocale;
        try {
            // The country-to-languages table is shared app-wide and is built only when empty, from
            // every available Locale that has both a country and a language code.
            if(AGApplication.countryLanguages.isEmpty()) {
                Locale[] locales = Locale.getAvailableLocales();
                for (Locale loc : locales) {
                    String countryCode = loc.getCountry();
                    String languageCode = loc.getLanguage();
                    if (countryCode.isEmpty() || languageCode.isEmpty())
                        continue;
                    if (AGApplication.countryLanguages.containsKey(countryCode)) {
                        HashSet<String> set = (HashSet<String>) AGApplication.countryLanguages.get(countryCode);
                        Objects.requireNonNull(set).add(languageCode);
                    } else {
                        HashSet<String> set = new HashSet<>(Collections.singletonList(languageCode));
                        AGApplication.countryLanguages.put(countryCode, set);
                    }
                }
            }
            // The map center is reverse geocoded to at most one address; only its country code is
            // used.
            Geocoder geocoder = new Geocoder(AGApplication.appContext);
            List<MapArea> maps = AppData.getInstance().getDestination().getMaps();
            if (maps != null && maps.size() > 0 && maps.get(0) != null) {
                LatLng location = new LatLng(
                        maps.get(0).getCenterLat(),
                        maps.get(0).getCenterLng()
                );
                List<Address> addresses = geocoder.getFromLocation(
                        location.getLat(),
                        location.getLng(),
                        1
                );
                // No address, an unknown country or a language mismatch all fall through to "en",
                // as does any exception, which is logged.
                if (addresses != null && addresses.size() > 0) {
                    String countryCode = addresses.get(0).getCountryCode();
                    HashSet<String> set = (HashSet<String>) AGApplication.countryLanguages.get(countryCode);
                    if (set != null) {
                        for (String currentLanguageCode : set) {
                            if (currentLanguageCode.equals(defaultLocale)) {
                                return defaultLocale;
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            Logger.error("VtmMapViewAdapter", "Exception!!!", e);
        }
        return "en";
    }

    /**
     * The empty override leaves child layout to the map's own rendering.
     */
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    /**
     * Draws a caller Marker as a MarkerItem and records the pair. A Marker already present, by the
     * map's key equality, is not added again and the method returns null; otherwise it returns the
     * same Marker.
     */
    @Override
    public final Marker addMarker(final Marker marker) {
        if (markerItems.containsKey(marker))
            return null;

        // The hotspot is converted by enum name, so the Marker's hotspot names must match
        // MarkerSymbol.HotspotPlace constants or valueOf throws IllegalArgumentException.
        MarkerSymbol markerSymbol = new MarkerSymbol(
                AndroidGraphics.drawableToBitmap(marker.getDrawable()),
            MarkerSymbol.HotspotPlace.valueOf(marker.getHotspot().name())
        );

        // VTM draws every marker item on its own; it groups none into clusters.
        MarkerItem item = new MarkerItem("", "",
                new GeoPoint(
                        marker.getPoint().getLat(),
                        marker.getPoint().getLng()
                )
        );
        // Recording the pair before adding the item means a tap on the new item can already be
        // resolved back to its Marker.
        markerItems.put(marker, item);
        item.setMarker(markerSymbol);
        itemizedLayer.addItem(item);

        return marker;
    }

    /**
     * Draws a route as its own PathLayer plus one travel-mode icon near the route's middle. Adding
     * a route that is already shown first removes the old line and icon, so a route is never drawn
     * twice.
     */
    @Override
    public final void addRoute(Route2 route) {
        if (null == oscimMap || null == pathLayers || null == route)
            return;

        if (pathLayers.containsKey(route))
            removeRoute(route);

        // The Android stroke cap is mapped to VTM's cap by ordinal, which relies on both enums
        // listing their caps in the same order.
        Paint.Cap lineCap = Paint.Cap.values()[route.paint.getStrokeCap().ordinal()];

        LineStyle lineStyle = new LineStyle(
                route.paint.getColor(),
                route.paint.getStrokeWidth(),
                lineCap
        );
        PathLayer pathLayer = new PathLayer(oscimMap, lineStyle);
        for (LatLng point : route.points) {
            GeoPoint oscimGeoPoint = new GeoPoint(point.getLat(), point.getLng());
            pathLayer.addPoint(oscimGeoPoint);
        }

        LatLng labelPosition = null;

        if (route.points.size() > 0) {
            if (route.points.size() > 2) {
                // For three or more points the icon goes at the midpoint of the two points around
                // the middle index. With 5 points, index is 2 and the icon sits halfway between
                // points 1 and 2; with 4 points it is the same pair, the central segment. Two
                // points use their midpoint, one point uses the point itself, and an empty route
                // gets no icon.
                int index = route.points.size() / 2;
                double lat = (route.points.get(index - 1).getLat() + route.points.get(index).getLat()) / 2;
                double lng = (route.points.get(index - 1).getLng() + route.points.get(index).getLng()) / 2;
                labelPosition = new LatLng(lat, lng);
            } else if (route.points.size() > 1) {
                double lat = (route.points.get(0).getLat() + route.points.get(1).getLat()) / 2;
                double lng = (route.points.get(0).getLng() + route.points.get(1).getLng()) / 2;
                labelPosition = new LatLng(lat, lng);
            } else if (route.points.size() == 1) {
                double lat = route.points.get(0).getLat();
                double lng = route.points.get(0).getLng();
                labelPosition = new LatLng(lat, lng);
            }
        }

        if (labelPosition != null) {
            Resources r = getResources();
            Context context = getContext();
            // A null mode keeps this icon. An unknown mode gets the empty circle icon from the
            // default branch.
            int icon = R.drawable.empty;

            // Modes are compared as exact uppercase strings.
            if (route.mode != null)
            switch (route.mode) {
                case "WALK":
                    icon = R.drawable.ic_directions_walk_black_circle_24dp;
                    break;
                case "CAR":
                    icon = R.drawable.ic_directions_car_black_circle_24dp;
                    break;
                case "BIKE":
                    icon = R.drawable.ic_directions_bike_black_circle_24dp;
                    break;
                case "SUBWAY":
                    icon = R.drawable.ic_directions_subway_black_circle_24dp;
                    break;
                case "BUS":
                    icon = R.drawable.ic_directions_bus_black_circle_24dp;
                    break;
                case "TRAM":
                    icon = R.drawable.ic_directions_tram_black_circle_24dp;
                    break;
                case "FUNICULAR":
                    icon = R.drawable.ic_directions_cablecar_black_circle_24dp;
                    break;
                case "FERRY":
                    icon = R.drawable.ic_directions_boat_black_circle_24dp;
                    break;
                case "RAIL":
                    icon = R.drawable.ic_directions_train_black_circle_24dp;
                    break;
                default:
                    icon = R.drawable.ic_directions_empty_circle_24dp;
                    break;
            }
            Bitmap bitmap = AndroidGraphics.drawableToBitmap(r.getDrawable(icon));

            MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER);
            GeoPoint oscimGeoPoint = new GeoPoint(labelPosition.getLat(), labelPosition.getLng());
            MarkerItem markerItem = new MarkerItem("", "", oscimGeoPoint);
            markerItem.setMarker(markerSymbol);
            route.markerItems.add(markerItem);
            itemizedLayer.addItem(markerItem);
        }

        // Inserted at position 2 rather than appended, which puts the line below the itemized
        // layer added in the constructor, so markers and route icons draw over it.
        oscimMap.layers().add(2, pathLayer);
        // The path layer is recorded last; removeRoute looks it up here to take both the line and
        // its icons off the map.
        pathLayers.put(route, pathLayer);
    }

    /**
     * Moves the camera center to the given point; a null bearing keeps the current rotation. A
     * duration of 0 jumps immediately and any other value animates over that many milliseconds.
     */
    @Override
    public final void animateMapTo(LatLng newMapCenter, Float bearing, int animationDuration) {
        MapPosition mapPosition = oscimMap.getMapPosition();
        mapPosition.setPosition(newMapCenter.getLat(), newMapCenter.getLng());
        if (bearing != null){
            mapPosition.setBearing(bearing);
        }
        // animationDuration:
        if (animationDuration == 0) {
            // Setting the position directly skips the animator, as centerMapOn and setMapCenter
            // need.
            oscimMap.setMapPosition(mapPosition);
        } else
            oscimMap.animator().animateTo(animationDuration, mapPosition);
    }

    /**
     * congestion:
     */
    public void setClusters(List<MapCluster> clusters) {
        // Adds one circle layer per cluster, red for the high type and orange for all others, with
        // the cluster radius drawn as the accuracy circle. Earlier clusters are not removed here,
        // so callers run removeClusters first or the layers pile up.
        for (MapCluster cluster : clusters) {
            LocationLayer locationLayer = new LocationLayer(oscimMap);
            clusterLayers.add(locationLayer);
            locationLayer.locationRenderer.setShader("location_1");
            locationLayer.locationRenderer.setColor(getResources().getColor(
                    cluster.getType().equals(MapCluster.TYPE.high) ?
                            R.color.color_red :
                            R.color.color_orange_2
            ));
            locationLayer.setPosition(
                    cluster.getLat(),
                    cluster.getLng(),
                    (float) cluster.getRadius()
            );
            // Setting the accuracy zoom threshold to 1 lets the radius circle appear at almost
            // every zoom level.
            locationLayer.locationRenderer.setShowAccuracyZoom(1);
            locationLayer.setEnabled(true);
            oscimMap.layers().add(locationLayer);
        }
    }

    /**
     * Removes every item in the itemized layer, which includes the route mode icons added by
     * addRoute; the routes' own icon lists are left as they are.
     */
    @Override
    public final void clearMarkers() {
        itemizedLayer.removeAllItems();
        markerItems.clear();
    }

    /**
     * Takes each route off the map through removeRoute, then removes any remaining path layers and
     * empties the map of routes.
     */
    @Override
    public final void clearRoutes() {
        if (pathLayers.size() > 0) {
            // ConcurrentHashMap key iteration tolerates removeRoute deleting entries during the
            // loop.
            for (Route2 route : pathLayers.keySet()) {
                removeRoute(route);
            }
        }
        // After the loop this normally finds nothing left and acts as a final sweep.
        oscimMap.layers().removeAll(pathLayers.values());
        pathLayers.clear();
    }

    /**
     * Takes every congestion layer made by setClusters off the map and forgets them.
     */
    @Override
    public final void removeClusters() {
        // We need to clear up all the cluster layers:
        if (clusterLayers != null) {
            oscimMap.layers().removeAll(clusterLayers);
            clusterLayers.clear();
        }
    }

    /**
     * Jumps the center without touching zoom or bearing, the same effect as centerMapOn with a
     * duration of 0.
     */
    public final void moveMapCenter(LatLng newMapCenter) {
        MapPosition mapPosition = oscimMap.getMapPosition();
        mapPosition.setPosition(
                newMapCenter.getLat(), newMapCenter.getLng());
        oscimMap.setMapPosition(mapPosition);
    }

    @Override
    public final void centerMapOn(LatLng newMapCenter) {
        animateMapTo(newMapCenter, null, 0);
    }

    /**
     * A scale factor of 2 over 300 ms zooms in one level; zoomOut uses 0.5 for one level out.
     */
    @Override
    public final void zoomIn() {
        oscimMap.animator().animateZoom(300, 2f, 0, 0);
        oscimMap.updateMap(true);
    }

    @Override
    public final void zoomOut() {
        oscimMap.animator().animateZoom(300, 0.5f, 0, 0);
        oscimMap.updateMap(true);
    }

    /**
     * Moves a known marker to the top of the drawing order; unknown markers are ignored.
     */
    @Override
    public final void bringMarkerToFront(Marker marker) {
        MarkerItem markerItem = markerItems.get(marker);
        if (markerItem == null)
            return;
        itemizedLayer.removeItem(markerItem);
        // Re-adding at the end of the item list makes the item draw last, over the others.
        itemizedLayer.addItem(itemizedLayer.size(), markerItem);
    }

    /**
     * Turns the top-left and bottom-right screen corners into map coordinates.
     */
    @Override
    public BoundingBox getScreenBoundingBox() {
        GeoPoint leftUpper = oscimMap.viewport().fromScreenPoint(0, 0);
        GeoPoint rightLower = oscimMap.viewport().fromScreenPoint(getWidth(), getHeight());
        // Passed in the order north latitude, east longitude, south latitude, west longitude, as
        // taken from the two corners.
        return new BoundingBox(
                leftUpper.getLatitude(),
                rightLower.getLongitude(),
                rightLower.getLatitude(),
                leftUpper.getLongitude()
        );
    }

    /**
     * Setting the current position back onto the map makes VTM schedule a map update before the
     * normal view invalidation.
     */
    @Override
    public final void invalidate() {
        MapPosition mapPosition = oscimMap.getMapPosition();
        oscimMap.setMapPosition(mapPosition);
        super.invalidate();
    }

    /**
     * Centers on the box around the points and picks the highest whole zoom, from 20 down to 1, at
     * which the screen spans more than the box in both latitude and longitude. If the view is not
     * measured yet, it waits for the first layout pass and runs again. Null or empty points do
     * nothing and do not call the callback.
     */
    @Override
    public final void zoomToBounds(List<LatLng> points, RouteZoomCallback routeZoomCallback) {
        if (points != null && !points.isEmpty()) {
            int width = getWidth();
            int height = getHeight();
            if (width > 0 && height > 0) {
                // The points are cast to ArrayList, so a list of any other type throws
                // ClassCastException.
                BoundingBox boundingBox = BoundingBox.fromLatLngs((ArrayList<LatLng>) points);
                GeoPoint oscimGeoPoint = new GeoPoint(
                        boundingBox.getCenter().getLat(),
                        boundingBox.getCenter().getLng()
                );
                MapPosition mapPosition = oscimMap.getMapPosition();
                mapPosition.setPosition(oscimGeoPoint);
                // Zoom 20 is the starting point for the downward search.
                mapPosition.setZoomLevel(20);
                oscimMap.setMapPosition(mapPosition);
                // Each step rounds and applies the zoom, then measures the screen box. Example: a
                // box 0.02 degrees tall that the screen covers by 0.015 degrees at zoom 15 and
                // 0.03 at zoom 14 stops at 14. If nothing fits, the loop ends at zoom 1.
                for (int i = 20; i > 0; i--) {
                    setZoom(i);
                    BoundingBox screenBounding = getScreenBoundingBox();
                    // Both spans must be strictly larger; an exact match keeps zooming out.
                    boolean isFitInBounding = (screenBounding.getLatitudeSpan() > boundingBox.getLatitudeSpan()) &&
                            (screenBounding.getLongitudeSpan() > boundingBox.getLongitudeSpan());
                    if (isFitInBounding) {
                        break;
                    }
                }
            } else {
                // Width or height of 0 means the view has not been laid out yet.
                getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public final void onGlobalLayout() {
                                // The listener removes itself first so later layout passes do not
                                // repeat the zoom.
                                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                zoomToBounds(points, routeZoomCallback);
                            }
                        }
                );
            }
            // The callback runs on both paths, so in the deferred case it first reports the zoom
            // from before the fit, then again when the retry runs after layout.
            routeZoomCallback.onZoomChanged(getZoomLevel());
        }
    }

    /**
     * Layer added in the constructor that turns raw gestures into listener calls and keeps the
     * destination picker's markers in step with the zoom.
     */
    public final class GestureLayer extends Layer implements GestureListener {
        public GestureLayer(org.oscim.map.Map map) {
            super(map);
        }

        /**
         * Long presses and taps are consumed by returning true; a press and every other gesture
         * return false so other layers still get them.
         */
        @Override
        public final boolean onGesture(Gesture gesture, MotionEvent motionEvent) {
            // Each touch-down compares the center with the one last reported and calls onMapMove
            // only when it changed; any exception in this is logged instead of breaking gesture
            // handling.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    LatLng currentMapCenter = getMapCenter();
                    if (lastMapCenter == null || currentMapCenter.getLat() != lastMapCenter.getLat()
                            || currentMapCenter.getLng() != lastMapCenter.getLng()) {
                        mapViewListener.onMapMove(VtmMapViewAdapter.this);
                        lastMapCenter = currentMapCenter;
                    }
                } catch (Exception e) {
                    Logger.error("VtmMapViewAdapter", "Exception!!!", e);
                }
            }
            // The touched screen point is converted to map coordinates before being passed to the
            // listener.
            if (gesture instanceof Gesture.LongPress) {
                GeoPoint oscimGeoPoint = oscimMap.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());
                if (mapViewListener != null)
                    mapViewListener.onLongPressMap(VtmMapViewAdapter.this, new LatLng(oscimGeoPoint.getLatitude(), oscimGeoPoint.getLongitude()));
                return true;
            } else if (gesture instanceof Gesture.Tap) {
                GeoPoint oscimGeoPoint = oscimMap.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());
                if (mapViewListener != null)
                    mapViewListener.onTapMap(VtmMapViewAdapter.this, new LatLng(oscimGeoPoint.getLatitude(), oscimGeoPoint.getLongitude()));
                return true;
            } else if (gesture instanceof Gesture.Press){
                if (chooseDestinationMapView != null) {
                    synchronized (chooseDestinationMapView) {
                        int zoom = chooseDestinationMapView.getZoom();
                        // Locking on the picker keeps the check and update of its zoomLevel
                        // together when several gestures arrive.
                        if (chooseDestinationMapView.zoomLevel != zoom) {
                            // switch markers only when the zoom crosses level 7
                            if ((chooseDestinationMapView.zoomLevel >= 7
                                    || zoom >= 7)
                                    && (chooseDestinationMapView.zoomLevel < 7
                                    || zoom < 7)) {
                                // Markers switch only when one zoom is below 7 and the other at or
                                // above it. Example: 6 to 8 swaps to city markers, 8 to 5 swaps to
                                // country markers, 8 to 9 swaps nothing. The stored zoom is
                                // updated on every change either way.
                                if (zoom < 7) {
                                    chooseDestinationMapView.removeCityMarkers();
                                    if (chooseDestinationMapView.activity != null)
                                        chooseDestinationMapView.activity.addCountryMarkers();
                                } else {
                                    chooseDestinationMapView.removeCountryMarkers();
                                    if (chooseDestinationMapView.activity != null)
                                        chooseDestinationMapView.activity.addCityMarkers();
                                }
                            }
                            chooseDestinationMapView.zoomLevel = zoom;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Removes a marker's item from the map and its entry from the map of markers; unknown or null
     * markers are ignored.
     */
    @Override
    public final void removeMarker(Marker marker) {
        if (markerItems == null || marker == null)
            return;
        MarkerItem markerItem = markerItems.get(marker);
        if (markerItem == null)
            return;
        itemizedLayer.removeItem(markerItem);
        markerItems.remove(marker);
    }

    /**
     * Takes a route's mode icons out of the itemized layer and its path layer off the map, then
     * forgets the route. A route with no path layer is still removed from the map of routes.
     */
    @Override
    public final void removeRoute(Route2 route) {
        if (pathLayers == null || route == null)
            return;
        PathLayer pathLayer = pathLayers.get(route);
        if (pathLayer != null) {
            // The route's icon list holds the MarkerItems added by addRoute.
            for (MarkerItem markerItem : (ArrayList<MarkerItem>) route.markerItems) {
                // This case should not happen!
                if (markerItem == null)
                    return;
                itemizedLayer.removeItem(markerItem);
            }
            route.markerItems.clear();
            oscimMap.layers().remove(pathLayer);
        }

        // Runs even when no layer was found, so stale entries are cleared.
        pathLayers.remove(route);
    }

    /**
     * Finds the Marker whose item was tapped by scanning all entries and reports it. A tap counts
     * as consumed unless the marker's related object is a PoiItem that asks for taps to pass
     * through; when no marker matches or no listener is set, the tap is not consumed.
     */
    @Override
    public final boolean onItemSingleTapUp(int index, Object arg1) {
        MarkerItem markerItem = (MarkerItem) arg1;
        if (mapViewListener != null) {
            for (Marker key : markerItems.keySet()) {
                if (Objects.requireNonNull(markerItems.get(key)).equals(markerItem)) {
                    mapViewListener.onTapMarker(VtmMapViewAdapter.this, key);
                    if (key.getRelatedObject() instanceof PoiItem) {
                        // Returning false for pass-through POIs leaves the tap to other layers,
                        // such as GestureLayer's map tap handling.
                        return !((PoiItem) key.getRelatedObject()).passTapThrough;
                    } else {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Same lookup as single taps, but a matched long press is always consumed.
     */
    @Override
    public final boolean onItemLongPress(int index, Object arg1) {
        MarkerItem markerItem = (MarkerItem) arg1;
        if (mapViewListener != null) {
            for (Marker key : markerItems.keySet()) {
                if (Objects.requireNonNull(markerItems.get(key)).equals(markerItem)) {
                    mapViewListener.onLongPressMarker(VtmMapViewAdapter.this, key);
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public void setMapCenter(LatLng latLng) {
        animateMapTo(latLng, null, 0);
    }

    /**
     * The value is passed unchanged to MapPosition.setBearing.
     */
    @Override
    public void setMapRotation(float radians) {
        MapPosition mapPosition = oscimMap.getMapPosition();
        mapPosition = mapPosition.setBearing(radians);
        oscimMap.setMapPosition(mapPosition);
    }

    @Override
    public void setZoom(float zoom) {
        MapPosition position = oscimMap.getMapPosition();
        // Zoom levels are whole numbers here: Math.round gives 13 for 13.4 and 14 for 13.5.
        position.setZoomLevel(Math.round(zoom));
        oscimMap.setMapPosition(position);
    }

    @Override
    public void setDrawAccuracyEnabled(boolean drawAccuracyEnabled) {
        this.drawAccuracyEnabled = drawAccuracyEnabled;
    }

    /**
     * Stores the current camera as Gson JSON under the "mappos" preference, to be read back by
     * restoreMapPosition.
     */
    public final void saveMapPosition() {
        MapPosition mapPosition = oscimMap.getMapPosition();
        if (mapPosition != null)
            AppPreferences.instance.setPreference("mappos", new GsonBuilder().create().toJson(mapPosition));
    }


    public ConcurrentHashMap<Marker,MarkerItem> getMarkers() {
        return markerItems;
    }

    /**
     * Cancelling the timer stops MapRefreshTask while the view is paused.
     */
    @Override
    public final void onPause() {
        if (timer != null)
            timer.cancel();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A cancelled java.util.Timer cannot take new tasks, so a fresh Timer and task are made.
        // Nothing restarts if no timer was ever created in the constructor.
        if (timer != null) {
            timer.cancel();
            timer = new Timer();
            timer.schedule(new MapRefreshTask(this), 100, 100);
        }
    }

    /**
     * Applies a position saved by saveMapPosition, if any, and then deletes the saved value, so
     * each saved position is restored at most once.
     */
    public final void restoreMapPosition() {
        MapPosition mapPosition = null;
        String msrzJSON = AppPreferences.instance.getPreference("mappos");
        if (msrzJSON != null && msrzJSON.length() != 0) {
            mapPosition = new GsonBuilder().create().fromJson(msrzJSON, MapPosition.class);
        }

        if (mapPosition != null)
            oscimMap.setMapPosition(mapPosition);

        // Removed even when nothing was stored or parsing gave null.
        AppPreferences.instance.removePreference("mappos");
    }

    @Override
    public void setMapViewListener(MapViewListener mapViewListener) {
        this.mapViewListener = mapViewListener;
    }

    @Override
    public LatLng getMapCenter() {
        MapPosition mapPosition = oscimMap.getMapPosition();
        return new LatLng(
                mapPosition.getLatitude(),
                mapPosition.getLongitude()
        );
    }

    @Override
    public float getMinZoomLevel() {
        return 0;
    }

    @Override
    public float getMaxZoomLevel() {
        return 0;
    }


    @Override
    public float getZoomLevel() {
        return oscimMap.getMapPosition().getZoomLevel();
    }

    /**
     * The listener is kept in the inherited clickListener field.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        clickListener = onClickListener;
    }

    /**
     * Registering with DelayScheduler is what delivers fixes to locationListener; without this
     * call the dot stays where the constructor put it.
     */
    @Override
    public final void startLocationUpdates() {
        if (null != locationListener) {
            DelayScheduler.instance.addListener(locationListener);
        } else {
            Logger.warn("VtmMapViewAdapter", "startLocationUpdates : onLocationListener is NULL!!!");
        }
    }

    /**
     * Removes the listener directly from the scheduler's public list, and only when it is present.
     */
    @Override
    public final void stopLocationUpdates() {
        if (null != locationListener) {
            DelayScheduler scheduler = DelayScheduler.instance;
            ArrayList<LocationListener> listeners = scheduler.listeners;
            if (listeners != null && listeners.contains(locationListener)) {
                scheduler.listeners.remove(locationListener);
            }
        } else {
            Logger.warn("VtmMapViewAdapter", "startLocationUpdates : onLocationListener is NULL!!!");
        }
    }

    @Override
    public float getMapRotation() {
        return oscimMap.getMapPosition().getBearing();
    }


    @Override
    public TrackingMode getUserLocationTrackingMode() {
        return AppData.getInstance().getUserLocationTrackingMode();
    }

    @Override
    public void setUserLocationTrackingMode(TrackingMode userLocationTrackingMode) {
        AppData.getInstance().setUserLocationTrackingMode(userLocationTrackingMode);
    }

    /**
     * Updates both the caller's Marker and, if it is drawn, its item's geo point; the Marker
     * changes even when it is not on the map.
     */
    @Override
    public final void setMarkerPoint(Marker marker, LatLng latLng) {
        marker.setPoint(latLng);
        MarkerItem markerItem = markerItems.get(marker);
        if (markerItem == null)
            return;
        // The item gets a new GeoPoint object in place of the old one.
        markerItem.geoPoint = new GeoPoint(
                latLng.getLat(),
                latLng.getLng());
    }

    /**
     * Rebuilds the item's symbol from the Marker's new drawable, keeping its hotspot; markers not
     * on the map get only the Marker update.
     */
    @Override
    public final void updateMarkerIcon(Marker marker, Drawable drawable) {

        marker.setMarker(drawable);
        MarkerItem markerItem = markerItems.get(marker);
        if (markerItem == null)
            return;
        // Hotspot names must match MarkerSymbol.HotspotPlace, as in addMarker.
        MarkerSymbol markerSymbol = new MarkerSymbol(
                AndroidGraphics.drawableToBitmap(marker.getDrawable()),
            MarkerSymbol.HotspotPlace.valueOf(marker.getHotspot().name())
        );
        markerItem.setMarker(markerSymbol);
    }

    @Override
    public OscimMap getMap() {
        return oscimMap;
    }

    /**
     * Returns the destination's map-area box, the same value as getMapBoundingBox, not the area
     * currently on screen; the position read here is not used.
     */
    public BoundingBox getVisibleBoundingBox() {
        MapPosition mapPosition = oscimMap.getMapPosition();
        return mapBoundingBox;
    }

    /**
     * Null when no map area was loaded at construction.
     */
    @Override
    public BoundingBox getMapBoundingBox() {
        return mapBoundingBox;
    }

    public void setScrollableAreaLimit(BoundingBox bb) {

    }

    public ChooseDestinationMapView getChooseDestinationMapView() {
        return chooseDestinationMapView;
    }

    public void setChooseDestinationMapView(ChooseDestinationMapView chooseDestinationMapView) {
        this.chooseDestinationMapView = chooseDestinationMapView;
    }

}
