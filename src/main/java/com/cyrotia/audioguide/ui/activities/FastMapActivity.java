package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.data.places.Address;
import com.cyrotia.audioguide.data.transport.Itinerary;
import com.cyrotia.audioguide.data.transport.Plan;
import com.cyrotia.audioguide.data.transport.TransportGraph;
import com.cyrotia.audioguide.data.transport.graphhopper.Graph;
import com.cyrotia.audioguide.data.transport.graphhopper.Leg;
import com.cyrotia.audioguide.data.transport.graphhopper.Path;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.audioguide.ui.components.DistancePoiNotificationView;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.audioguide.ui.components.MapView;
import com.cyrotia.audioguide.ui.components.PoiPictureView;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.audioguide.ui.components.StatisticsObject;
import com.cyrotia.audioguide.ui.components.TransportSettingsView;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbarForMap;
import com.cyrotia.audioguide.ui.components.hotels.EditPanel;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.BoundingBox;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import j$.time.Instant;
import j$.time.ZoneId;
import j$.time.ZonedDateTime;
import j$.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import events.ConnectionEvent;
import events.Event;
import events.EventListener;
import helpers.MapHelper;
import app.listeners.ActivityNavigator;
import app.listeners.ResultCallbacks;
import app.listeners.RouteListFragment;
import poi.PoiCollection;
import poi.PoiItem;
import routing.Route2;
import app.ui.listeners.RouteZoomCallback;
import routing.TransportUtils;
import utils.NetworkUtils;

