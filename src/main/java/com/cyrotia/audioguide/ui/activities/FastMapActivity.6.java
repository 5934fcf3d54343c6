package com.cyrotia.audioguide.ui.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import c5.ActionUtils;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.data.transport.Leg;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.audioguide.ui.components.DistancePoiNotificationView;
import com.cyrotia.audioguide.ui.components.MapView;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.audioguide.ui.components.hotels.EditPanel;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;
import i7.PoiItem;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import app.listeners.ActivityNavigator;
import app.listeners.MarkerUpdateTask;
import app.ui.listeners.HelpItem;
import app.ui.listeners.Route2;
import app.ui.listeners.TransportStyles;
import app.prefs.AppPreferences;
import app.hotels.filter.TrackingPresenter;

public class FastMapActivity extends AGActionBarActivity implements OnChatItemClickListener, ActivityNavigator, RecognitionListener {

    public final MapEventListener activityCallback = new MapEventListener(this);

    public MapView mapView;

    public List<PoiItem> currentPois = new ArrayList<>();

    public Marker selectedMarker;
    public String selectedPoiId;
    public String allPoiIds;
    public ArrayList favoritePois;
    public boolean isInitialized;

    public boolean hasClusterablePois = false;

    public Button actionButton;
    public Button actionButton2;
    public LinearLayout bottomPanel;
    public TextView distanceText;
    public TextView buttonText;
    public LinearLayout bottomToolbarLayout;

    public FloatingActionButton addFab;
    public ArrayList helpItems;
    public ImageView favoritesIcon;
    public DistancePoiNotificationView distanceNotificationView;
    public EditPanel editPanel;
    public TrackingPresenter presenter;
    public RouteEditorPanel routeEditorPanel;
    public LatLng selectedPosition;
    public boolean clusteringEnabled = false;
    public AtomicBoolean isLoadingMarkers = new AtomicBoolean(false);
    public Bundle savedState;


