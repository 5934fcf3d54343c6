package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import actions.ActionUtils;
import adapters.TagAdapter;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperDataLoadedListener;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperEventListener;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.audioguide.ui.components.DistancePoiNotificationView;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.audioguide.ui.components.MapView;
import com.cyrotia.audioguide.ui.components.PoiPictureView;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.audioguide.ui.components.TransportSettingsView;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbarForMap;
import com.cyrotia.audioguide.ui.components.hotels.EditPanel;
import com.cyrotia.mtg.model.mobile.BoundingBox;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import dialogs.DialogBuilders;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import logging.Logger;
import app.ui.listeners.HelpItem;
import app.ui.listeners.Route2;
import app.ui.listeners.SearchTextWatcher;
import maps.SearchWordTextWatcher;
import app.ui.listeners.TagSelectListener;
import network.NetworkUtils;
import poi.PoiItem;
import app.prefs.AppPreferences;
import registry.PoiIdRegistry;
import app.listeners.ActivityNavigator;
import app.listeners.RouteCalculationListener;
import app.listeners.RouteListFragment;
import tips.TipBuilder;
import tips.TipView;
import utils.BitmapDecoder;

public class FastMapActivity extends AGActionBarActivity implements OnChatItemClickListener, ActivityNavigator, RecognitionListener {
    public static boolean isGpsRequested;
    public MapView mapView;
    public ArrayList favoritePois;// list of poi added to the favorites
    public EditPanel editPanel;
    public String allPoiIds;// all POI ids in one string
    public ImageView calcRouteIcon;
    public Marker selectedMarker;
    public Dialog dialog;
    public ArrayList helpItems;
    public boolean followUser = true;
    public RouteListFragment mapListFragment;
    public Button basePointButton;
    public Button basePointCancelButton;
    public Button routeButton;
    public Button transportButton;
    public Button transportCancelButton;
    public LatLng selectedPosition;
    public TextView distanceText;
    public TextView buttonText;
    public LinearLayout bottomPanel;
    public RelativeLayout transportPanel;
    public boolean filterOpen = false;
    public DistancePoiNotificationView distanceNotificationView;
    public RouteEditorPanel routeEditorPanel;
    public LinearLayout bottomToolbarLayout;
    public BottomToolbarForMap bottomToolbar;
    public PoiPictureView poiPictureView;
    public FilterViewFast filterView;
    public boolean hasClusterablePois = false;
    public Button helpButton;
    public LinearLayout helpPanel;
    public Button calcRouteButton;
    public String selectedPoiId;// id of the selected POI, also kept in AppData
    public TextView calcRouteTipText;
    public Button actionButton2;
    public ImageView favoritesIcon;
    public Button favoritesButton;
    public Bundle savedState;
    public TransportSettingsView transportSettingsView;
    public final MapEventListener activityCallback = new MapEventListener(this);