public class FastMapActivity extends AGActionBarActivity implements OnChatItemClickListener, ActivityNavigator, RecognitionListener {
    public static boolean isGpsRequested;
    public static boolean isActive;
    public static List<Address> addressResults;
    public RelativeLayout mapContainer;
    public Button basePointButton;
    public Button basePointCancelButton;
    public TextView calcRouteTipText;
    public Marker selectedMarker;
    public LatLng routeEndPoint;
    public String selectedPoiId;
    public ArrayList helpItems;
    public String allPoiIds;
    public BottomToolbarForMap bottomToolbar;
    public RouteListFragment mapListFragment;
    public MapView mapView;
    public Node selectedNode;
    public Button pointEditButton;
    public Node endNode;
    public Button pointBackButton;
    public boolean isCalculatingRoute;
    public Button actionButton;
    public boolean isListeningForAddress;
    public Button secondActionButton;
    public SpeechRecognizer addressRecognizer;
    public LinearLayout bottomPanel;
    public SpeechRecognizer speechRecognizer;
    public Button addressButton;
    public Intent addressRecognitionIntent;
    public PoiPictureView poiPictureView;
    public Intent placeRecognitionIntent;
    public TextView lastSearchText;
    public FastMapActivity activity;
    public Button favoritesButton;
    public Button calcRouteButton;
    public LinearLayout bottomPanelLayout;
    public Dialog dialog;
    public TextView buttonText;
    public ImageView calcRouteIcon;
    public Button myLocationButton;
    public PoiCollection poiCollection;
    public LinearLayout transportPanel;
    public ImageView mapIcon;
    public Button helpButton;
    public ArrayList favoritePois;
    public LinearLayout distanceLayout;
    public MapArea mapArea;
    public TextView distanceText;
    public boolean hasLocationFix;
    public ImageView favoritesIcon;
    public boolean isSpeechActive;
    public LinearLayout helpPanel;
    public ImageView locationIcon;
    public Button transportButton;
    public StatisticsObject statistics;
    public Button transportCancelButton;
    public boolean isListening;
    public Button thirdActionButton;
    public LinearLayout bottomLayout;
    public Bundle savedState;
    public MapHelper mapHelper;
    public FilterViewFast filterView;
    public FloatingActionButton addFab;
    public EditPanel editPanel;
    public RouteEditorPanel routeEditorPanel;
    public DistancePoiNotificationView distanceNotificationView;
    public TransportSettingsView transportSettingsView;
    public List<PoiItem> currentPois = new ArrayList<>();
    public boolean followUser = true;
    public boolean fromGrid = false;
    public HandlerThread markersThread = new HandlerThread("updateMarkersTread");
    public Handler mainHandler = new Handler();
    public boolean filterOpen = false;
    public boolean clusteringEnabled = false;
    public Toast toast = null;
    public AtomicBoolean isLoadingMarkers = new AtomicBoolean(false);
    public boolean isFirstLoad = false;
    public boolean isInitialized = false;
    public final Runnable updateMarkersRunnable = new Runnable() {
        @Override
        public final void run() {
            refreshMarkers(currentPois, true);
        }
    };
    public boolean hasClusterablePois = false;
    public final EventListener connectionListener = new EventListener() {
        @Override
        public final void onEvent(Event event) {
            ConnectionEvent connectionEvent = (ConnectionEvent) event;
            // The listener can fire while these buttons are still unassigned; the null checks skip
            // refreshing them then.
            if (transportButton != null) {
                updateTransportButton();
            }
            if (calcRouteButton != null) {
                updateCalcRouteButton();
            }

            // The fallback calculateRoute() runs only when the connection state is not CONNECTED,
            // no network is available, and the offline router is not ready.
            if (!(connectionEvent.state.equals(ConnectionEvent.ConnectionState.CONNECTED))) {
                if (!NetworkUtils.isNetworkAvailable() && !GraphHopperHelper.getInstance().isReady())
                    calculateRoute();
            }
        }
    };
    public final MapEventListener mapEventListener = new MapEventListener(this);
    public long lastClickTime = 0L;
    public long lastUpdateTime = 0L;
    public String lastSearch = "";
    /**
     * Registration happens in a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started.
     */
    public ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ResultCallbacks(this, 1));

    /**
     * Switches the map's user tracking mode; with a null mode it cycles
     * FOLLOW -> FOLLOW_BEARING -> FOLLOW, starting from FOLLOW.
     */
    public static void applyTrackingMode(FastMapActivity activity, TrackingMode mode) {
        TrackingMode currentTrackingMode = activity.mapView.getUserLocationTrackingMode();
        Float bearing = null;

        if (mode == null) {
            if (currentTrackingMode == TrackingMode.FOLLOW) {
                mode = TrackingMode.FOLLOW_BEARING;
                // The location bearing is negated before being passed to the map animation.
                bearing = -NetworkUtils.locationManager.bearing;
            } else if (currentTrackingMode != null && currentTrackingMode != TrackingMode.NONE
                    && currentTrackingMode != TrackingMode.FOLLOW_BEARING) {
                // A tracking mode other than NONE, FOLLOW or FOLLOW_BEARING is kept unchanged when
                // no mode is requested.
                mode = currentTrackingMode;
            } else {
                mode = TrackingMode.FOLLOW;
                // A saved bearing of exactly 0 is treated as none, leaving bearing null.
                if (AppData.getInstance().getSavedBearing() != 0.0F) {
                    bearing = AppData.getInstance().getSavedBearing();
                }
            }
        }

        activity.mapView.setUserLocationTrackingMode(mode);
        activity.updateMyPositionButton();
        if (mode != TrackingMode.NONE) {
            // The map is re-centred only when a location is known. The animation lasts 1000 ms.
            if (NetworkUtils.locationManager.getLocation() != null) {
                activity.mapView.animateTo(NetworkUtils.locationManager.getLocation(), bearing, 1000);
            }
        }
    }

    public static void refreshRouteArea(FastMapActivity activity) {
        activity.mapView.removeRoute(AppData.getInstance().getRouteCalculationArea());
        activity.mapView.invalidate();
    }

    public final void startRouteSetting(boolean showHint) {
        // Transport mode is cleared first, so only one planning mode is active at a time.
        clearTransport();
        AppData.getInstance().setSettingRoute(true);
        if (showHint)
            showStatusText(R.string.calc_route_help);
        calcRouteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_close));
        buttonText.setText(R.string.route_button_cancel);
        // A null argument is passed, so drawCalculationArea uses its default area.
        drawCalculationArea(null);
        distanceNotificationView.updateView();
    }

    public final void startTransportSetting(boolean showHint) {
        // Route and transport modes are mutually exclusive. Entering transport mode clears the
        // route and any calculated route path.
        clearRoute();
        if (AppData.getInstance().getCalculatedRoutePath() != null) {
            mapView.removeRoute(AppData.getInstance().getCalculatedRoutePath());
            AppData.getInstance().setCalculatedRoutePath(null);
        }
        transportCancelButton.setVisibility(View.VISIBLE);
        AppData.getInstance().setSettingTransport(true);
        if (showHint && AppData.getInstance().getTransportStartPoint() == null)
            showStatusText(R.string.transport_start_point_tip);
        transportButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_toolbar_close_large), null, null);
        transportButton.setText(R.string.route_button_cancel);

        transportButton.setEnabled(true);
        transportButton.setAlpha(1f);
        mapView.invalidate();

        // Recalculates only when both points are set and no paths are cached, so re-entering the
        // mode does not send the request again.
        if (AppData.getInstance().getTransportStartPoint() != null && AppData.getInstance().getTransportEndPoint() != null) {
            if (AppData.getInstance().getTransportPaths() == null || AppData.getInstance().getTransportPaths().isEmpty()) {
                calculateTransportRoute();
            }
        }
    }

    public final void drawRoutePreview(List<LatLng> latLngs) {
        // The preview ignores zoom changes, so the callback is empty.
        mapView.showPath(latLngs, new RouteZoomCallback() {
            @Override
            public final void onZoomChanged(float zoomLevel) {
            }
        });
    }

    /**
     * Returns true when a start point is known, route setting is active, and the end point was
     * accepted. Otherwise it returns false and leaves the map as it was.
     */
    public final boolean setRouteEndPoint(LatLng position, boolean isSettingRoute) {
        if (isSettingRoute) {
            Route2 calculatedRoutePath = AppData.getInstance().getCalculatedRoutePath();
            if (calculatedRoutePath != null) {
                mapView.addRoute(calculatedRoutePath);
                mapView.invalidate();
            }
        }

        // An explicitly set distance location takes precedence over the current GPS position.
        LatLng startPoint = AppData.getInstance().getDistanceLocation();
        if (startPoint == null)
            startPoint = NetworkUtils.locationManager.getLatLng();
        if (startPoint != null && AppData.getInstance().isSettingRoute()) {
            // While re-setting the route the end point may be replaced even if a path already
            // exists. Otherwise a point is accepted only when no calculated path exists yet.
            if (AppData.getInstance().getCalculatedRoutePath() == null || isSettingRoute) {
                // A point outside the route-finding area around the start only triggers a warning;
                // the calculation still proceeds.
                if (!new com.cyrotia.audioguide.data.map.BoundingBox(getRouteFindingArea(startPoint)).contains(position)) {
                    showTimedDialog(5000L, getString(R.string.point_outside_area));
                }
                // When isSettingRoute is true, no new end marker is placed; the existing
                // calculated path was re-added above instead.
                if (!isSettingRoute) {
                if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
                    mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
                    AppData.getInstance().setCalculatedRouteEndMarker(null);
                }

                Marker marker = new Marker(position);
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.redpinshadowed)).getBitmap();
                int newMarkerSize = (int) getResources().getDimension(R.dimen.map_marker_selected_size);
                // Height is scaled to keep the pin's aspect ratio. For example, a 100x150 bitmap
                // at size 48 gives 150 * 48 / 100 = 72. The multiplication comes first so that
                // integer division does not truncate the ratio to 1.
                int newMarkerHeight = (bitmap.getHeight() * newMarkerSize / bitmap.getWidth());
                bitmap = Bitmap.createScaledBitmap(bitmap, newMarkerSize, newMarkerHeight, false);
                marker.setAnchor(new PointF(0.0f, 0.0f));
                marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
                marker.setMarker(new BitmapDrawable(getResources(), bitmap));
                mapView.addMarker(marker);
                AppData.getInstance().setCalculatedRouteEndMarker(marker);
                mapView.invalidate();
                // Stores a separate LatLng instance rather than the caller's object.
                routeEndPoint = new LatLng(position.getLat(), position.getLng());
                }
                // Transport points are seeded from this route only when neither has been set, so
                // earlier transport choices are never overwritten.
                if (AppData.getInstance().getTransportStartPoint() == null && AppData.getInstance().getTransportEndPoint() == null) {
                    AppData.getInstance().setTransportStartPoint(startPoint);
                    AppData.getInstance().setTransportEndPoint(position);
                }
                // If the offline router is not ready, no calculation starts, but the method still
                // returns true because the point was accepted.
                if (GraphHopperHelper.getInstance().isReady()) {
                    dialog = showWaitDialog(getString(R.string.wait_for_load));
                    hideStatusText();
                    buttonText.setText(R.string.route_button_cancel);
                    GraphHopperHelper.getInstance().calcPath(startPoint, position);
                }
                    return true;
            }
        }
        return false;
    }

    public final void calculateTransportRoute() {
        // The current leg is reset because it belonged to the itinerary being replaced.
        AppData.getInstance().setCurrentLeg(null);
        hideStatusText();
        // Previous transport routes and markers are removed before the start and end points are
        // checked, so the map is cleared even when no new calculation runs. getTransportPaths()
        // and getTransportMarkers() must not return null here.
        for (Route2 route : AppData.getInstance().getTransportPaths()) {
            mapView.removeRoute(route);
        }
        AppData.getInstance().getTransportPaths().clear();
        for (Marker marker : AppData.getInstance().getTransportMarkers()) {
            mapView.removeMarker(marker);
        }
        AppData.getInstance().getTransportMarkers().clear();
        LatLng start = AppData.getInstance().getTransportStartPoint();
        LatLng end = AppData.getInstance().getTransportEndPoint();
        if (start != null && end != null) {
            dialog = showWaitDialog(getString(R.string.wait_for_load));
            final HandlerThread thread = new HandlerThread("transportPathCalculatingTread");
            thread.start();
            final Handler handler = new Handler(thread.getLooper());
            // The HTTP request and graph calculation block, so they run on a dedicated
            // HandlerThread. Results come back to the main looper further down.
            handler.post(new java.lang.Runnable() {
                @Override
                public void run() {
                    // A start time of 0 means none has been chosen, so it defaults to 15 minutes
                    // after now.
                    if (AppData.getInstance().getTransportStartTime() == 0) {
                        // start 15 minutes from now
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        calendar.add(Calendar.MINUTE, 15);
                        calendar.setTimeZone(TimeZone.getDefault());
                        AppData.getInstance().setTransportStartTimeUTC(calendar.getTimeInMillis());
                    }

                    // Epoch millis are rendered in UTC so that the date and time strings agree
                    // with the ".000Z" suffix added to the request below.
                    ZonedDateTime startTime = Instant.ofEpochMilli(AppData.getInstance().getTransportStartTime()).atZone(ZoneId.of("UTC"));
                    TransportGraph transportGraph = null;
                    if (NetworkUtils.isNetworkAvailable()) {
                        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
                        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                        String timeText = startTime.format(timeFormatter);
                        String dateText = startTime.format(dateFormatter);
                        StringBuilder url = new StringBuilder("https://transit.example/route?point=");
                        url.append(start.getLat()).append(",").append(start.getLng())
                                .append("&point=").append(end.getLat()).append(",").append(end.getLng());
                        url.append(AppData.getInstance().getTransportFlags() == 254 ? ""
                                : "&pt.blocked_route_types=" + TransportUtils.getBlockedRouteTypes(AppData.getInstance().getTransportFlags()));
                        url.append("&pt.profile=true&pt.ignore_transfers=false&type=json&locale=ru-RU&key=&pt.earliest_departure_time=");
                        url.append(dateText).append("T").append(timeText).append(".000Z&elevation=false&profile=pt");
                        ResponseHolder holder = HttpRequestHelper.sendTransportHttpRequest(url.toString(), Graph.class);
                        // A non-null code in the response marks an error reply. Only replies
                        // without a code are used.
                        if (holder != null && holder.getResponse() != null
                                && ((Graph) holder.getResponse()).getCode() == null) {
                            Graph response = (Graph) holder.getResponse();
                            // drop walking-only paths and paths using disabled transport types
                            Iterator<Path> iterator = response.getPaths().iterator();
                            while (iterator.hasNext()) {
                                Path path = iterator.next();
                                if (path.getLegs().size() == 1
                                        && "walk".equals(((Leg) path.getLegs().get(0)).getType())) {
                                    iterator.remove();
                                    break;
                                }
                                for (Leg leg : path.getLegs()) {
                                    String legType = TransportUtils.getLegType(leg);
                                    if (!TransportUtils.isTypeAllowed(AppData.getInstance().getTransportFlags(), legType)) {
                                        // Break right after remove(): a second remove() on the
                                        // same element would throw IllegalStateException, and the
                                        // path is already rejected.
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }
                            // Filtering removed every path, so the request is repeated with only
                            // TransportUtils.getBlockedRouteTypes(2) as the blocked types. Its
                            // result is used only if one of its paths has exactly one leg;
                            // otherwise the graph stays null and "route not found" is shown.
                            if (response.getPaths().isEmpty()) {
                                // nothing left: ask again with only one route type blocked
                                StringBuilder retryUrl = new StringBuilder("https://transit.example/route?point=");
                                retryUrl.append(start.getLat()).append(",").append(start.getLng())
                                        .append("&point=").append(end.getLat()).append(",").append(end.getLng())
                                        .append("&pt.blocked_route_types=").append(TransportUtils.getBlockedRouteTypes(2))
                                        .append("&type=json&locale=ru-RU&key=&pt.earliest_departure_time=")
                                        .append(dateText).append("T").append(timeText)
                                        .append(".000Z&elevation=false&profile=pt");
                                ResponseHolder retryHolder = HttpRequestHelper.sendTransportHttpRequest(retryUrl.toString(), Graph.class);
                                if (retryHolder != null && retryHolder.getResponse() != null
                                        && ((Graph) retryHolder.getResponse()).getCode() == null) {
                                    Graph retryResponse = (Graph) retryHolder.getResponse();
                                    boolean hasSingleLegPath = false;
                                    for (Path path : retryResponse.getPaths()) {
                                        if (path.getLegs().size() == 1) {
                                            hasSingleLegPath = true;
                                            break;
                                        }
                                    }
                                    transportGraph = hasSingleLegPath ? TransportUtils.toTransportGraph(retryResponse) : null;
                                } else {
                                    transportGraph = TransportUtils.toTransportGraph(response);
                                }
                            } else {
                                transportGraph = TransportUtils.toTransportGraph(response);
                            }
                        }
                    } else if (GraphHopperHelper.getInstance().isReady()) {
                        transportGraph = GraphHopperHelper.getInstance().calculateTransportGraph(
                                start.getLat(), start.getLng(), end.getLat(), end.getLng(), startTime,
                                AppData.getInstance().getTransportFlags(),
                                ((AppData.getInstance().getTransportFlags() & 0x200) == 512),
                                "en");
                    }
                    final TransportGraph finalTransportGraph = transportGraph;
                    // Views and the dialog may only be touched on the UI thread, so the result is
                    // posted to the main looper rather than applied here.
                    final Handler mainHandler = new Handler(getMainLooper());
                    mainHandler.post(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            // If the user left transport mode while the request was running, the
                            // result is dropped. The wait dialog is still dismissed.
                            if (AppData.getInstance().isSettingTransport()) {
                                if (finalTransportGraph != null && finalTransportGraph.getPlan() != null) {
                                    Plan plan = finalTransportGraph.getPlan();
                                    transportSettingsView.setPlan(plan);

                                    // Only the first itinerary is selected and drawn. With an
                                    // empty itinerary list, the plan is shown but the current
                                    // itinerary is left as it was.
                                    if (plan.getItineraries().size() > 0) {
                                        AppData.getInstance().setCurrentItinerary((Itinerary) plan.getItineraries().get(0));
                                        drawTransportRoutes();
                                    }
                                } else {
                                    showTimedDialog(3000L, getString(R.string.could_not_find_route));
                                    transportSettingsView.setPlan(null);
                                    AppData.getInstance().setCurrentItinerary(null);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // Without both end points there is nothing to plan, so the settings view is cleared.
            transportSettingsView.setPlan(null);
        }
    }

}