    /**
     * draw on the map the POIs as markers
     *
     * @param currentPois  the POIs to draw
     * @param isBackground when true the markers are collected and handed to the main thread
     */
    public final void refreshMarkers(List<PoiItem> currentPois, boolean isBackground) {
        // A null list returns without clearing or redrawing anything.
        if (currentPois == null) {
            return;
        }
        // Computed over currentPois, not over the final list, and passed to every generated POI
        // drawable.
        hasClusterablePois = false;
        for (PoiItem currentPoi : currentPois) {
            if (ActionUtils.isClusterable(currentPoi)) {
                hasClusterablePois = true;
                break;
            }
        }

        final PoiItem distancePoi = AppData.getInstance().getDistancePoi();

        // Foreground calls redraw from scratch. Background calls only collect markers and hand
        // them over at the end.
        if (!isBackground) {
            mapView.clearMarkers();
        }

        List<Marker> markers = new ArrayList<Marker>();


        List<PoiItem> listToProcess = new ArrayList<PoiItem>();

        // Once isInitialized is set, only user and regular favorites are drawn and the currentPois
        // argument is ignored.
        if (isInitialized) {
            listToProcess.addAll(FavoritesHelper.getUserFavoritePois().values());
            listToProcess.addAll(FavoritesHelper.getFavoritePois().values());
        } else {
            if (!AppData.getInstance().isFavoritesMode()) {
                listToProcess.addAll(currentPois);
            } else {
                // The set drops POIs present in both the current list and the favorites, as judged
                // by PoiItem equality.
                Set<PoiItem> set = new HashSet<PoiItem>(currentPois);
                set.addAll(FavoritesHelper.getFavoritePois().values());
                listToProcess.addAll(set);
            }
        }

        // The distance POI is drawn even when it is in neither the current nor the favorite lists.
        if (distancePoi != null) {
            if (!listToProcess.contains(distancePoi)) {
                listToProcess.add(distancePoi);
            }
        }

        if (AppPreferences.instance.getHotelId() != null) {
            Poi hotel = AppData.getInstance().getHotelPoi();
            if (hotel != null) {
                PoiItem pi = new PoiItem(hotel);

                boolean havePosition = false;
                try {
                    // A position within 0.0001 degrees of 0 on both axes counts as missing, e.g.
                    // (0.00005, 0.00002), while (0, 30) is kept. Any exception while reading the
                    // position also means no position, so the hotel is not drawn.
                    havePosition = !(Math.abs(pi.position.getLat() - 0.0) < 0.0001) ||
                            !(Math.abs(pi.position.getLng() - 0.0) < 0.0001);
                } catch (Exception e) {
                    havePosition = false;
                }

                if (!listToProcess.contains(pi) && havePosition) {
                    listToProcess.add(pi);
                }
            }
        }

        Map<String, PoiItem> userFavoritePois = FavoritesHelper.getUserFavoritePois();

        Context ctx = AGApplication.context;


        for (PoiItem currentPoi : listToProcess) {
            if (currentPoi != null && currentPoi.isDisplayable()) {
                boolean isDistancePOI = distancePoi != null && distancePoi.getId().equals(currentPoi.getId());
                boolean isFavorite = false;


                // allPoiIds is searched as one string, so any id that appears inside it counts as
                // a favorite. When allPoiIds is null or empty, favoritePois must be non-null.
                if (allPoiIds != null && !allPoiIds.isEmpty()) {
                    isFavorite = allPoiIds.contains(currentPoi.getId());
                } else {
                    if (favoritePois.contains(currentPoi)) {
                        isFavorite = true;
                    }
                }

                Drawable img;

                if (currentPoi.getId().equals(selectedPoiId)) {
                    if (isDistancePOI) {
                        img = ctx.getResources().getDrawable(R.drawable.ic_map_base_point_selected_wrapper, null);
                    } else if (AppData.getInstance().isFavoritesMode() && !isFavorite && !currentPoi.getId().equals("hotel_location")) {
                        img = ctx.getResources().getDrawable(R.drawable.favorites_48_selected, null);
                    } else {

                        img = ResourceProvider.getInstance().provideDrawableSignForMarker(currentPoi, this, 2, false, userFavoritePois);
                    }
                } else {
                    if (isDistancePOI) {
                        img = ctx.getResources().getDrawable(R.drawable.ic_map_base_point_wrapper, null);
                    } else if (AppData.getInstance().isFavoritesMode() && !isFavorite && !currentPoi.getId().equals("hotel_location")) {
                        img = ctx.getResources().getDrawable(R.drawable.favorites_48, null);
                    } else {

                        // Unselected POIs prefer a cached photo and build a drawable only on a
                        // miss.
                        img = AppData.getInstance().getPhotoFromCache(currentPoi);
                        if (img == null) {
                            img = ActionUtils.createPoiDrawable(this, currentPoi, false, hasClusterablePois);
                        }
                    }
                }
                Marker m = new Marker(currentPoi.position);
                m.setAnchor(new PointF(0.0f, 0.0f));
                m.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
                m.setMarker(img);
                boolean clusterable;
                // Only favorites that are neither the distance POI nor the hotel can cluster. With
                // clustering enabled they must also pass ActionUtils.isClusterable.
                if (clusteringEnabled) {
                    clusterable = (!isDistancePOI && isFavorite && !currentPoi.getId().equals("hotel_location")) && ActionUtils.isClusterable(currentPoi);
                } else {
                    clusterable = (!isDistancePOI && isFavorite && !currentPoi.getId().equals("hotel_location"));
                }
                m.setClusterable(clusterable);
                m.setRelatedObject(currentPoi);
                // If no POI matches selectedPoiId, selectedMarker keeps its previous value.
                if (currentPoi.getId().equals(selectedPoiId)) {
                    selectedMarker = m;
                }
                {
                    if (isBackground) {
                        markers.add(m);
                    } else {
                        mapView.addMarker(m);
                    }
                }
            }
        }

        boolean addRouteEnd = selectedPosition != null && AppData.getInstance().isSettingRoute() &&
                AppData.getInstance().getPositionSelector() == null && AppData.getInstance().getDistancePoi() != null;
        // Drawing the route end pin consumes the loading flag. Any existing end marker is removed
        // first, so at most one pin stays registered in AppData.
        if ((selectedPosition != null && isLoadingMarkers.get()) || addRouteEnd) {
            isLoadingMarkers = new AtomicBoolean(false);
            if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
                mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
                AppData.getInstance().setCalculatedRouteEndMarker(null);
            }
            Marker m = new Marker(selectedPosition);
            Drawable d = ctx.getResources().getDrawable(R.drawable.redpinshadowed, null);
            // The cast requires the redpinshadowed drawable to be a bitmap.
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            int width = (int) getResources().getDimension(R.dimen.map_marker_selected_size);
            // Keeps the pin's aspect ratio: a 40x60 bitmap scaled to width 48 gets height 60*48/40
            // = 72. Multiplying before dividing limits integer truncation.
            int height = b.getHeight() * width / b.getWidth();
            Bitmap rs = Bitmap.createScaledBitmap(b, width, height, false);
            d = new BitmapDrawable(this.getResources(), rs);
            m.setAnchor(new PointF(0.0f, 0.0f));
            m.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
            m.setMarker(d);
            AppData.getInstance().setCalculatedRouteEndMarker(m);
            if (isBackground) {
                markers.add(m);
            } else {
                mapView.addMarker(m);
            }
        }
        // An edited user route takes precedence over a selected route, and its markers replace the
        // start and end points.
        if (AppData.getInstance().getEditedUserRoute() != null) {
            if (isBackground) {
                markers.addAll(routeEditorPanel.getMarkers());
            } else {
                for (Marker marker : routeEditorPanel.getMarkers()) {
                    mapView.addMarker(marker);
                }
            }
        } else if (AppData.getInstance().getSelectedRouteId() > 0) {
            if (isBackground) {
                markers.add(AppData.getInstance().getStartPoint());
                markers.add(AppData.getInstance().getEndPoint());
            } else {
                mapView.addMarker(AppData.getInstance().getStartPoint());
                mapView.addMarker(AppData.getInstance().getEndPoint());
            }
        }