    public final void clearRoute() {
        AppData.getInstance().setSettingRoute(false);

        hideStatusText();
        calcRouteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_calc_route));
        buttonText.setText(R.string.route);

        if (AppData.getInstance().getCalculatedRoutePath() != null) {
            AppData.getInstance().setCalculatedRoutePath(null);
        }

        mapView.clearRoutes();
        if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
            mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
            AppData.getInstance().setCalculatedRouteEndMarker(null);
        }

        // Removes the calculation-area outline drawn by drawCalculationArea.
        mapView.removeRoute(AppData.getInstance().getRouteCalculationArea());
        mapView.invalidate();
        distanceNotificationView.setVisibility(View.GONE);
        mapView.invalidate();

        // Resetting the selected position means the next route starts from a fresh selection.
        selectedPosition = null;
    }

    public final void clearTransport() {
        // Routes and markers are removed from the map before their lists are cleared. Clearing
        // first would leave them drawn.
        for (Route2 r : AppData.getInstance().getTransportPaths()) {
            mapView.removeRoute(r);
        }

        AppData.getInstance().getTransportPaths().clear();
        for (Marker m : AppData.getInstance().getTransportMarkers()) {
            mapView.removeMarker(m);
        }

        AppData.getInstance().getTransportMarkers().clear();
        transportCancelButton.setVisibility(View.GONE);
        AppData.getInstance().setSettingTransport(false);
        AppData.getInstance().setTransportStartPoint(null);
        AppData.getInstance().setTransportEndPoint(null);
        // Markers are removed from the map before their references are dropped from AppData.
        mapView.removeMarker(AppData.getInstance().getTransportStartMarker());
        AppData.getInstance().setTransportStartMarker(null);
        mapView.removeMarker(AppData.getInstance().getTransportEndMarker());
        AppData.getInstance().setTransportEndMarker(null);
        AppData.getInstance().resetTransportFlags();
        AppData.getInstance().setTransportStartTime(0L);
        transportPanel.setVisibility(View.GONE);
        hideStatusText();
        transportButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_toolbar_transport_wrapper), null, null);
        transportButton.setText(R.string.transport_title);
        // Called after the title and icon are reset so it starts from the default state.
        updateTransportButton();
        transportSettingsView.setPlan(null);

        mapView.invalidate();
    }

    /**
     * lat and lon must not be null, because unboxing them throws a NullPointerException.
     */
    public final Marker createMarker(Double lat, Double lon, boolean start) {
        Marker marker = new Marker(new LatLng(lat.doubleValue(), lon.doubleValue()));
        marker.setAnchor(new PointF(0.0F, 0.0F));
        Drawable icon = getRoutePointIcon(start);
        marker.setHotspot(Marker.HotspotPlace.CENTER);
        marker.setMarker(icon);
        mapView.addMarker(marker);
        mapView.invalidate();
        return marker;
    }

    public final void drawCalculationArea(LatLng currentPoint) {
        // A null point falls back to the distance location.
        if (currentPoint == null) {
            currentPoint = AppData.getInstance().getDistanceLocation();
        }
        BoundingBox box = getRouteFindingArea(currentPoint);
        // When no area exists nothing is drawn and the stored area is left unchanged.
        if (box != null) {
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.color_green));
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8.0f);
            Route2 route = new Route2();
            route.paint = paint;
            // Five points trace the box NW, NE, SE, SW and back to NW, closing the outline.
            route.addPoint(new LatLng(box.getNorth(), box.getWest()));
            route.addPoint(new LatLng(box.getNorth(), box.getEast()));

            route.addPoint(new LatLng(box.getSouth(), box.getEast()));
            route.addPoint(new LatLng(box.getSouth(), box.getWest()));
            route.addPoint(new LatLng(box.getNorth(), box.getWest()));
            // Kept in AppData so clearRoute can remove this outline later.
            AppData.getInstance().setRouteCalculationArea(route);
            mapView.addRoute(route);
        }
    }

    public final void openSearch(MotionEvent ev) {
        if (!this.followUser) {
            closeMyRoutes();
        }

        ((ImageView) this.findViewById(R.id.search)).setAlpha(0.3F);
        // Returning when the filter is already open keeps a second call from adding another pair
        // of text watchers below.
        if (this.filterView.getVisibility() == View.VISIBLE) {
            return;
        }
        this.filterOpen = false;
        this.poiPictureView.reset();
        // A null event opens the filter directly. Otherwise only ACTION_DOWN (0) opens it.
        if (ev == null || ev.getAction() == 0) {
            FilterViewFast filter = this.filterView;
            filter.mapActivity.bottomToolbar.setVisibility(View.GONE);
            filter.setVisibility(View.VISIBLE);
            AppData appData = AppData.getInstance();
            String searchedAddress = AppPreferences.instance.prefs.getString("searched_address_on_map", "");
            Set storedAddresses = android.support.v4.media.session.b_2.i(AppPreferences.instance.prefs, "stored_addresses_on_map");
            // Both address buttons stay dimmed unless a stored address for the current destination
            // is restored below.
            filter.storedAddressesButton.setAlpha(0.3F);
            filter.addressSearchButton.setAlpha(0.3F);
            try {
                // the searched address is kept as "<destination id>@@<address>"
                if (searchedAddress.contains("@@")) {
                    // "d1@@Main St" gives ["d1", "Main St"]. "d1@@" gives one element, because
                    // split drops trailing empty strings, so parts[1] throws and the catch below
                    // leaves the address empty.
                    String[] parts = searchedAddress.split("@@");
                    // An address stored for another destination is not restored.
                    if (!parts[1].trim().isEmpty() && parts[0].equals(AppPreferences.instance.getDestinationId())) {
                        filter.addressInput.setText(parts[1].trim());
                        filter.addressSearchButton.setAlpha(1.0F);
                        if (!storedAddresses.isEmpty()) {
                            filter.storedAddressesButton.setAlpha(1.0F);
                            FastMapActivity mapActivity = filter.mapActivity;
                            if (mapActivity != null) {
                                mapActivity.updateStoredAddresses(false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // a malformed stored address is ignored
            }
            // The address text is restored above before its watcher is added, so restoring it does
            // not trigger the watcher.
            filter.addressInput.addTextChangedListener(new SearchTextWatcher(filter));
            filter.searchInput.addTextChangedListener(new SearchWordTextWatcher(filter, appData));
            // Set after the watcher is attached, so the restored search word passes through
            // SearchWordTextWatcher.
            filter.searchInput.setText(appData.getMapSearchWordFilter());
            TagAdapter adapter = filter.tagAdapter = new TagAdapter(filter.tagList, new TagSelectListener(filter, appData), filter.getResources().getConfiguration().orientation);
            filter.tagListView.setAdapter(adapter);
        }
    }

    public final void exitMap() {
        // The route is always cleared, but transport only while transport is being set.
        clearRoute();
        if (AppData.getInstance().isSettingTransport()) {
            clearTransport();
        }
        // Tracker data is moved before the activity finishes.
        UserCacheDb.getInstance(this).moveTrackerDataToUserDb();
        super.onBackPressed();
        isPlaying = true;
        NetworkUtils.state.mapClosed = true;
    }

    public final void calculateRoute() {
        Map<String, String> citiesViewMode = AppPreferences.instance.getStringMap("citiesViewMode");
        String did = AppPreferences.instance.getDestinationId();
        HashMap<String, String> cities = (HashMap<String, String>) citiesViewMode;

        boolean hasGraph = false;

        // A destination with no entry in citiesViewMode gets the fallback listener below.
        if (cities.get(did) != null) {
            try {
                // Only a stored value of 10 or more loads the graph. A value that is not a number
                // throws here and is logged below, leaving hasGraph false so the fallback listener
                // is installed.
                if (Integer.parseInt(cities.get(did)) >= 10) {
                    // hasGraph is set before loading starts, so an exception thrown by
                    // loadGraphStorage still skips the fallback listener.
                    hasGraph = true;
                    // The current subdestination is used when set. The one derived from the user's
                    // position is used only when it is null.
                    GraphHopperHelper.getInstance().loadGraphStorage(new GraphHoperDataLoadedListener() {
                        @Override
                        public void onDataLoaded() {
                            // The route calculation listener is attached only after the graph data
                            // has loaded.
                            GraphHopperHelper.getInstance().setGraphHopperEventListener(new RouteCalculationListener(FastMapActivity.this));
                        }
                    }, AppData.getInstance().getCurrentSubdestinationId() == null
                            ? GraphHopperHelper.getInstance().getSubdestinationIdByUserPosition()
                            : AppData.getInstance().getCurrentSubdestinationId());
                }
            } catch (Exception e) {
                Logger.error("FastMapActivity", "Exception!!!", e);
            }
        }

        // Fallback listener, installed only when no graph load was started above.
        if (!hasGraph) {
            GraphHopperHelper.getInstance().setGraphHopperEventListener(new GraphHoperEventListener() {
                @Override
                public void onDataLoadingFinished() {
                    refreshMarkers();
                    updateTransportButton();
                }

                @Override
                public void onPathCalculated(ArrayList<LatLng> positions, double distance, long duration) {
                    // The progress dialog is nulled after dismissing so a later result does not
                    // dismiss it again.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    // The previous route line is taken off the map whether or not a new path was
                    // found.
                    if (AppData.getInstance().getCalculatedRoutePath() != null) {
                        mapView.removeRoute(AppData.getInstance().getCalculatedRoutePath());
                    }
                    if (positions == null) {
                        // Shown for 3000 ms, three seconds.
                        showTimedDialog(3000L, getString(R.string.could_not_find_route));
                    } else {
                        Route2 myRoute = new Route2();
                        myRoute.points = positions;
                        Paint paint = new Paint();
                        paint.setColor(getResources().getColor(R.color.color_violet));
                        paint.setAntiAlias(true);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(10.0f);
                        myRoute.paint = paint;

                        AppData.getInstance().setCalculatedRoutePath(myRoute);
                        mapView.addRoute(myRoute);
                        mapView.invalidate();
                        showInfoDialog(getString(R.string.route_distance) + " " + BitmapDecoder.formatDistance(distance) + "\n\n" + getString(R.string.successful_route_construction));
                    }
                }
            }

            );
        }
    }

    public final void showTutorial(final int i) {
        // The bounds check ends the tutorial chain once i passes the last help item.
        if (helpItems != null && i > -1 && i < helpItems.size()) {
            try {
                View view = findViewById(((HelpItem) helpItems.get(i)).viewId);
                // Help items whose view is hidden or gone are skipped, and the next item is tried.
                if (view != null && view.getVisibility() != View.GONE && view.getVisibility() != View.INVISIBLE) {
                    int textSize = 24;
                    int cornerSize = 20;
                    // Sizes by device class: 1 gives 22/18, 0 gives 20/16, any other class gives
                    // 24/20. cornerSize is passed as the body text size.
                    if (deviceSizeClass == 1) {
                        textSize = 22;
                        cornerSize = 18;
                    } else if (deviceSizeClass == 0) {
                        cornerSize = 16;
                        textSize = 20;
                    }

                    float density = displayMetrics.density;
                    // Entry 0 is used as the corner radius. Entries 1 and 2 are scaled from dp to
                    // pixels, e.g. 100 at density 2.0 gives 200.
                    int buttonResource = ((Integer[]) ((HelpItem) this.helpItems.get(i)).sizesByDeviceClass.get(deviceSizeClass))[0];
                    int v2 = (int) ((float) ((Integer[]) ((HelpItem) this.helpItems.get(i)).sizesByDeviceClass.get(deviceSizeClass))[1] * density);
                    int v6 = (int) ((float) ((Integer[]) ((HelpItem) this.helpItems.get(i)).sizesByDeviceClass.get(deviceSizeClass))[2] * density);
                    TipBuilder tipBuilder = TipBuilder.create(
                            view,
                            getString(((HelpItem) helpItems.get(i)).titleResId),
                            getString(((HelpItem) helpItems.get(i)).textResId),
                            v2,
                            v6);

                    tipBuilder.backgroundColor = R.color.color_blue_true;
                    tipBuilder.applyDefaults();
                    tipBuilder.titleColor = R.color.color_white_true;
                    tipBuilder.setTitleSize(textSize);
                    tipBuilder.textColor = R.color.color_white_true;
                    tipBuilder.setTypeface(Typeface.SANS_SERIF);
                    tipBuilder.setTextSize(cornerSize);
                    tipBuilder.buttonColor = R.color.color_white_true;
                    tipBuilder.outsideTouchable = true;
                    tipBuilder.shadowed = false;
                    tipBuilder.rounded = true;
                    tipBuilder.centered = true;
                    tipBuilder.cornerRadius = buttonResource;
                    TipView.show(this, tipBuilder, new TipView.TipListener() {
                        @Override
                        public void onDismissed(TipView tipView, boolean cancelled) {
                            tipView.hide(true);
                            // A cancelled tip ends the tour. Only a normal dismissal moves on to
                            // the next item.
                            if (!cancelled) {
                                showTutorial(i + 1);
                            }

                        }
                    });
                } else {
                    // skip help items whose view is not shown
                    showTutorial(i + 1);
                }
            } catch (Exception e) {
                Logger.error("FastMapActivity", "Exception!!!", e);
                // A failing item is skipped so the rest of the tutorial still runs.
                showTutorial(i + 1);
            }
        }

    }

    public final void setSelectedMarker(Marker marker) {
        // The previously selected marker first gets its unselected icon back. Priority is base
        // point, then favourites mode, then the regular POI icon.
        if (this.selectedMarker != null) {
            Object r = selectedMarker.getRelatedObject();
            if (r instanceof PoiItem) {
                if (AppData.getInstance().getDistancePoi() != null && ((PoiItem) r).getId().equals(AppData.getInstance().getDistancePoi().getId())) {
                    this.mapView.setMarkerIcon(this.selectedMarker, getResources().getDrawable(R.drawable.ic_map_base_point_wrapper, null));
                } else if (AppData.getInstance().isFavoritesMode() && !((PoiItem) r).getId().equals("hotel_location")) {
                    // allPoiIds is one string, so this is a substring test: an id that appears
                    // inside a longer id counts as present.
                    if (this.allPoiIds != null && !this.allPoiIds.isEmpty()) {
                        // Only markers whose id is absent get the favourites icon. The others keep
                        // their current icon.
                        if (!this.allPoiIds.contains(((PoiItem) r).getId())) {
                            this.mapView.setMarkerIcon(this.selectedMarker, getResources().getDrawable(R.drawable.favorites_48, null));
                        }
                    } else if (!this.favoritePois.contains(r)) {
                        this.mapView.setMarkerIcon(this.selectedMarker, getResources().getDrawable(R.drawable.favorites_48, null));
                    }
                } else {
                    PoiItem poiItem = (PoiItem) r;
                    // A cached photo is preferred over a generated POI icon.
                    Drawable prevMarkerDrawable = AppData.getInstance().getPhotoFromCache(poiItem);
                    if (prevMarkerDrawable == null) {
                        prevMarkerDrawable = ActionUtils.getPoiIcon(this, poiItem, false, hasClusterablePois);
                    }

                    this.mapView.setMarkerIcon(this.selectedMarker, prevMarkerDrawable);
                }
            } else if (r instanceof Point) {
                Drawable icon = getRoutePointIcon(false);
                this.mapView.setMarkerIcon(this.selectedMarker, icon);
            } else {
                // Related objects that are neither a PoiItem nor a Point fall back to the
                // attractions icon.
                this.mapView.setMarkerIcon(this.selectedMarker, this.getResources().getDrawable(R.drawable.attractions_48, null));
            }
        }

        // The new marker is stored only after the old one has been reset, so both can be restyled
        // in one call.
        this.selectedMarker = marker;
        if (this.selectedMarker != null) {
            Object r = selectedMarker.getRelatedObject();
            final PoiItem poi;
            if (r instanceof PoiItem) {
                poi = (PoiItem) this.selectedMarker.getRelatedObject();
                selectedPoiId = poi.getId();
                // The selected id is kept both here and in AppData.
                AppData.getInstance().setSelectedPoiId(selectedPoiId);
                if (AppData.getInstance().getDistancePoi() != null && ((PoiItem) r).getId().equals(AppData.getInstance().getDistancePoi().getId())) {
                    this.mapView.setMarkerIcon(this.selectedMarker, this.getResources().getDrawable(R.drawable.ic_map_base_point_selected_wrapper, null));
                } else if (AppData.getInstance().isFavoritesMode() && !((PoiItem) r).getId().equals("hotel_location")) {
                    if (this.allPoiIds != null && !this.allPoiIds.isEmpty()) {
                        if (!this.allPoiIds.contains(((PoiItem) r).getId())) {
                            this.mapView.setMarkerIcon(this.selectedMarker, this.getResources().getDrawable(R.drawable.favorites_48_selected, null));
                        }
                    } else if (!this.favoritePois.contains(r)) {
                        this.mapView.setMarkerIcon(this.selectedMarker, this.getResources().getDrawable(R.drawable.favorites_48_selected, null));
                    }
                } else {
                    // With clusterable POIs, ids in PoiIdRegistry get sign drawable variant 2 and
                    // other ids get the selected POI icon. Without clusterable POIs, variant 2 is
                    // always used.
                    Drawable icon = this.hasClusterablePois ? (!PoiIdRegistry.getIds().contains(poi.getId()) ? ActionUtils.getPoiIcon(this, poi, true, true) : ResourceProvider.getInstance().provideDrawableSignForMarker(poi, this, 2)) : ResourceProvider.getInstance().provideDrawableSignForMarker(poi, this, 2);
                    this.mapView.setMarkerIcon(this.selectedMarker, icon);
                }
            } else if (r instanceof Point) {
                Drawable icon2 = getRoutePointIcon(true);
                this.mapView.setMarkerIcon(this.selectedMarker, icon2);
            }
        }

        // Redrawn once at the end, also when a null marker only deselects.
        this.mapView.invalidate();
    }

    public final void showBasePointDialog(final PoiItem c) {
        Dialog dialog;
        // Only a POI with a route-finding area can become the base point. Otherwise a message
        // dialog explains it cannot.
        if (this.getRouteFindingArea(c.location) != null) {
            String question = this.getResources().getString(R.string.base_point_dialog_set);
            dialog = DialogBuilders.DialogFactory.INSTANCE.createConfirmDialog(
                    editPanel.getContext(),
                    "", question, editPanel.getContext().getString(R.string.going_on),
                    editPanel.getContext().getString(R.string.text_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The base point is set before the route is cleared and the markers
                            // refreshed, so the new base-point icon is drawn and the old route is
                            // gone.
                            AppData.getInstance().setDistancePoi(c);
                            clearRoute();
                            refreshMarkers();
                            refreshPoiList();
                        }
                    }, null, R.layout.alert_dialog_planning);
        } else {
            dialog = DialogBuilders.DialogFactory.INSTANCE.createMessageDialog(this, R.string.attention, R.string.sorry_can_not_be_base_point, R.string.close, new CloseDialogListener());
        }

        dialog.show();
    }
}