        // Background results are posted to the main looper with MarkerUpdateTask.
        if (isBackground) {
            new Handler(Looper.getMainLooper()).post(new MarkerUpdateTask(this, markers));
        } else {
            clearTransportMarkers();
            mapView.invalidate();
        }
    }

    /**
     * update the my_position button icon to point the current mode of GPS tracking
     */
    public final void updateMyPositionButton() {
        // Returns quietly when the button is not set.
        if (actionButton2 == null) {
            return;
        }

        TrackingMode trackingMode = mapView.getUserLocationTrackingMode();
        int imageId;

        // FOLLOW and FOLLOW_BEARING have their own icons. Any other mode, including null, shows
        // the plain GPS icon.
        if (trackingMode == TrackingMode.FOLLOW) {
            imageId = R.drawable.ic_toolbar_gps_follow;

        } else if (trackingMode == TrackingMode.FOLLOW_BEARING) {

            imageId = R.drawable.ic_toolbar_gps_bearing;
        } else {

            imageId = R.drawable.ic_toolbar_gps;
        }

        actionButton2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(imageId), null, null);
        actionButton2.setText(R.string.my_position);
    }

    public final void drawTransportRoutes() {
        // Old paths and markers are removed from the map and the lists cleared before redrawing,
        // even when there is no itinerary, so repeated calls never stack lines.
        for (Route2 path : AppData.getInstance().getTransportPaths()) {
            mapView.removePath(path);
        }

        AppData.getInstance().getTransportPaths().clear();


        for (Marker marker : AppData.getInstance().getTransportMarkers()) {
            mapView.removeMarker(marker);
        }

        AppData.getInstance().getTransportMarkers().clear();


        if (AppData.getInstance().getCurrentItinerary() == null) {
            return;
        }

        for (Leg leg : AppData.getInstance().getCurrentItinerary().getLegs()) {
            Paint paint = new Paint();
            paint.setColor(TransportStyles.getLegColor(this, leg));
            // When a current leg is set, every other leg is dimmed to alpha 100 of 255.
            if (AppData.getInstance().getCurrentLeg() != null) {
                if (!AppData.getInstance().getCurrentLeg().equals(leg)) {
                    paint.setAlpha(100);
                }
            }
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10);
            paint.setStrokeCap(Paint.Cap.ROUND);

            // A leg's line runs from its from point, through its geometry points, to its to point.
            // The end points always get markers.
            ArrayList<LatLng> path = new ArrayList<>();
            path.add(new LatLng(leg.getFrom().getLat(), leg.getFrom().getLon()));
            AppData.getInstance().getTransportMarkers().add(createMarker(leg.getFrom().getLat(), leg.getFrom().getLon(), false));

            boolean isWalking = "WALK".equals(leg.getMode());

            String points = leg.getLegGeometry().getPoints();
            List<LatLng> legPoints = new ArrayList<>();
            if (points != null && !points.isEmpty()) {
                // Geometry comes either as plain text pairs after a "POINTS" prefix or as an
                // encoded polyline. Null or empty geometry leaves only the from and to points.
                if (points.startsWith("POINTS")) {
                    // "POINTS" followed by "lng lat" pairs separated by ';'
                    for (String pair : points.substring(6).split(";")) {
                        // Pairs are "lng lat". A pair that fails to split or parse is skipped, and
                        // the rest of the leg is kept.
                        try {
                            String[] coords = pair.split(" ");
                            double lat = Double.parseDouble(coords[1]);
                            double lng = Double.parseDouble(coords[0]);
                            legPoints.add(new LatLng(lat, lng));
                        } catch (Exception e) {
                            e.toString();
                        }
                    }
                } else {
                    // encoded polyline with a precision of 1e-5 degrees
                    int length = points.length();
                    int index = 0;
                    int lat = 0;
                    int lng = 0;
                    // Each pass reads one latitude delta and one longitude delta. lat and lng hold
                    // running sums, so every point is relative to the one before it. The string
                    // must end on a whole pair, because charAt throws past the end and nothing
                    // here catches it.
                    while (index < length) {
                        // Starting at 1 and subtracting 64 rather than 63 balance out. Each
                        // continuation chunk adds an extra 31 << shift, the final chunk is short
                        // by 1 << shift, and the initial 1 closes the gap, so result ends as the
                        // plain 5-bit sum.
                        int result = 1;
                        int shift = 0;
                        int chunk;
                        do {
                            chunk = points.charAt(index++) - 63 - 1;
                            result += chunk << shift;
                            shift += 5;
                        } while (chunk >= 31);
                        // The lowest bit is the sign: even results give positive halves and odd
                        // results are inverted. With one char, 'A' gives result 2 (delta +1), '@'
                        // gives 1 (delta -1) and '?' gives 0 (no change).
                        lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

                        result = 1;
                        shift = 0;
                        do {
                            chunk = points.charAt(index++) - 63 - 1;
                            result += chunk << shift;
                            shift += 5;
                        } while (chunk >= 31);
                        lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

                        // Sums are integers in units of 1e-5 degrees, so 5990000 becomes 59.9.
                        legPoints.add(new LatLng(lat * 1e-05, lng * 1e-05));
                    }
                }
            }

            for (LatLng latLng : legPoints) {
                path.add(latLng);

                // Walking legs get no marker per geometry point.
                if (!isWalking) {
                    AppData.getInstance().getTransportMarkers().add(createMarker(latLng.getLat(), latLng.getLng(), true));
                }
            }
            path.add(new LatLng(leg.getTo().getLat(), leg.getTo().getLon()));
            AppData.getInstance().getTransportMarkers().add(createMarker(leg.getTo().getLat(), leg.getTo().getLon(), false));

            Route2 transportPath = new Route2();
            transportPath.points = path;
            transportPath.paint = paint;
            transportPath.mode = leg.getMode();
            AppData.getInstance().getTransportPaths().add(transportPath);

            mapView.addPath(transportPath);

        }
        mapView.invalidate();

    }

    public final void enableFavoritesMode(boolean updateMarkers) {
        AppData.getInstance().setFavoritesMode(true);
        favoritesIcon.setActivated(true);
        favoritesIcon.invalidate();
        addFab.setVisibility(View.VISIBLE);
        // The hint toast shows only when there are neither favorite ids nor user favorites.
        if (FavoritesHelper.getFavoritePoiIds().isEmpty() && FavoritesHelper.getUserFavoritePois().isEmpty()) {
            AGActionBarActivity.showToast(this.getString(R.string.my_favorites_help));

        }
        if (updateMarkers) {
            showPois(currentPois);
        }
    }

    public final boolean isNearby(LatLng currentPosition, LatLng position) {
        // False when the current position is unknown, and position itself must be non-null. 15000
        // is compared directly against the value ActionUtils.distanceBetween returns.
        return currentPosition != null && ActionUtils.distanceBetween(currentPosition.getLat(), currentPosition.getLng(), position.getLat(), position.getLng()) < 15000;
    }
    /**
     * Load from the local databases all the POIs with the specified ids.
     *
     * @param listOfPoiIds the list of POI ids
     * @return the list of POI objects
     */
    public final List<PoiItem> loadPoisByIds(List<String> listOfPoiIds) {
        ArrayList<PoiItem> result = new ArrayList<PoiItem>();
        for (ILabelledImage image : GlobalSearchHelper.getFromDbsByIds(listOfPoiIds)) {
            // Every search result must be a NodeDocWrapper or the cast throws.
            PoiItem pi = new PoiItem((NodeDocWrapper) image);
            result.add(pi);
        }
        return result;
    }

    public final void disableFavoritesMode(boolean updateMarkers) {
        AppData.getInstance().setFavoritesMode(false);

        // Leaving favorites mode clears the selection in both this activity and AppData, except
        // when the hotel is selected.
        if (selectedPoiId != null && !selectedPoiId.equals("hotel_location")) {

            selectedPoiId = null;
            AppData.getInstance().setSelectedPoiId(selectedPoiId);
        }
        favoritesIcon.setActivated(false);
        favoritesIcon.invalidate();
        addFab.setVisibility(View.GONE);
        editPanel.hidePanel();
        if (updateMarkers) {
            showPois(currentPois);
        }
    }

    public final void initHelpItems() {
        // Built once, and a non-empty list is kept across calls.
        if (helpItems == null || helpItems.isEmpty()) {
            helpItems = new ArrayList<>();
            helpItems.add(new HelpItem(R.id.searchLL, 28, 28, 38, new int[][]{new int[]{0, 1}, new int[]{0, 2}, new int[]{0, 2}}, R.string.geo_map_filter_help_title, R.string.geo_map_filter_help_text));
            helpItems.add(new HelpItem(R.id.toolbar_button_followme, 28, 30, 48, new int[][]{new int[]{0, 2}, new int[]{0, 6}, new int[]{0, 2}}, R.string.geo_map_my_position_help_title, R.string.geo_map_my_position_help_text));
            helpItems.add(new HelpItem(R.id.zoomControls2_out, 18, 18, 28, new int[][]{new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}}, R.string.geo_map_zoom_help_title, R.string.geo_map_zoom_help_text));
            helpItems.add(new HelpItem(R.id.zoomControls2_in, 18, 18, 28, new int[][]{new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}}, R.string.geo_map_zoom_help_title, R.string.geo_map_zoom_help_text));
            helpItems.add(new HelpItem(R.id.bottom_toolbar_routes_LL, 28, 28, 38, new int[][]{new int[]{0, 5}, new int[]{0, 6}, new int[]{0, 3}}, R.string.geo_map_tours_help_title, R.string.geo_map_tours_help_text));
            helpItems.add(new HelpItem(R.id.bottom_toolbar_calc_route_LL, 28, 28, 42, new int[][]{new int[]{0, 5}, new int[]{0, 5}, new int[]{0, 6}}, R.string.geo_map_route_help_title, R.string.geo_map_route_help_text));
            helpItems.add(new HelpItem(R.id.bottom_toolbar_favorites_LL, 30, 30, 42, new int[][]{new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}}, R.string.geo_map_favorites_help_title, R.string.geo_map_favorites_help_text));
        }
    }

}
