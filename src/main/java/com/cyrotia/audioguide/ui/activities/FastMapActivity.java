/*
 * Runs a map screen: POI markers, search by word, tag or spoken address, walking routes, public
 * transport trips, favourite points, user routes and position tracking. onCreate prepares two
 * speech recognizers, then either asks to turn location on or calls initMapScreen, which finds the
 * views, picks POIs from the intent extras, draws them and installs listeners. Map and marker taps
 * go first to a pending position selector, then to walking-route setting, then to transport
 * setting, else to POI details or zooming in. The transport search runs on a worker thread and is
 * drawn back on the main one. State lives mostly in AppData, AppPreferences and static fields, so
 * it survives recreation.
 */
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperDataLoadedListener;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperEventListener;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.places.AddressContainer;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.data.sqllite.HotelDAO;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.model.StructureNode;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.time.format.FormatStyle;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import events.ConnectionEvent;
import events.BusEvent;
import events.EventListener;
import app.listeners.ActivityNavigator;
import app.listeners.ResultCallbacks;
import app.listeners.RouteListFragment;
import poi.PoiItem;
import app.ui.listeners.RouteZoomCallback;
import routing.TransportUtils;
import utils.NetworkUtils;
import adapters.TagAdapter;
import app.hotels.filter.ChatPopupMenu;
import app.hotels.filter.ChatPopupMenuItem;
import app.listeners.DispatchClickListener;
import app.listeners.EditRoutePointClickListener;
import app.listeners.FastMapMapTouchHandler;
import app.listeners.FastMapRetryListener;
import app.listeners.FastMapTouchListener;
import app.listeners.MapActionTouchListener;
import app.listeners.MapHomeTouchListener;
import app.listeners.MapModeTouchListener;
import app.listeners.MapPointEditListener;
import app.listeners.MapPointEditModeListener;
import app.listeners.MapPointRemoveListener;
import app.listeners.MarkerFilter;
import app.listeners.MarkerUpdateTask;
import app.listeners.PopupMenuTouchListener;
import app.listeners.RemovePointClickListener;
import app.listeners.RouteCalculationListener;
import app.listeners.RouteMapFragment;
import app.prefs.AppPreferences;
import app.ui.listeners.DistancePoiChangeListener;
import app.ui.listeners.FilterResultReadyListener;
import app.ui.listeners.HelpItem;
import app.ui.listeners.Route2;
import app.ui.listeners.SearchTextWatcher;
import app.ui.listeners.TagSelectListener;
import app.ui.listeners.TransportStyles;
import bus.EventBus;
import callbacks.ThumbnailClickListener;
import audio.BackgroundMusicController;
import dialogs.DialogFactory;
import location.DelayScheduler;
import items.PoiMedia;
import logging.Logger;
import maps.SearchWordTextWatcher;
import registry.PoiIdRegistry;
import routes.GuideRoute;
import routes.Route;
import repository.ItemRepository;
import tips.TipBuilder;
import tips.TipView;
import utils.ActionUtils;
import utils.BitmapDecoder;
import bus.RouteHolder;
import events.RouteChangedEvent;

/**
 * Registered as RecognitionListener for both speechRecognizer and addressRecognizer. The callbacks
 * cannot tell which of the two reported, so onResults and onError go by the isCalculatingRoute and
 * isListeningForAddress flags instead.
 */
public class FastMapActivity extends AGActionBarActivity implements OnChatItemClickListener, ActivityNavigator, RecognitionListener {
    /**
     * Static flag read in onStart: when set, it is cleared and the filter view reruns its filter
     * through scheduleFilter.
     */
    public static boolean isGpsRequested;
    public static boolean isActive;
    /**
     * Static address search result, shared by all instances. onCreate empties it, or creates it,
     * and may put back one stored address. searchWord_Address replaces it from its worker thread
     * with a list of at most one address, or with null when nothing matches. updateAddressView and
     * hideFilter_Address read only its first entry.
     */
    public static List<Address> addressResults;
    public RelativeLayout mapContainer;
    public Button basePointButton;//toolbar_button_settings
    public Button basePointCancelButton;
    public TextView calcRouteTipText;
    /**
     * setSelectedMarker gives this marker its normal icon back before pointing it elsewhere, and
     * refreshMarkers repoints it at the newly built marker whose POI id equals selectedPoiId.
     */
    public Marker selectedMarker; // выбранная метка
    /**
     * End point of the walking route being set. onSaveInstanceState writes it as selPosLat and
     * selPosLng, and initMapScreen reads them back, treating a 0 latitude or 0 longitude as no
     * position. clearRoute sets it to null.
     */
    public LatLng selectedPosition;
    public String selectedPoiId;// id of the selected POI, also kept in AppData
    public ArrayList helpItems;
    /**
     * When non-null and non-empty, refreshMarkers, setSelectedMarker and the favourites button
     * split this string on commas and look the POI id up in it to decide favourite status;
     * otherwise they fall back to favoritePois. initMapScreen fills it only when the screen opens
     * without a POI list and outside the favourites view.
     */
    public String allPoiIds;// all POI ids in one string
    public BottomToolbarForMap bottomToolbar;
    public RouteListFragment mapListFragment;
    public MapView mapView;
    public Node selectedNode;
    public Button pointEditButton;
    public Node endNode;
    public Button pointBackButton;
    /**
     * Serves as the listening flag of speechRecognizer. It is set when that recognizer starts and
     * cleared on its results, on errors and on a denied microphone permission. While it is set,
     * the address microphone button does nothing and onResults puts the text into the word search
     * field.
     */
    public boolean isCalculatingRoute;
    public Button actionButton;//toolbar_button_back
    /**
     * Listening flag of addressRecognizer. While it is set, the word microphone button does
     * nothing, and onResults sends the text to the address field and starts searchWord_Address.
     */
    public boolean isListeningForAddress;
    public Button actionButton2;
    public SpeechRecognizer addressRecognizer;
    public LinearLayout bottomPanel;
    public SpeechRecognizer speechRecognizer;
    public Button addressButton;
    public Intent addressRecognitionIntent;
    public PoiPictureView poiPictureView;
    public Intent placeRecognitionIntent;
    public TextView lastSearchText;
    public FastMapActivity activity;
    public Button favoritesButton;//toolbar_button_favorites
    public Button calcRouteButton;
    public LinearLayout bottomPanelLayout;
    public Dialog dialog;
    public TextView buttonText;
    public ImageView calcRouteIcon;//bottom_toolbar_calc_route_IV
    public Button myLocationButton;
    public RelativeLayout transportPanel;
    public ImageView mapIcon;
    public Button helpButton;
    /**
     * Assigned by initMapScreen only inside the mapArea branch or when a nodeList extra is
     * present. The favourite checks that call contains on it when allPoiIds is empty depend on one
     * of those assignments having run.
     */
    public ArrayList favoritePois;// list of poi added to the favorites
    public LinearLayout distanceLayout;
    public MapArea mapArea;
    public TextView distanceText;
    /**
     * Marks that hideFilter_Address has already drawn the found address as a marker, so a repeated
     * call does not draw it again. searchWord, hideFilter and a successful address search clear
     * it, and hideFilter reruns the filter when it was set.
     */
    public boolean hasLocationFix;
    public ImageView favoritesIcon;
    /**
     * Set by showTransportMenu for the end point. The next map or marker tap in transport mode
     * then replaces the end point even if one exists, searches again and clears the flag.
     */
    public boolean isSpeechActive;
    public LinearLayout helpPanel;
    public ImageView locationIcon;
    public Button transportButton;
    public StatisticsObject statistics;
    public Button transportCancelButton;
    /**
     * Set by showTransportMenu for the start point. The next tap in transport mode then moves the
     * start point, searches again when an end point exists and clears the flag.
     */
    public boolean isListening;
    public Button actionButton3;
    public LinearLayout bottomLayout;
    public Bundle savedState;
    public FilterViewFast filterView;
    public FloatingActionButton addFab;
    public EditPanel editPanel;
    public RouteEditorPanel routeEditorPanel;
    public DistancePoiNotificationView distanceNotificationView;
    public TransportSettingsView transportSettingsView;
    /**
     * POIs the screen shows. refreshMarkers draws them unless isInitialized makes it draw
     * favourites instead, and updateMarkersRunnable reads this field only when it runs.
     */
    public List<PoiItem> currentPois = new ArrayList<>();
    public boolean followUser = true;
    public boolean fromGrid = false;
    /**
     * Background thread for building markers. initMapScreen starts it, and a Java thread can be
     * started only once, so initMapScreen may run at most once per instance.
     */
    public HandlerThread markersThread = new HandlerThread("updateMarkersTread");
    /**
     * Starts bound to the looper of the thread that creates the activity. updateMarkers rebinds it
     * to markersThread, so after the first updateMarkers call its posts run in the background.
     */
    public Handler mainHandler = new Handler();
    public boolean filterOpen = false;
    /**
     * Set by initMapScreen when the opened list has at least one clusterable POI and fewer than 50
     * that are not. refreshMarkers then lets only clusterable favourites join clusters.
     */
    public boolean clusteringEnabled = false;
    public Toast toast = null;
    /**
     * When true and selectedPosition is set, the next refreshMarkers redraws the red route end pin
     * and replaces this with a new false flag. initMapScreen sets it while it restores a route in
     * progress.
     */
    public AtomicBoolean isLoadingMarkers = new AtomicBoolean(false);
    /**
     * Makes onStart count the map visit in PushHistoryDB only once per instance, however often the
     * activity is restarted.
     */
    public boolean isFirstLoad = false;
    /**
     * True when the screen was opened with the my_points_key extra. refreshMarkers then draws all
     * user and shared favourite POIs instead of currentPois, and onRestart redraws the list.
     */
    public boolean isInitialized = false;
    /**
     * currentPois is read when the runnable runs, so it uses whatever list is current then, not
     * when it was posted. Passes true to refreshMarkers, whereas showPois passes false.
     */
    public final Runnable updateMarkersRunnable = new Runnable() {
        @Override
        public final void run() {
            refreshMarkers(currentPois, true);
        }
    };
    /**
     * Recomputed at the start of every refreshMarkers run: it is set when any current POI is
     * clusterable. It is passed to ActionUtils.getPoiIcon to choose the icon style.
     */
    public boolean hasClusterablePois = false;
    /**
     * Registered for ConnectionEvent in initMapScreen and removed in onDestroy. On each connection
     * change it refreshes the transport button and the route toolbar. When the state is not
     * CONNECTED, no network is available and no offline graph is ready, it calls calculateRoute to
     * load the graph and install the route listener again.
     */
    public final EventListener connectionListener = new EventListener() {
        @Override
        public final void onEvent(BusEvent event) {
            ConnectionEvent connectionEvent = (ConnectionEvent) event;
            if (transportButton != null) {
                updateTransportButton();
            }
            if (calcRouteButton != null) {
                updateRouteLayout();
            }

            if (!(connectionEvent.state.equals(ConnectionEvent.ConnectionState.CONNECTED))) {
                if (!NetworkUtils.isNetworkAvailable() && !GraphHopperHelper.getInstance().isReady())
                    calculateRoute();
            }
        }
    };
    /**
     * Given to routeEditorPanel as its close listener when onItemClick shows a guide route.
     */
    public final RoutePanelCloseListener activityCallback = new RoutePanelCloseListener(this);
    public long lastClickTime2 = 0L;
    /**
     * Running sum, in milliseconds, of the stay spells that onStop measures for this instance.
     */
    public long lastUpdateTime = 0L;
    /**
     * Last word sent to the address search. searchWord_Address ignores a word equal to it, so
     * submitting or speaking the same address twice sends only one request.
     */
    public String lastSearch = "";
    /**
     * Both watchers are kept so that openSearch can detach the previous ones before it attaches
     * new ones. Without that, every opening of the search would add another listener to the same
     * field.
     */
    private SearchTextWatcher addressTextWatcher;
    private SearchWordTextWatcher searchWordTextWatcher;
    /**
     * Created in onStart and removed in onStop, so at most one is registered on the bus while the
     * screen is started.
     */
    private EventListener routeChangedListener;
    /**
     * Opens the system location settings from the GPS-off dialog. registerForActivityResult has to
     * be called before the activity starts, which a field initializer guarantees. The result goes
     * to ResultCallbacks with code 1.
     */
    public ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ResultCallbacks(this, 1));

	public static boolean trackingEnabled;
	public LinearLayout bottomToolbarLayout;
	public Button routeButton;//toolbar_button_home
	public ChatPopupMenu hotelsView;
	public TextView pointEditText;
    /**
     * Both static flags are reset at the start of every onCreate.
     */
    public static boolean routeSetupDone;
    public static boolean gpsDialogShown;
    public Route selectedRoute;
    public LinearLayout directionsLayout;
    /**
     * Static flag read in onStart: when set, it is cleared and currentPois are drawn again through
     * showPois.
     */
    public static boolean isVoiceActive;

    /**
     * Switches the map's user tracking mode; with a null mode it cycles
     * FOLLOW -> FOLLOW_BEARING -> FOLLOW, starting from FOLLOW.
     */
    public static void applyTrackingMode(FastMapActivity activity, TrackingMode mode) {
        // An explicit mode, as the map move and rotate callbacks pass NONE, is applied as it is;
        // only a null mode walks the cycle below.
        TrackingMode currentTrackingMode = activity.mapView.getUserLocationTrackingMode();
        Float bearing = null;

        if (mode == null) {
            if (currentTrackingMode == TrackingMode.FOLLOW) {
                mode = TrackingMode.FOLLOW_BEARING;
                // Moving into FOLLOW_BEARING passes the negated bearing of the location manager to
                // animateMapTo.
                bearing = -NetworkUtils.locationManager.bearing;
            } else if (currentTrackingMode != null && currentTrackingMode != TrackingMode.NONE
                    && currentTrackingMode != TrackingMode.FOLLOW_BEARING) {
                mode = currentTrackingMode;
            } else {
                mode = TrackingMode.FOLLOW;
                // A saved bearing of exactly 0 is treated as none and leaves bearing null. Trace:
                // FOLLOW becomes FOLLOW_BEARING; null, NONE or FOLLOW_BEARING become FOLLOW; any
                // other mode is kept.
                if (AppData.getInstance().getSavedBearing() != 0.0F) {
                    bearing = AppData.getInstance().getSavedBearing();
                }
            }
        }

        activity.mapView.setUserLocationTrackingMode(mode);
        activity.updateMyPositionButton();
        // Only a mode other than NONE, together with a known last location, moves the map, with
        // 1000 as the animateMapTo duration. NONE just stops following and leaves the map where it
        // is.
        if (mode != TrackingMode.NONE) {
            if (NetworkUtils.locationManager.getLastLocation() != null) {
                activity.mapView.animateMapTo(NetworkUtils.locationManager.getLastLocation(), bearing, 1000);
            }
        }
    }

    /**
     * Takes the green route-finding box drawn by drawCalculationArea off the map. The box stays
     * stored in AppData, so a later clearRoute removes the same object again.
     */
    public static void refreshRouteArea(FastMapActivity activity) {
        activity.mapView.removeRoute(AppData.getInstance().getRouteCalculationArea());
        activity.mapView.invalidate();
    }

    /**
     * Enters walking route mode. Transport mode is cleared first, so only one planning mode is
     * active at a time. The route button turns into a cancel button, and the green box of the
     * route-finding area is drawn.
     */
    public final void startRouteSetting(boolean showHint) {
        clearTransport();
        AppData.getInstance().setSettingRoute(true);
        if (showHint)
            showStatusText(R.string.calc_route_help);
        calcRouteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_close));
        buttonText.setText(R.string.route_button_cancel);
        // A null point makes drawCalculationArea use the AppData distance location; no box is
        // drawn when no route-finding area contains it.
        drawCalculationArea(null);
        distanceNotificationView.updateView();
    }

    /**
     * Enters transport mode. The walking route is cleared first and the transport and cancel
     * buttons change. A trip is searched at once when both end points are already known and no
     * paths are stored, as happens when initMapScreen restores transport mode after recreation.
     */
    public final void startTransportSetting(boolean showHint) {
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

        if (AppData.getInstance().getTransportStartPoint() != null && AppData.getInstance().getTransportEndPoint() != null) {
            if (AppData.getInstance().getTransportPaths() == null || AppData.getInstance().getTransportPaths().isEmpty()) {
                calculateTransportRoute();
            }
        }
    }

    /**
     * Zooms the map so that every given point is in view. The zoom callback ignores the resulting
     * level.
     */
    public final void drawRoutePreview(List<LatLng> latLngs) {
        mapView.zoomToBounds(latLngs, new RouteZoomCallback() {
            @Override
            public final void onZoomChanged(float zoomLevel) {
            }
        });
    }

    /**
     * Called with false for a tap and with true when a route in progress is restored. It returns
     * true once route mode is on and a start point exists, and either no path is stored yet or the
     * call is a restore. Then the point is used as the route end and the caller does no other tap
     * handling. A false return lets the caller try transport mode or zoom in.
     */
    public final boolean setRouteEndPoint(LatLng position, boolean isSettingRoute) {
        if (isSettingRoute) {
            Route2 calculatedRoutePath = AppData.getInstance().getCalculatedRoutePath();
            if (calculatedRoutePath != null) {
                mapView.addRoute(calculatedRoutePath);
                mapView.invalidate();
            }
        }

        // The route starts at the AppData distance location, or at the last GPS fix when there is
        // none. With neither, nothing happens and false is returned.
        LatLng startPoint = AppData.getInstance().getDistanceLocation();
        if (startPoint == null)
            startPoint = NetworkUtils.locationManager.getLastLocation();
        if (startPoint != null && AppData.getInstance().isSettingRoute()) {
            // Once a path is stored, a plain tap no longer picks a new end; clearRoute has to
            // reset the mode first.
            if (AppData.getInstance().getCalculatedRoutePath() == null || isSettingRoute) {
                // An end outside the route-finding area of the start only brings up a five-second
                // warning; the end is still used.
                if (!new com.cyrotia.audioguide.data.map.BoundingBox(getRouteFindingArea(startPoint)).contains(position)) {
                    showTimedDialog(5000L, getString(R.string.point_outside_area));
                }
                // Only a tap places the red end pin here. A restore relies on refreshMarkers,
                // which draws the pin from selectedPosition because initMapScreen sets
                // isLoadingMarkers first.
                if (!isSettingRoute) {
                if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
                    mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
                    AppData.getInstance().setCalculatedRouteEndMarker(null);
                }

                Marker marker = new Marker(position);
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.redpinshadowed)).getBitmap();
                int newMarkerSize = (int) getResources().getDimension(R.dimen.map_marker_selected_size);
                // Scales the pin to the selected-marker width and keeps its aspect ratio: a 100 by
                // 150 bitmap with a width of 60 becomes 60 by 90.
                int newMarkerHeight = (bitmap.getHeight() * newMarkerSize / bitmap.getWidth());
                bitmap = Bitmap.createScaledBitmap(bitmap, newMarkerSize, newMarkerHeight, false);
                marker.setAnchor(new PointF(0.0f, 0.0f));
                marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
                marker.setMarker(new BitmapDrawable(getResources(), bitmap));
                mapView.addMarker(marker);
                AppData.getInstance().setCalculatedRouteEndMarker(marker);
                mapView.invalidate();
                selectedPosition = new LatLng(position.getLat(), position.getLng());
                }
                // The route's start and end also seed the transport points, but only when neither
                // transport point is set yet.
                if (AppData.getInstance().getTransportStartPoint() == null && AppData.getInstance().getTransportEndPoint() == null) {
                    AppData.getInstance().setTransportStartPoint(startPoint);
                    AppData.getInstance().setTransportEndPoint(position);
                }
                // With no offline graph ready, the pin stays and true is still returned, but no
                // path is calculated. Otherwise a wait dialog opens and calcPath runs; its result
                // arrives at the GraphHopperHelper event listener that calculateRoute installed.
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

    /**
     * Replaces the drawn trip with a new search. Old paths, markers and the current leg are
     * dropped on the main thread. The search runs on a new HandlerThread, online through a web
     * request or offline through the GraphHopperHelper graph. The result is posted back to the
     * main looper and shown only if transport mode is still on.
     */
    public final void calculateTransportRoute() {
        AppData.getInstance().setCurrentLeg(null);
        hideStatusText();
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
            handler.post(new java.lang.Runnable() {
                @Override
                public void run() {
                    // A start time of 0 means none was chosen. The search then departs 15 minutes
                    // from now, so 10:00 becomes 10:15. The value is stored, so later searches
                    // keep it until clearTransport resets it to 0.
                    if (AppData.getInstance().getTransportStartTime() == 0) {
                        // start 15 minutes from now
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        calendar.add(Calendar.MINUTE, 15);
                        calendar.setTimeZone(TimeZone.getDefault());
                        AppData.getInstance().setTransportStartTime(calendar.getTimeInMillis());
                    }

                    // The stored epoch time is formatted in UTC and sent with a Z suffix: 10:15
                    // local time in a UTC+3 zone goes out as 07:15:00 on the same date.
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
                        // A flags value of exactly 254 sends no blocked route types; for any other
                        // value TransportUtils lists the types to block.
                        url.append(AppData.getInstance().getTransportFlags() == 254 ? ""
                                : "&pt.blocked_route_types=" + TransportUtils.getBlockedRouteTypes(AppData.getInstance().getTransportFlags()));
                        url.append("&pt.profile=true&pt.ignore_transfers=false&type=json&locale=ru-RU&key=&pt.earliest_departure_time=");
                        url.append(dateText).append("T").append(timeText).append(".000Z&elevation=false&profile=pt");
                        ResponseHolder holder = HttpRequestHelper.sendTransportHttpRequest(url.toString(), Graph.class);
                        // A reply counts only when it parsed and carries no error code. Otherwise
                        // transportGraph stays null and the main thread shows the
                        // could-not-find-route dialog.
                        if (holder != null && holder.getResponse() != null
                                && ((Graph) holder.getResponse()).getCode() == null) {
                            Graph response = (Graph) holder.getResponse();
                            // drop walking-only paths and paths using disabled transport types
                            Iterator<Path> iterator = response.getPaths().iterator();
                            while (iterator.hasNext()) {
                                Path path = iterator.next();
                                // A path made of a single walk leg is dropped, and so is any path
                                // with a leg whose type TransportUtils does not allow under the
                                // current flags. Removing through the iterator keeps the loop
                                // valid while paths are taken out.
                                if (path.getLegs().size() == 1
                                        && "walk".equals(path.getLegs().get(0).getType())) {
                                    iterator.remove();
                                    continue;
                                }
                                for (Leg leg : path.getLegs()) {
                                    String legType = TransportUtils.getLegType(leg);
                                    if (!TransportUtils.isTypeAllowed(AppData.getInstance().getTransportFlags(), legType)) {
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }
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
                                    // When every path was filtered out, a second request blocks
                                    // only the types from getBlockedRouteTypes(2) and ignores the
                                    // user's flags. Its reply is used only if some path has a
                                    // single leg; otherwise the search ends with no trip.
                                    boolean hasSingleLegPath = false;
                                    for (Path path : retryResponse.getPaths()) {
                                        if (path.getLegs().size() == 1) {
                                            hasSingleLegPath = true;
                                            break;
                                        }
                                    }
                                    transportGraph = hasSingleLegPath ? TransportUtils.toTransportGraph(retryResponse) : null;
                                } else {
                                    // When the second request fails, the filtered first reply, now
                                    // without paths, is converted instead.
                                    transportGraph = TransportUtils.toTransportGraph(response);
                                }
                            } else {
                                transportGraph = TransportUtils.toTransportGraph(response);
                            }
                        }
                    } else if (GraphHopperHelper.getInstance().isReady()) {
                        // Offline search on the loaded graph. The 0x200 bit of the flags becomes a
                        // boolean argument, so flags of 0x2FE pass true and flags of 0xFE pass
                        // false.
                        transportGraph = GraphHopperHelper.getInstance().calculateTransportGraph(
                                start.getLat(), start.getLng(), end.getLat(), end.getLng(), startTime,
                                AppData.getInstance().getTransportFlags(),
                                ((AppData.getInstance().getTransportFlags() & 0x200) == 512),
                                "en");
                    }
                    final TransportGraph finalTransportGraph = transportGraph;
                    final Handler mainHandler = new Handler(getMainLooper());
                    mainHandler.post(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main looper. The wait dialog is closed in every case,
                            // even when the user left transport mode in the meantime.
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            // A result that arrives after clearTransport switched transport mode
                            // off is dropped.
                            if (AppData.getInstance().isSettingTransport()) {
                                if (finalTransportGraph != null && finalTransportGraph.getPlan() != null) {
                                    Plan plan = finalTransportGraph.getPlan();
                                    transportSettingsView.setPlan(plan);

                                    // The first itinerary becomes the current one and is drawn. A
                                    // plan with no itineraries still goes to the settings view but
                                    // leaves the map without a trip.
                                    if (plan.getItineraries().size() > 0) {
                                        AppData.getInstance().setCurrentItinerary(plan.getItineraries().get(0));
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
            // Without both points no search runs, and the settings view is emptied.
            transportSettingsView.setPlan(null);
        }
    }


	/**
	 * Builds the screen once per instance, from onCreate or from the cancel button of the GPS-off
	 * dialog. It finds the views, picks the POIs from intent extras and saved state, draws them
	 * and frames the map. It then wires every button and map listener, restores route, transport
	 * and selection state kept in AppData, and last of all may start the first-run tutorial.
	 * onCreate must have set filterView before this runs.
	 */
	public final void initMapScreen(Bundle savedInstanceState) {

		markersThread.start();

		// Кнопки выбора панелей
		bottomToolbar = (BottomToolbarForMap) findViewById(R.id.bottom_toolbar);
		mapView = (MapView) findViewById(R.id.mapView);

		View zoomIn = findViewById(R.id.zoomControls2_in);
		View zoomOut = findViewById(R.id.zoomControls2_out);
		routeButton = (Button) findViewById(R.id.toolbar_button_home);
		actionButton = (Button) findViewById(R.id.toolbar_button_back);
		basePointButton = (Button) findViewById(R.id.toolbar_button_settings);
		helpButton = (Button) findViewById(R.id.toolbar_button_help);
		helpPanel = (LinearLayout) findViewById(R.id.bottom_toolbar_help_LL);
		basePointCancelButton = (Button) findViewById(R.id.toolbar_button_list);
		bottomPanel = (LinearLayout) findViewById(R.id.list_panel_layout);

		myLocationButton = (Button) findViewById(R.id.toolbar_button_search);
		myLocationButton.setVisibility(View.GONE);

		poiPictureView = (PoiPictureView) findViewById(R.id.poiPictureView);
		calcRouteTipText = (TextView) findViewById(R.id.calcRouteTipText);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_toolbar_services_LL);

		calcRouteButton = (Button) findViewById(R.id.toolbar_button_calc_route);
		bottomToolbarLayout = (LinearLayout) findViewById(R.id.bottom_toolbar_calc_route_LL);
		buttonText = (TextView) findViewById(R.id.bottom_toolbar_calc_route_TV);
		calcRouteIcon = (ImageView) findViewById(R.id.bottom_toolbar_calc_route_IV);

		actionButton3 = (Button) findViewById(R.id.toolbar_button_routes);
		bottomPanelLayout = (LinearLayout) findViewById(R.id.bottom_toolbar_routes_LL);
		distanceText = (TextView) findViewById(R.id.bottom_toolbar_routes_TV);
		mapIcon = (ImageView) findViewById(R.id.bottom_toolbar_routes_IV);

		actionButton2 = (Button) findViewById(R.id.toolbar_button_followme);
		locationIcon = (ImageView) findViewById(R.id.compass);

		favoritesButton = (Button) findViewById(R.id.toolbar_button_favorites);
		transportButton = (Button) findViewById(R.id.toolbar_button_transport);
		transportCancelButton = (Button) findViewById(R.id.toolbar_button_transport_settings);
		transportSettingsView = (TransportSettingsView) findViewById(R.id.transportSettingsLayout);
		favoritesButton = (Button) findViewById(R.id.toolbar_button_favorites);
		distanceLayout = (LinearLayout) findViewById(R.id.bottom_toolbar_favorites_LL);
		TextView favoritesText = (TextView) findViewById(R.id.bottom_toolbar_favorites_TV);
		favoritesIcon = (ImageView) findViewById(R.id.bottom_toolbar_favorites_IV);

		// filterView is looked up in onCreate, not here, so it already exists when it is told
		// which activity to call back.
		filterView.setFma(this);
		addFab = (FloatingActionButton)findViewById(R.id.add_favorite_btn);
		editPanel = (EditPanel) findViewById(R.id.editPanel);
		editPanel.setActivity(this);
		routeEditorPanel = (RouteEditorPanel) findViewById(R.id.mapRouteEditor);
		distanceNotificationView = (DistancePoiNotificationView) findViewById(R.id.distanceNotificationView);
		transportPanel = (RelativeLayout) findViewById(R.id.point_edit_btn_layout);
		pointEditButton = (Button) findViewById(R.id.point_edit_btn);
		pointBackButton = (Button) findViewById(R.id.point_back_btn);

		pointEditText = (TextView) findViewById(R.id.point_edit_text);

		// A change of the distance POI clears the walking route and refreshes the route toolbar
		// and the POI list.
		distanceNotificationView.setDistancePoiChangeListener(new DistancePoiChangeListener() {

			@Override
			public void onDistancePoiChanged() {
				distanceNotificationView.updateView();
				clearRoute();
				updateRouteLayout();
				refreshPoiList();

			}

		});

		// Paired with the unregister in onDestroy.
		EventBus.getInstance().register(ConnectionEvent.class, connectionListener);
		updateRouteLayout();
		updateTransportButton();
		transportCancelButton.setVisibility(View.GONE);
		transportCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				transportSettingsView.hide();
			}
		});

		hotelsView = new ChatPopupMenu(this, 0, false, R.layout.map_hotels_popup_menu, null);
		mapReady = false;

		// Create the bottom list fragment on first start
		if (savedInstanceState == null) {

			// First start: the routes list fragment is created and kept across configuration
			// changes, and its activity field is pointed at this activity.
			mapListFragment = new RouteListFragment();
			mapListFragment.activity = this;
			mapListFragment.setRetainInstance(true);

			FragmentManager fragmentManager = getSupportFragmentManager();
			androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.routeListContainer, mapListFragment, "mapListFragmentTag");
			fragmentTransaction.commit();

		}
		// Gets (re-)instantiated on orientation changes
		else {

			// On recreation the retained fragment is found by its tag and repointed at the new
			// activity, because its activity field still names the destroyed one.
			mapListFragment = (RouteListFragment) getSupportFragmentManager().findFragmentByTag("mapListFragmentTag");

			if (mapListFragment != null) {
				mapListFragment.activity = this;
			}
			if (AppData.getInstance().getSelectedMarker() != null) {
				selectedMarker = AppData.getInstance().getSelectedMarker();
			}
			// 0 stands for no saved value, so a saved position exactly on the equator or the prime
			// meridian is not restored.
			double lat = savedInstanceState.getDouble("selPosLat", 0);
			double lng = savedInstanceState.getDouble("selPosLng", 0);
			if (lat != 0 && lng != 0) {
				selectedPosition = new LatLng(lat, lng);
			}
		}
		// Opening with my_points_key marks the screen as the favourites view through isInitialized
		// and forces favourites mode on. Otherwise the mode comes from saved state and is off on a
		// fresh start.
		if (getIntent().getBooleanExtra("my_points_key", false)) {
			isInitialized = true;
			AppData.getInstance().setFavoritesMode(true);
		} else {
			AppData.getInstance().setFavoritesMode(savedInstanceState != null ? savedInstanceState.getBoolean("isFavoritesMode", false) : false);
		}
		// The bottom list panel shows when the screen was opened from a grid: the fromGrid extra,
		// or any poiGridDisplay value other than MAPONLY.
		if (getIntent().getBooleanExtra("fromGrid", false) || (getIntent().getStringExtra("poiGridDisplay") != null && !StructureNode.POIGRID_DISPLAY.MAPONLY.name().equals(getIntent().getStringExtra("poiGridDisplay")))) {
			fromGrid = true;
		}
		bottomPanel.setVisibility(fromGrid ? View.VISIBLE : View.GONE);

		// Получить список POI, если он указан (для построения карты)
		ArrayList<String> ids = getIntent().getStringArrayListExtra("poiList");
		List nodeIds = getIntent().getStringArrayListExtra("nodeList");
		String poiId = getIntent().getStringExtra("poiId");

		nodeId = getIntent().getStringExtra("nodeId");
		if (nodeId != null) selectedNode = AppData.getInstance().getNodeById(nodeId);

		statistics = (StatisticsObject) getIntent().getParcelableExtra("statistics_object");

		// A node list given without a POI list or selected node only centres the map, and only for
		// a single node whose coordinates are both non-zero. Longer node lists are framed later by
		// drawRoutePreview.
		if (ids == null && selectedNode == null && nodeIds != null) {
			try {
				if (nodeIds.size() == 1) {
					Node node = AppData.getInstance().getPartnerNodeById((String) nodeIds.get(0));
					if (node != null && node.getLat() != 0 && node.getLng() != 0) {
						mapView.setMapCenter(new LatLng(node.getLat(), node.getLng()));
						mapView.invalidate();
					}
				}
			} catch (Exception e) {
				Logger.error("FastMapActivity", "Exception!!!", e);
			}
		}

		String activityTitle = getIntent().getStringExtra("activityTitle");
		boolean emptyActivityTitle = false;
		// Without a title extra, the title is looked up by id: poiId wins, else nodeId when a POI
		// or node list is present. A missing poiId also clears fromGrid.
		if (activityTitle == null || activityTitle.isEmpty()) {
			String titleId = null;
			if (ids != null || nodeIds != null) {
				titleId = nodeId;
			}
			if (poiId != null) {
				titleId = poiId;
			} else {
				fromGrid = false;
			}

			if (titleId != null) {
				ArrayList<ILabelledImage> titles = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(titleId));
				if (!titles.isEmpty())
					activityTitle = titles.get(0).getName();
			}
		}
		// No POI list, node list, poiId or favourites view means a general map: its title is later
		// built from the selected tags, and the clustering check below is skipped.
		if (ids == null && nodeIds == null && poiId == null && !isInitialized) {
			emptyActivityTitle = true;
		}

		// Get the selected data
		mapArea = AppData.getInstance().getContainer().mapArea;

		// POIs are chosen only when the container has a map area. A node list loads its POIs from
		// the local databases; a single poiId becomes a one-id list; a POI list keeps only its
		// visible POIs. Anything else starts empty, and outside the favourites view every POI id
		// goes into allPoiIds for the favourite checks.
		if (mapArea != null) {
			selectedPoiId = AppData.getInstance().getSelectedPoiId();
			if (nodeIds != null) {
				currentPois = loadPoisByIds(nodeIds);
				favoritePois = (ArrayList) currentPois;
			} else {
				if (poiId != null) {
					ids = new ArrayList<>();
					ids.add(poiId);
				}
				if (ids != null && !isInitialized) {

					List<PoiItem> allMapPOIs = AppData.getInstance().getPOIs(ids);
					ArrayList<PoiItem> poiItems = new ArrayList<PoiItem>();
					for (PoiItem poiItem : allMapPOIs) {
						if (poiItem.isVisible()) {
							poiItems.add(poiItem);
						}
					}
					favoritePois = poiItems;
					currentPois = poiItems;
				} else {
					favoritePois = new ArrayList<>();
					currentPois = new ArrayList<>();
					allPoiIds = isInitialized ? null : AppData.getInstance().getAllPoiIdsInSingleString(true);
				}
			}
		}

		// The node list is loaded again here, so it is used even when there is no map area.
		if (nodeIds != null) {
			currentPois = loadPoisByIds(nodeIds);
			favoritePois = (ArrayList) currentPois;
		}
		// Example: 30 clusterable POIs and 20 others turn clustering on; 30 and 60 do not, and
		// neither does a list without any clusterable POI.
		if (!emptyActivityTitle) {
			boolean clusterable = false;
			int badCount = 0;
			for (PoiItem poi : currentPois) {
				if (ActionUtils.isClusterable(poi)) {
					clusterable = true;
				} else {
					badCount++;
				}
			}
			if (clusterable && badCount < 50) {
				this.clusteringEnabled = true;
			}
		}
		// Filter results replace currentPois only on a general map or in the favourites view, so a
		// screen opened for a fixed POI list keeps it. The reload started by this method sets
		// filterOpen, so its results bring no toast; after openSearch clears the flag, each result
		// is announced. Markers are then rebuilt in the background.
		filterView.setFilterResultReadyListener(new FilterResultReadyListener() {

			@Override
			public void onFilterResultReady(List<PoiItem> result) {

				ArrayList<String> ids = getIntent().getStringArrayListExtra("poiList");
				String poiId = getIntent().getStringExtra("poiId");
				if (isInitialized || (ids == null && poiId == null)) {
					currentPois = result;
					boolean filterCall;
					if (!filterOpen) {
						filterCall = true;
					} else {
						filterCall = false;
					}
					if (filterCall) {
						AGActionBarActivity.showToast(getString(R.string.we_apply_filter) + "...");
					}

					updateMarkers();
				}

			}

		});

		// When both favourites items are missing from the layout, a general map reloads its tags
		// and a fixed list is drawn at once. Otherwise the star button hides and the favourites
		// item toggles favourites mode.
		if (favoritesButton == null && distanceLayout == null) {
			if (getIntent().getStringArrayListExtra("poiList") == null && getIntent().getStringExtra("poiId") == null) {
				filterView.reloadTags();
			} else {
				showPois(currentPois);
			}
		} else {
			if (favoritesButton != null) {
				favoritesButton.setVisibility(View.GONE);
			}
			if (distanceLayout != null) {
				if (AppData.getInstance().isFavoritesMode()) {
					enableFavoritesMode(false);
				} else {
					disableFavoritesMode(false);
				}

				distanceLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Before the mode switches, a selected POI that is not among the
						// favourites is deselected, both here and in AppData.
						if (selectedMarker != null && allPoiIds != null && !allPoiIds.isEmpty() && selectedMarker.getRelatedObject() instanceof PoiItem) {
							if (!java.util.Arrays.asList(allPoiIds.split(",")).contains(((PoiItem) selectedMarker.getRelatedObject()).getId())) {
								AppData.getInstance().setSelectedPoiId(null);
								setSelectedMarker(null);
							}
						} else if (selectedMarker != null && !favoritePois.contains(selectedMarker.getRelatedObject())) {
							AppData.getInstance().setSelectedPoiId(null);
							setSelectedMarker(null);
						}
						if (!AppData.getInstance().isFavoritesMode()) {
							enableFavoritesMode(true); // Switch to Favorites View
						} else {
							disableFavoritesMode(true); // Switch from Favorites View
						}
					}

				});
			}
		}

		// Restores walking route mode after recreation. With a saved end position and no pending
		// selector, isLoadingMarkers makes the next refreshMarkers draw the end pin again, and
		// setRouteEndPoint with true puts the path back and calculates it again. Without a
		// position only the hint shows.
		if (calcRouteButton != null && bottomToolbarLayout != null) {
			calcRouteButton.setVisibility(View.GONE);
			if (AppData.getInstance().isSettingRoute()) {
				if (selectedPosition != null) {
					AppData.getInstance().getPositionSelector();
					AppData.getInstance().getDistancePoi();
					if (AppData.getInstance().getPositionSelector() == null) {
						isLoadingMarkers = new AtomicBoolean(true);
						distanceNotificationView.updateView();
						startRouteSetting(false);
						setRouteEndPoint(selectedPosition, true);
					}
				} else {
					startRouteSetting(true);
				}
			} else {
				clearRoute();
			}
			// Sets the listener that draws a calculated walking route (and loads a downloaded graph).
			calculateRoute();

			// calculateRoute just above runs once per screen, to load the offline graph or install
			// the route listener. The toolbar item then toggles walking route mode.
			bottomToolbarLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (AppData.getInstance().isSettingRoute()) {
						clearRoute();
					} else {
						startRouteSetting(true);
					}
				}
			});
		}

		// Drawing choice. A general map lets the tag reload reach the filter listener, which calls
		// updateMarkers. A node with more than 200 POIs that AppData has not yet recorded is drawn
		// in the background and recorded, so reopening it draws at once through showPois.
		// Everything else is drawn at once.
		ArrayList<String> poiList = getIntent().getStringArrayListExtra("poiList");
		String poiId1 = getIntent().getStringExtra("poiId");
		if (nodeIds == null && poiList == null && poiId1 == null) {
			filterView.reloadTags();
			filterOpen = true;
		} else if (nodeId != null && !AppData.getInstance().getLoadedNodesAsAsync().contains(nodeId) && currentPois.size() > 200) {
			AppData.getInstance().getLoadedNodesAsAsync().add(nodeId);
			updateMarkers();
		} else {
			showPois(currentPois);
		}
		// A general map's title joins the selected tag names with commas, so tags A and B give "A,
		// B".
		if (emptyActivityTitle) {
			if (activityTitle == null || activityTitle.trim().isEmpty()) {
				activityTitle = "";
				for (PoiTagIndex tagIndex : AppData.getInstance().getSelectedTags()) {
					activityTitle = activityTitle.isEmpty() ? AppData.getInstance().getNodeById(tagIndex.getDictionaryNodeId()).getName() : activityTitle + ", " + AppData.getInstance().getNodeById(tagIndex.getDictionaryNodeId()).getName();
				}
			}
		}
		showPlayButton = false;
		AppData.getInstance().setShowPlay(false);
		boolean isNodeBased = false;
		try {
			if (selectedNode != null && selectedNode.getOwnerType() != null && selectedNode.getOwnerType().equals("HTL")) {
				isNodeBased = true;
			}
		} catch (Exception e) {
		}
		// The play button shows only for the hotel_location POI or a node whose owner type is HTL,
		// and only when the POI with id poi has photos. The flag is mirrored in AppData, where
		// onPause reads it.
		if ((poiId != null && poiId.equals("hotel_location")) || (isNodeBased)) {
			PoiItem selectedPoi = AppData.getInstance().getPoiById("poi");
			if (selectedPoi != null && (!selectedPoi.getPhotos().isEmpty())) {
				showPlayButton = true;
				AppData.getInstance().setShowPlay(true);
			}

		}
		bottomLayout.setVisibility(View.GONE);
		HotelDAO hotelDAO = AppData.getInstance().getHotelDAO();
		String hotelId123 = AppPreferences.instance.getHotelId();
		// The services panel is hidden only when the destination is the one whose id is written
		// here, a hotel id or HotelDAO exists, and there is either no HotelDAO or one whose
		// isNoCityGuide is true.
		if ((hotelDAO == null && hotelId123 == null) || (hotelDAO != null && !hotelDAO.isNoCityGuide()) || !AppPreferences.instance.getDestinationId().equals("6013cb190c0ab3a3829adfdc")) {
			bottomLayout.setVisibility(View.VISIBLE);
		}
		if(bottomLayout.getVisibility() == View.VISIBLE) {
			if (savedInstanceState == null) {
				String cachePath = NetworkUtils.getStoragePath() + File.separator + "servicesCache.json";
				File cacheFile = new File(cachePath);
				// Services are shown from the cache, or loaded when the network is available
				if ((cacheFile.exists() && cacheFile.length() != 0) || NetworkUtils.isNetworkAvailable()) {
					// On first start the services list is added only if a non-empty
					// servicesCache.json exists or the network is up. Its fragment is retained and
					// tagged 777, the tag used to find it again after recreation.
					ServiceListFragment serviceFragment = new ServiceListFragment();
					serviceListFragment = serviceFragment;
					serviceFragment.activity = this;
					serviceFragment.setRetainInstance(true);
					serviceListFragment.cacheFile = cacheFile;
					FragmentManager fm = getSupportFragmentManager();
					androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.serviceListContainer, serviceListFragment, "777");
					ft.commit();
				} else {
					servicesAvailable = false;
					bottomLayout.setVisibility(View.GONE);
				}
			} else {
				try {
					serviceListFragment =  ((ServiceListFragment) getSupportFragmentManager().findFragmentByTag("777"));
					serviceListFragment.activity =  this;
				}catch (Exception e){
					Logger.error("FastMapActivity", "Exception!!!", e);
				}
			}
		}


		setTagFilter(activityTitle, emptyActivityTitle);
		AppData.getInstance().setCachingFinishedListener(new CachingFinishedListener(this));

		// Initial framing. Without a poiId, when zoomToPoi is false or a node list was given, only
		// a list of several nodes is framed. Otherwise a POI outside the first map's bounds while
		// offline is shown at zoom 4. Else the view frames the visible POIs and the user's fix, or
		// the distance POI, near the map centre, plus the requested POI.
		if (poiId == null && getIntent() != null && getIntent().getExtras() != null && (!getIntent().getExtras().getBoolean("zoomToPoi", true) || nodeIds != null)) {
			if (nodeIds != null && nodeIds.size() > 1) {
				ArrayList<LatLng> poiPoints = new ArrayList<LatLng>();
				for (PoiItem item : currentPois) {
					poiPoints.add(item.location);
				}
				drawRoutePreview(poiPoints);
			}
		} else {
			final PoiItem poi = AppData.getInstance().getPoiById(poiId);

			boolean isInMap = false;
			List<MapArea> maps;
			if (poi != null && AppData.getInstance().getDestination() != null && (maps = AppData.getInstance().getDestination().getMaps()) != null && maps.size() > 0 && maps.get(0) != null) {

				BoundingBox boundingBox = maps.get(0).getBoundingBox();
				isInMap = new com.cyrotia.audioguide.data.map.BoundingBox(boundingBox).contains(poi.location);
			}
			if (poi != null && !NetworkUtils.isNetworkAvailable() && !isInMap) {
				mapView.setZoom(4.0F);
				mapView.setMapCenter(poi.location);
				mapView.invalidate();
			} else {

				// A missing centre, or one at 0,0, is replaced by the default centre before
				// distances are measured.
				LatLng mapCenter = mapView.getMapCenter();
				if (mapCenter == null || (mapCenter.getLat() == 0.0 && mapCenter.getLng() == 0.0)) {
					mapCenter = RouteMapFragment.getDefaultCenter();
				}
				ArrayList<LatLng> nearItems = new ArrayList<LatLng>();
				for (PoiItem item : currentPois) {
					if (item.isVisible() && isNearby(item.location, mapCenter)) {
						nearItems.add(item.location);
					}
				}
				if (NetworkUtils.locationManager.getLastLocation() != null) {
					if (isNearby(NetworkUtils.locationManager.getLastLocation(), mapCenter)) {
						nearItems.add(NetworkUtils.locationManager.getLastLocation());
					}
				} else if (AppData.getInstance().getDistancePoi() != null && isNearby(AppData.getInstance().getDistancePoi().location, mapCenter)) {
					nearItems.add(AppData.getInstance().getDistancePoi().location);
				}
				if (poiId != null) {
					PoiItem item = AppData.getInstance().getPoiById(poiId);
					if (item != null && item.isVisible()) {
						nearItems.add(item.location);
					}
				}
				drawRoutePreview(nearItems);
			}
		}

		// After a start from a link, the map centre, or the default one when unset, and a stored
		// zoom above 0 are applied. The preference and the stored coordinates are then cleared, so
		// the next opening ignores them.
		if (AppPreferences.instance.getPreference("startedFromLink") != null) {
			LatLng mapCenter = mapView.getMapCenter();
			if (mapCenter == null || (mapCenter.getLat() == 0.0 && mapCenter.getLng() == 0.0)) {
				mapCenter = RouteMapFragment.getDefaultCenter();
			}
			mapView.setMapCenter(mapCenter);
			int i = AppPreferences.instance.preferences.getInt("stored_zoom", -1);
			if (i > 0) {
				mapView.setZoom(i);
			}
			AppPreferences.instance.setPreference("startedFromLink", null);
			AppPreferences.instance.setStoredLatitude(-1);
			AppPreferences.instance.setStoredLongitude(-1);
		}

		// Any move or rotation by the user switches tracking to NONE on the UI thread, so the map
		// stops following the user.
		mapView.setMapViewListener(new MapViewListener() {
			@Override
			public void onMapMove(MapView movedMapView) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FastMapActivity.applyTrackingMode(FastMapActivity.this, TrackingMode.NONE);

					}
				});
			}


			@Override
			public void onMapRotate(MapView rotatedMapView, float orientation) {

				// The compass icon turns with the map.
				locationIcon.setRotation(mapView.getMapRotation());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FastMapActivity.applyTrackingMode(FastMapActivity.this, TrackingMode.NONE);

					}
				});
			}

			// Tap order: nothing happens while the transport settings view is open; a pending
			// position selector takes the point; then the walking route end; then the transport
			// start and end; otherwise the map zooms in.
			@Override
			public void onTapMap(MapView tappedMapView, LatLng point) {
				poiPictureView.hide();
				hideStatusText();
				if (transportSettingsView.getVisibility() == View.VISIBLE) {
					return;
				}
				MarkerFilter selector = AppData.getInstance().getPositionSelector();
				if (selector != null) {
					selector.accept(point, null);
				} else {
					if (setRouteEndPoint(point, false)) {
						if (statistics != null) {
							double latitude = point.getLat();
							double longitude = point.getLng();
							// A route end within 100 of the statistics point, as
							// ActionUtils.distanceBetween measures it, adds one to that route's
							// counter in PushHistoryDB.
							if (ActionUtils.distanceBetween(latitude , longitude, statistics.latitude, statistics.longitude) < 100.0) {
								PushHistoryDB.getInstance().insertOrUpdateRoutesCounter(statistics.routeId);
							}
						}


					} else if (AppData.getInstance().isSettingTransport()) {
						// Transport taps. The first sets the start and asks for the end. After the
						// start choice in showTransportMenu, a tap moves the start and searches
						// again, or hides the settings view when no end exists. A tap while the
						// end is unset, or after the end choice, sets the end and searches.
						// Further taps with both points set do nothing.
						if (AppData.getInstance().getTransportStartPoint() == null) {
							AppData.getInstance().setTransportStartPoint(point);
							mapView.removeMarker(AppData.getInstance().getTransportStartMarker());
							AppData.getInstance().setTransportStartMarker(createMarker(point.getLat(), point.getLng(), false));
							showStatusText(R.string.transport_end_point_tip);
						} else if (isListening) {
							mapView.removeMarker(AppData.getInstance().getTransportStartMarker());
							AppData.getInstance().setTransportStartMarker(createMarker(point.getLat(), point.getLng(), false));
							AppData.getInstance().setTransportStartPoint(point);
							if (AppData.getInstance().getTransportEndPoint() == null) {
								transportSettingsView.hide();
							} else {
								calculateTransportRoute();
							}
							isListening = false;
						} else if (AppData.getInstance().getTransportEndPoint() == null || isSpeechActive) {
							AppData.getInstance().setTransportEndPoint(point);
							mapView.removeMarker(AppData.getInstance().getTransportEndMarker());
							AppData.getInstance().setTransportEndMarker(createMarker(point.getLat(), point.getLng(), false));
							calculateTransportRoute();
							isSpeechActive = false;
						}
					} else {
						tappedMapView.zoomIn();
					}
				}
			}

			@Override
			public void onShowMarker(MapView shownMapView, Marker marker) {

			}

			@Override
			public void onHideMarker(MapView hiddenMapView, Marker marker) {

			}

			// Marker taps follow the same order as map taps after closing the picture view, status
			// text and edit panel. Found-address markers only toast their title; a selector takes
			// the marker's point; user route points open their edit menu; POIs may end a walking
			// route or set transport points; the hotel location does nothing; other POIs open
			// their details.
			@Override
			public void onTapMarker(MapView parentMapView, final Marker marker) {
				poiPictureView.hide();
				hideStatusText();
				editPanel.hidePanel();
				if (transportSettingsView.getVisibility() == View.VISIBLE) {
					return;
				}
				if (marker != null && marker.getRelatedObject() instanceof PoiItem) {
					String addressId = null;
					if (((PoiItem) marker.getRelatedObject()) != null) {
						if (((PoiItem) marker.getRelatedObject()).poi != null) {
							if (((PoiItem) marker.getRelatedObject()).poi.getId() != null) {
								addressId = ((PoiItem) marker.getRelatedObject()).poi.getId();
							}
						}
					}
					// Markers drawn by hideFilter_Address have ids that start with address_ and
					// only show their title.
					if (addressId != null && addressId.startsWith("address_")) {
						AGActionBarActivity.showToast(((PoiItem) marker.getRelatedObject()).poi.getTitle());
						return;
					}
				}

				MarkerFilter selector = AppData.getInstance().getPositionSelector();
				if (selector != null && marker != null) {
					selector.accept(marker.getPoint(), marker);
				} else if (marker!= null && marker.getRelatedObject() instanceof Point) {
					// A user route point centres the map and opens a menu whose two move items
					// appear only when routeEditorPanel allows that move.
					Point selPoint = (Point) marker.getRelatedObject();
					parentMapView.setMapCenter(new LatLng(selPoint.getLat(), selPoint.getLng()));
					editPanel.hideMenu();
					editPanel.setEditMode(false);
					editPanel.clearMenu();

					editPanel.addMenuItem(R.drawable.ic_fav_move_point_wrapper, R.string.menu_change_location, new EditRoutePointClickListener(FastMapActivity.this, selPoint));

					if (routeEditorPanel.canMoveForward(selPoint)) {
						editPanel.addMenuItem(R.drawable.ic_fav_forvard_wrapper, R.string.menu_move_forward, new RemovePointClickListener(FastMapActivity.this, selPoint));
					}
					if (routeEditorPanel.canMoveBack(selPoint)) {
						editPanel.addMenuItem(R.drawable.ic_fav_back_wrapper, R.string.menu_move_back, new MapPointEditListener(FastMapActivity.this, selPoint));
					}
					editPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename, new MapPointEditModeListener(FastMapActivity.this, selPoint));
					editPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete, new MapPointRemoveListener(FastMapActivity.this, selPoint));
					editPanel.showRoutePoint(selPoint);
					setSelectedMarker(marker);

				} else if (marker != null && marker.getRelatedObject() instanceof PoiItem) {

					if (setRouteEndPoint(marker.getPoint(), false)) {
						if (statistics != null) {
							double latitude = marker.getPoint().getLat();
							double longitude = marker.getPoint().getLng();
							if (ActionUtils.distanceBetween(latitude, longitude, statistics.latitude, statistics.longitude) < 100.0) {
								PushHistoryDB.getInstance().insertOrUpdateRoutesCounter(statistics.routeId);
							}
						}


					} else if (AppData.getInstance().isSettingTransport()) {
						LatLng transportPoint = marker.getPoint();

						if (AppData.getInstance().getTransportStartPoint() == null) {
							AppData.getInstance().setTransportStartPoint(transportPoint);
							mapView.removeMarker(AppData.getInstance().getTransportStartMarker());
							AppData.getInstance().setTransportStartMarker(createMarker(transportPoint.getLat(), transportPoint.getLng(), false));
							showStatusText(R.string.transport_end_point_tip);
						} else if (isListening) {
							mapView.removeMarker(AppData.getInstance().getTransportStartMarker());
							AppData.getInstance().setTransportStartMarker(createMarker(transportPoint.getLat(), transportPoint.getLng(), false));
							AppData.getInstance().setTransportStartPoint(transportPoint);
							if (AppData.getInstance().getTransportEndPoint() == null) {
								transportSettingsView.hide();
							} else {
								calculateTransportRoute();
							}
							isListening = false;
						} else if (AppData.getInstance().getTransportEndPoint() == null || isSpeechActive) {
							AppData.getInstance().setTransportEndPoint(transportPoint);
							mapView.removeMarker(AppData.getInstance().getTransportEndMarker());
							AppData.getInstance().setTransportEndMarker(createMarker(transportPoint.getLat(), transportPoint.getLng(), false));
							calculateTransportRoute();
							isSpeechActive = false;
						}
					} else if (((PoiItem) marker.getRelatedObject()).getId().equals("hotel_location")) {
					} else {
						setSelectedMarker(marker);
						PoiItem poi = (PoiItem) marker.getRelatedObject();
						// A user's own favourite opens the edit menu. Other POIs open a detail
						// screen chosen by view type: node, business, picture or comment (shown in
						// place), web (network needed) or the plain POI screen.
						if (FavoritesHelper.isUserFavorite(poi.getId())) {
							// For the User's Favorite POI show the Edit Panel
							showFavoritePoiMenu(poi);
						} else {
							HashMap<String, Object> params = new HashMap<>();

							params.put("activityTitle", poi.getTitle());

							PoiViewType viewType = poi.getViewType();
							boolean isComment = poi.isComment();
							String activity = null;
							// Only a node view opens with nodeId; all others open with poiId.
							// Comments never take the node or business screens.
							if (!isComment && viewType != null && viewType.equals(PoiViewType.node)) {
								params.put("nodeId", ((PoiItem) marker.getRelatedObject()).getId());
								activity = ".hotels.HotelInfoInformationActivity";
							} else {
								params.put("poiId", ((PoiItem) marker.getRelatedObject()).getId());
								if (!isComment && (viewType != null && viewType.equals(PoiViewType.business))) {
									activity = ".hotels.HotelInfoPOIBusinessActivity";
								} else {

									List<PoiMedia> media = poi.getMedia();
									if (isComment || (viewType != null && media != null && !media.isEmpty() && viewType.equals(PoiViewType.picture))) {
										int imageIndex = 0;

										boolean comment = poi.isComment();
										// A comment that has comments or photos opens the slide
										// show at image 0 instead of the in-place picture.
										if (comment && (!poi.getComments().isEmpty() || !poi.getPhotos().isEmpty())) {
											Intent intent = new Intent().setClassName(poiPictureView.getContext(), "com.cyrotia.audioguide.ui.activities.hotels.SlideShowCommentActivity");
											Bundle bunds = new Bundle();

											bunds.putInt("KEY_IMAGEINDEX", imageIndex);
											bunds.putBoolean("slideOpenedFromMap", true);
											ArrayList<String> items = new ArrayList<String>();
											items.add(poi.getId());

											bunds.putStringArrayList("poiList", items);
											intent.putExtras(bunds);
											poiPictureView.getContext().startActivity(intent);
											return;
										}

										media = poi.getMedia();

										// With no media, a file name that yields no drawable, or a
										// load error, nothing is shown and the handler returns.
										if (media.isEmpty())
											return;
										PoiMedia poiMedia = media.get(imageIndex);
										Drawable d = null;
										try {
											d = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(poiMedia.fileName);
											if (d == null)
												return;
										} catch (Exception e) {
											return;
										}
										poiPictureView.cardView.setCardBackgroundColor(poiPictureView.getResources().getColor(R.color.color_blue));
										poiPictureView.setVisibility(View.VISIBLE);
										DisplayMetrics metrics = poiPictureView.getResources().getDisplayMetrics();

										// The picture takes three quarters of the shorter screen
										// side: a 1080 by 1920 screen gives 810 pixels in portrait
										// and in landscape alike.
										int imageViewWidth;
										if (metrics.heightPixels > metrics.widthPixels) {
											imageViewWidth = (int) (metrics.widthPixels * 0.75f);
										} else {
											imageViewWidth = (int) (metrics.heightPixels * 0.75f);
										}

										poiPictureView.imageView.getLayoutParams().width = imageViewWidth;
										poiPictureView.imageView.setImageDrawable(d);
										String title = poi.getTitle();
										if (title == null) title = "";
										if (poi.isComment()) {
											// A comment's id is read as epoch milliseconds and
											// shown as a localized date in place of its title.
											long millis = Long.valueOf(poi.getId());
											title = new SimpleDateFormat("E, MMM d, yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
										}
										poiPictureView.titleView.setText(title);

										poiPictureView.titleView.setTextSize(15);

										poiPictureView.imagesLayout.setVisibility(View.GONE);
										poiPictureView.imagesLayoutAlt.setVisibility(View.GONE);
										if (!poi.isComment()) {

											Paint paint = new Paint();
											paint.setTextSize(15 * metrics.density);

											int textWidth = (int) paint.measureText(title);

											poiPictureView.imagesLayout.removeAllViews();
											poiPictureView.imagesLayout.removeAllViewsInLayout();

											poiPictureView.imagesLayoutAlt.removeAllViews();
											poiPictureView.imagesLayoutAlt.removeAllViewsInLayout();

											poiPictureView.imagesLayout.setVisibility(View.VISIBLE);
											// Tag icons are a twelfth of the picture width, with a
											// sixth of that as margin: 810 gives 67-pixel icons
											// and 11-pixel margins.
											int iconSize = imageViewWidth / 12;
											int iconPadding = iconSize / 6;

											ArrayList<ILabelledImage> iks = GlobalSearchHelper.getFromDbsByIds(poi.poi.getTags());

											ImageView[] imageViews = new ImageView[10];
											int imageCounter = 0;
											LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);

											iconParams.leftMargin = iconPadding;
											iconParams.bottomMargin = iconPadding;
											iconParams.topMargin = iconPadding / 2;

											for (ILabelledImage ilabelledImage : iks) {
												// At most ten tag icons are built; each image comes
												// from the thumb variant of the tag's mobile image
												// name.
												if (imageCounter > 9) {
													break;
												}
												imageViews[imageCounter] = new ImageView(poiPictureView.getContext());

												String fileName = ilabelledImage.getImg().replace("-mobile.", "-thumb.");
												Drawable drawable = AppData.getInstance().getImageByName(fileName, imageViews[imageCounter]);


												imageViews[imageCounter].setImageDrawable(drawable);
												imageViews[imageCounter].setTag(ilabelledImage.getName());
												imageViews[imageCounter].setLayoutParams(iconParams);

												imageViews[imageCounter].setOnClickListener(new ThumbnailClickListener());

												imageCounter++;
											}
											// Layout choice with 5 icons at width 810: totalWidth
											// is 5 times 78, so 390. A title narrower than 390
											// pixels shares the row. Otherwise, since 390 is below
											// 486 (60 percent of 810), the title is narrowed to
											// 810 minus 390 minus 30, so 390 pixels, beside the
											// icons. Wider icon rows move to the second layout.
											int totalWidth = (iconSize + iconPadding) * imageCounter;
											if (textWidth + (totalWidth) + 30 < imageViewWidth) {
												for (int i = 0; i < imageCounter; i++) {
													poiPictureView.imagesLayout.addView(imageViews[i]);
												}
											} else if (totalWidth < imageViewWidth * 0.6) {
												poiPictureView.titleView.getLayoutParams().width = imageViewWidth - totalWidth - 30;
												for (int i = 0; i < imageCounter; i++) {
													poiPictureView.imagesLayout.addView(imageViews[i]);
												}
											} else {

												poiPictureView.imagesLayout.setVisibility(View.GONE);
												poiPictureView.imagesLayoutAlt.setVisibility(View.VISIBLE);
												for (int i = 0; i < imageCounter; i++) {
													poiPictureView.imagesLayoutAlt.addView(imageViews[i]);
												}

											}

										}
										return;
									} else if (viewType != null && viewType.equals(PoiViewType.web)) {
										poiPictureView.hide();

										// Web POIs need the network; offline only a toast shows
										// and no screen opens.
										if (!NetworkUtils.isNetworkAvailable()) {
											AGActionBarActivity.showToast(getString(R.string.network_unavailable)); // No network available...
											return;
										}
										activity = ".hotels.HotelInfoPOIHtmlOfflineActivity";
									} else {
										poiPictureView.hide();
										activity = ".hotels.HotelInfoPOIActivity";
									}
								}
							}

							openActivity(activity, params);
						}
					}

				} else {
					parentMapView.zoomIn();
				}

			}

			@Override
			public void onLongPressMarker(MapView pressedMapView, final Marker marker) {
			}

			@Override
			public void onLongPressMap(MapView pressedMapView, final LatLng point) {
				poiPictureView.hide();

			}

		});

		zoomIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.startAnimation(alphaAnimation);
				mapView.zoomIn();
				mapView.getZoomLevel();
			}

		});

		zoomOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.startAnimation(alphaAnimation);
				mapView.zoomOut();
				mapView.getZoomLevel();
			}

		});

		if (actionButton2 != null) {
			actionButton2.setCompoundDrawables(null, getResources().getDrawable(R.drawable.ic_toolbar_gps_follow), null, null);
			actionButton2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					v.startAnimation(alphaAnimation);
					String tmpStr;
					// Position button: without a fix a GPS-off toast shows. A fix strictly inside
					// the first map's bounds cycles the tracking mode; a fix outside it, or no
					// destination, shows the matching toast instead.
					LatLng tmpLatLng = NetworkUtils.locationManager.getLastLocation();
					if (tmpLatLng == null) {
						tmpLatLng = NetworkUtils.locationManager.getLastLocation();
					}
					if (tmpLatLng == null) {
						tmpStr = getResources().getString(R.string.gps_off_title);
					} else {
						if (AppData.getInstance().getDestination() != null) {
							List<MapArea> maps = AppData.getInstance().getDestination().getMaps();

							if (maps != null && maps.size() > 0 && maps.get(0) != null) {
								final double latitude = tmpLatLng.getLat();

								final double longitude = tmpLatLng.getLng();
								BoundingBox boundingBox = maps.get(0).getBoundingBox();

								if (longitude < boundingBox.getEast() && longitude > boundingBox.getWest() && latitude < boundingBox.getNorth() && latitude > boundingBox.getSouth()) {
									FastMapActivity.applyTrackingMode(FastMapActivity.this, null);
									return;
								}
							}
							tmpStr = getResources().getString(R.string.you_are_outside_city);
						} else {

							tmpStr = getResources().getString(R.string.select_city);
						}
					}
					AGActionBarActivity.showToast(tmpStr);

				}

			});
		}
		// The compass sets the map rotation back to 0.
		locationIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.setMapRotation(0);
			}

		});
		updateMyPositionButton();

		actionButton3.setVisibility(View.GONE);
		// The tours item opens or closes the routes list.
		bottomPanelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRoutePanel();
			}
		});

		Button crowdsButton = (Button) findViewById(R.id.toolbar_button_crowds);
		if (crowdsButton != null) {
			crowdsButton.setVisibility(View.GONE);
		}

		// Transport mode is restored from AppData on recreation. The button refuses with a toast
		// while offline without a ready graph, because then no search could run.
		if (transportButton != null) {
			if (AppData.getInstance().isSettingTransport()) {
				startTransportSetting(false);
			} else {
				clearTransport();
			}
			transportButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.startAnimation(alphaAnimation);
					if (!NetworkUtils.isNetworkAvailable() && !GraphHopperHelper.getInstance().isReady()) {
						showToast(getString(R.string.graph_preparing_tip), Gravity.CENTER, 2000);
						return;
					}
					if (!AppData.getInstance().isSettingTransport()) {
						startTransportSetting(true);
					} else {
						clearTransport();
					}
				}

			});
		}

		// Transport sub-screens are restored: a stored menu type reopens that menu. Otherwise an
		// open route view shows the current itinerary again, and an open details view only hides
		// the settings view.
		if (AppData.getInstance().getTransportMenuType() != -1) {
			showTransportMenu(AppData.getInstance().getTransportMenuType());
		} else {
			if (AppData.getInstance().isTransportRouteOpen()) {
				transportSettingsView.hide();
				transportSettingsView.showItinerary(AppData.getInstance().getCurrentItinerary());
			} else if (AppData.getInstance().isTransportDetailsOpen()) {
				transportSettingsView.hide();
			}
		}
		mapView.getZoomLevel();

		AppPreferences.instance.preferences.getBoolean("allow_user_journal", true);

		routeButton.setOnTouchListener(new MapHomeTouchListener(this));
		actionButton.setOnTouchListener(new MapActionTouchListener(this));
		basePointButton.setOnTouchListener(new PopupMenuTouchListener(this));
		helpButton.setVisibility(View.GONE);
		helpPanel.setOnTouchListener(new MapModeTouchListener(this));
		if (myLocationButton != null) {
			myLocationButton.setOnTouchListener(new FastMapTouchListener(this));
		}
		basePointCancelButton.setOnTouchListener(new FastMapMapTouchHandler(this));
		initHelpItems();

		// The settings popup has one checkbox item, id 1, that mirrors
		// AppPreferences.isSpeechAlways. A click flips the preference and the box, and the adapter
		// is set again so the list redraws.
		if (AppPreferences.instance.isSpeechAlways()) {
			hotelsView.addItem(1, getString(R.string.notify_poi), R.drawable.box_checked_128_white, 40, 40, R.color.color_blue_popup_menu_transparent_2);
		} else {
			hotelsView.addItem(1, getString(R.string.notify_poi), R.drawable.box_unchecked_128_white, 40, 40, R.color.color_blue_popup_menu_transparent_2);
		}

		hotelsView.listener = new ChatPopupMenu.ChatPopupMenuItemListener() {
			@Override
			public boolean onMenuItemClick(ChatPopupMenuItem itm, View v) {

				boolean flagSC0 = AppPreferences.instance.isSpeechAlways();
				AppPreferences.instance.setSpeechAlways(!flagSC0);
				if (flagSC0) {
					hotelsView.setItemIcon(1, R.drawable.box_unchecked_128_white);
				} else {
					hotelsView.setItemIcon(1, R.drawable.box_checked_128_white);
				}
				hotelsView.adapter.notifyDataSetChanged();
				hotelsView.recyclerView.setAdapter(hotelsView.adapter);
				return true;
			}
		};

		// The add button toggles a one-shot position selector. Activating it draws the area around
		// the edited route's first point and installs the selector, so the next map or marker tap
		// goes to the selector instead of the normal tap handling. Deactivating removes the
		// selector and the area.
		if (addFab != null) {
			addFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (addFab.isActivated()) {
						AppData.getInstance().setPositionSelector(null);
						addFab.setActivated(false);
						Drawable addDrawable = getResources().getDrawable(R.drawable.ic_add_wrapper, null);
						Objects.requireNonNull(addDrawable);
						addFab.setIconDrawable(addDrawable);
						FastMapActivity.refreshRouteArea(FastMapActivity.this);
					} else {
						addFab.setActivated(true);
						Drawable closeDrawable = getResources().getDrawable(R.drawable.ic_close_wrapper, null);
						Objects.requireNonNull(closeDrawable);
						addFab.setIconDrawable(closeDrawable);
						UserRoute editedRoute = AppData.getInstance().getEditedUserRoute();
						// Without an edited route, or with an empty one, only the tip shows; the
						// area is drawn around the map centre only for an edited route that has no
						// points.
						if (editedRoute != null && !editedRoute.getPoints().isEmpty()) {
							Point firstPoint = editedRoute.getPoints().get(0);
							LatLng coord = new LatLng(firstPoint.getLat(), firstPoint.getLng());
							drawCalculationArea(coord);
						} else {
							showTimedDialog(3000L, getString(R.string.planning_tool_select_point_tip));
							if (editedRoute != null) {
								drawCalculationArea(mapView.getMapCenter());
							}
						}
						// The selector removes itself first, so it handles a single tap. Without
						// an edited route, the tap becomes a new saved favourite POI that opens in
						// rename mode and is selected in favourites mode. With an edited route,
						// the tapped POI or map point is added to it, while markers of other kinds
						// are ignored.
						AppData.getInstance().setPositionSelector(new MarkerFilter() {
							@Override
							public boolean accept(LatLng position, Marker marker) {

								AppData.getInstance().setPositionSelector(null);
								addFab.setActivated(false);
								Drawable addDrawable = getResources().getDrawable(R.drawable.ic_add_wrapper, null);
								Objects.requireNonNull(addDrawable);
								addFab.setIconDrawable(addDrawable);
								FastMapActivity.refreshRouteArea(FastMapActivity.this);
								if (AppData.getInstance().getEditedUserRoute() == null) {
									PoiItem poi = FavoritesHelper.createAGPoi(position.getLng(), position.getLat(), getString(R.string.user_poi_default_label));
									FavoritesHelper.saveFavoritePoi(poi);
									AppData.getInstance().setEditedUserPoi(poi);
									showFavoritePoiMenu(poi);
									editPanel.setEditMode(true);
									showToast(getString(R.string.point_name_tip), Gravity.TOP, 1);
									selectedPoiId = poi.getId();
									enableFavoritesMode(true);
								} else {
									if (marker != null) {
										if (!(marker.getRelatedObject() instanceof PoiItem)) {
											return true;
										}
										PoiItem pointItem = (PoiItem) marker.getRelatedObject();
										routeEditorPanel.addRoutePoint(pointItem.location.getLat(), pointItem.location.getLng(), pointItem.getId());
									} else {
										routeEditorPanel.addRoutePoint(position.getLat(), position.getLng(), null);
									}
								}
								return true;
							}
						});
					}
				}

			});
		}

		// A marker restored from AppData is selected again only when nothing else claims it: no
		// selector, a POI rather than a route point, no walking route end and not the hotel
		// location.
		if (selectedMarker != null) {
			MarkerFilter selector = AppData.getInstance().getPositionSelector();
			boolean processed = selector != null;
			processed = selectedMarker.getRelatedObject() instanceof Point || processed;
			processed = !(selectedMarker.getRelatedObject() instanceof PoiItem) || processed;
			// setRouteEndPoint comes before the ||, so it runs even when an earlier check has
			// already decided. The cast below is reached only for a POI, since processed is true
			// for anything else.
			processed = setRouteEndPoint(selectedMarker.getPoint(), false) || processed;
			if (!processed && !((PoiItem) selectedMarker.getRelatedObject()).getId().equals("hotel_location")) {
				setSelectedMarker(selectedMarker);
			}
		}

		updateRouteLayout();
		// The first-run tutorial starts once, from item 0, after the shown flag is saved. Openings
		// from the routes list, the favourites view or the my_plans background leave the flag
		// unset, so a later plain opening still shows it.
		if (!AppPreferences.instance.preferences.getBoolean("was_geo_map_help_shown", false)) {
			String backgroundNodeId = getIntent().getStringExtra("backgroundNodeId");
			boolean fromFav = getIntent().getBooleanExtra("my_routes_key", false);
			boolean callback = fromFav || isInitialized;
			callback = callback || ((backgroundNodeId != null && backgroundNodeId.equals("my_plans")));
			if (!callback) {
				AppPreferences.instance.preferences.edit().putBoolean("was_geo_map_help_shown", true).commit();
				showTutorial(0);
			}
		}
	}

    /**
     * Leaves walking route mode and removes its drawing. mapView.clearRoutes takes every route off
     * the map, not only the walking path; the end pin and the route-finding box are then removed
     * too.
     */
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

        mapView.removeRoute(AppData.getInstance().getRouteCalculationArea());
        mapView.invalidate();
        distanceNotificationView.setVisibility(View.GONE);
        mapView.invalidate();

        selectedPosition = null;
    }

    /**
     * Leaves transport mode and forgets its state. Paths and markers leave the map and their lists
     * are emptied, both points and their markers are reset, the flags are reset, and the start
     * time goes back to 0, so the next search departs 15 minutes after it runs.
     */
    public final void clearTransport() {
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
        updateTransportButton();
        transportSettingsView.setPlan(null);

        mapView.invalidate();
    }

    /**
     * Adds a route-point marker at once and returns it, so the caller can keep it for later
     * removal; start selects the small icon. Both coordinates must be non-null, as they are
     * unboxed.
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

    /**
     * Draws the route-finding area around a point as a green outline and stores it in AppData for
     * clearRoute and refreshRouteArea. The outline is closed by repeating the north-west corner:
     * NW, NE, SE, SW, NW. When no area contains the point nothing is drawn.
     */
    public final void drawCalculationArea(LatLng currentPoint) {
        if (currentPoint == null) {
            currentPoint = AppData.getInstance().getDistanceLocation();
        }
        BoundingBox box = getRouteFindingArea(currentPoint);
        if (box != null) {
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.color_green));
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8.0f);
            Route2 route = new Route2();
            route.paint = paint;
            route.addPoint(new LatLng(box.getNorth(), box.getWest()));
            route.addPoint(new LatLng(box.getNorth(), box.getEast()));

            route.addPoint(new LatLng(box.getSouth(), box.getEast()));
            route.addPoint(new LatLng(box.getSouth(), box.getWest()));
            route.addPoint(new LatLng(box.getNorth(), box.getWest()));
            AppData.getInstance().setRouteCalculationArea(route);
            mapView.addRoute(route);
        }
    }

    /**
     * Opens the search filter unless it is already shown; the routes list is closed first and the
     * magnifier is dimmed.
     */
    public final void openSearch(MotionEvent ev) {
        if (!this.followUser) {
            closeMyRoutes();
        }

        ((ImageView) this.findViewById(R.id.search)).setAlpha(0.3F);
        if (this.filterView.getVisibility() == View.VISIBLE) {
            return;
        }
        this.filterOpen = false;
        this.poiPictureView.reset();
        // Runs for a null event or for ACTION_DOWN, action 0.
        if (ev == null || ev.getAction() == 0) {
            FilterViewFast filter = this.filterView;
            filter.mapActivity.bottomToolbar.setVisibility(View.GONE);
            filter.setVisibility(View.VISIBLE);
            AppData appData = AppData.getInstance();
            if (addressTextWatcher != null) {
                filter.searchWordTextAddress.removeTextChangedListener(addressTextWatcher);
            }
            if (searchWordTextWatcher != null) {
                filter.searchWordText.removeTextChangedListener(searchWordTextWatcher);
            }
            String searchedAddress = AppPreferences.instance.preferences.getString("searched_address_on_map", "");
            Set storedAddresses = app.prefs.PreferenceReadHelper.getStringSet(AppPreferences.instance.preferences, "stored_addresses_on_map");
            filter.hideFilterButtonAddress.setAlpha(0.3F);
            filter.magnifyIconAddress.setAlpha(0.3F);
            try {
                // the searched address is kept as "<destination id>@@<address>"
                if (searchedAddress.contains("@@")) {
                    String[] parts = searchedAddress.split("@@");
                    // Restored only when the stored destination is the current one: for X@@Main
                    // street with X selected, the field shows Main street. The address arrow
                    // lights up only when stored addresses exist, and then the address view is
                    // refreshed without storing anything.
                    if (!parts[1].trim().isEmpty() && parts[0].equals(AppPreferences.instance.getDestinationId())) {
                        filter.searchWordTextAddress.setText(parts[1].trim());
                        filter.magnifyIconAddress.setAlpha(1.0F);
                        if (!storedAddresses.isEmpty()) {
                            filter.hideFilterButtonAddress.setAlpha(1.0F);
                            FastMapActivity mapActivity = filter.mapActivity;
                            if (mapActivity != null) {
                                mapActivity.updateAddressView(false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // a malformed stored address is ignored
            }
            // The word field is filled after the watchers are attached, so the stored word also
            // passes through searchWordTextWatcher. The tag list gets a new adapter each time.
            addressTextWatcher = new SearchTextWatcher(filter);
            searchWordTextWatcher = new SearchWordTextWatcher(filter, appData);
            filter.searchWordTextAddress.addTextChangedListener(addressTextWatcher);
            filter.searchWordText.addTextChangedListener(searchWordTextWatcher);
            filter.searchWordText.setText(appData.getMapSearchWordFilter());
            TagAdapter adapter = filter.filterResultsCallback = new TagAdapter(filter.poiList, new TagSelectListener(filter, appData), filter.getResources().getConfiguration().orientation);
            filter.tagRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Leaves the screen. Both planning modes end, tracker data moves to the user database, and
     * isPlaying is set so that the next onPause does not toggle the background music.
     */
    public final void exitMap() {
        clearRoute();
        if (AppData.getInstance().isSettingTransport()) {
            clearTransport();
        }
        UserCacheDb.getInstance(this).moveTrackerDataToUserDb();
        super.onBackPressed();
        isPlaying = true;
        NetworkUtils.state.mapClosed = true;
    }

    /**
     * Chooses how walking routes are computed. When citiesViewMode holds a number of at least 10
     * for the current destination, the offline graph of the current subdestination, or of the one
     * found from the user's position, is loaded, and a RouteCalculationListener is installed once
     * it is loaded. Otherwise an inline listener draws the results. Example: 12 loads the graph; 5
     * or a non-number installs the inline listener, with the parse error logged.
     */
    public final void calculateRoute() {
        Map<String, String> citiesViewMode = AppPreferences.instance.getStringMap("citiesViewMode");
        String did = AppPreferences.instance.getDestinationId();
        HashMap<String, String> cities = (HashMap<String, String>) citiesViewMode;

        boolean hasGraph = false;

        if (cities.get(did) != null) {
            try {
                if (Integer.parseInt(cities.get(did)) >= 10) {
                    hasGraph = true;
                    GraphHopperHelper.getInstance().loadGraphStorage(new GraphHoperDataLoadedListener() {
                        @Override
                        public void onDataLoaded() {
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

        if (!hasGraph) {
            GraphHopperHelper.getInstance().setGraphHopperEventListener(new GraphHoperEventListener() {
                @Override
                public void onDataLoadingFinished() {
                    // When data loading finishes, the markers and the transport button, which
                    // depends on the graph being ready, are refreshed.
                    refreshMarkers();
                    updateTransportButton();
                }

                @Override
                public void onPathCalculated(ArrayList<LatLng> positions, double distance, long duration) {
                    // The wait dialog opened by setRouteEndPoint is closed and the old violet path
                    // removed before the new one is drawn; a null list of positions means no route
                    // was found.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    if (AppData.getInstance().getCalculatedRoutePath() != null) {
                        mapView.removeRoute(AppData.getInstance().getCalculatedRoutePath());
                    }
                    if (positions == null) {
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

    /**
     * Shows help bubble i and, when it is dismissed without cancelling, bubble i + 1; cancelling
     * ends the chain. Items whose view is missing or hidden, or that throw, are skipped, and an
     * index outside the list ends the chain.
     */
    public final void showTutorial(final int i) {
        if (helpItems != null && i > -1 && i < helpItems.size()) {
            try {
                View view = findViewById(((HelpItem) helpItems.get(i)).viewId);
                if (view != null && view.getVisibility() != View.GONE && view.getVisibility() != View.INVISIBLE) {
                    int textSize = 24;
                    int cornerSize = 20;
                    // Device class 1 uses 22 and 18, class 0 uses 20 and 16, and other classes 24
                    // and 20. textSize goes to setTitleSize and cornerSize to setTextSize.
                    if (deviceSizeClass == 1) {
                        textSize = 22;
                        cornerSize = 18;
                    } else if (deviceSizeClass == 0) {
                        cornerSize = 16;
                        textSize = 20;
                    }

                    float density = displayMetrics.density;
                    // For the device class, entry 0 becomes the corner radius, and entries 1 and 2
                    // are scaled by the display density, so 6 at density 3 gives 18 pixels.
                    int buttonResource = ((HelpItem) this.helpItems.get(i)).sizesByDeviceClass.get(deviceSizeClass)[0];
                    int v2 = (int) ((float) ((HelpItem) this.helpItems.get(i)).sizesByDeviceClass.get(deviceSizeClass)[1] * density);
                    int v6 = (int) ((float) ((HelpItem) this.helpItems.get(i)).sizesByDeviceClass.get(deviceSizeClass)[2] * density);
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
                showTutorial(i + 1);
            }
        }

    }

    /**
     * Moves the selection highlight. The old marker first gets its normal icon back: base point,
     * favorites_48 for a non-favourite in favourites mode, cached photo or POI icon, route point,
     * or the attractions icon for anything else. Then the new marker gets the selected form of its
     * icon, and a POI's id is stored here and in AppData.
     */
    public final void setSelectedMarker(Marker marker) {
        if (this.selectedMarker != null) {
            Object r = selectedMarker.getRelatedObject();
            if (r instanceof PoiItem) {
                if (AppData.getInstance().getDistancePoi() != null && ((PoiItem) r).getId().equals(AppData.getInstance().getDistancePoi().getId())) {
                    this.mapView.updateMarkerIcon(this.selectedMarker, getResources().getDrawable(R.drawable.ic_map_base_point_wrapper, null));
                } else if (AppData.getInstance().isFavoritesMode() && !((PoiItem) r).getId().equals("hotel_location")) {
                    if (this.allPoiIds != null && !this.allPoiIds.isEmpty()) {
                        if (!java.util.Arrays.asList(this.allPoiIds.split(",")).contains(((PoiItem) r).getId())) {
                            this.mapView.updateMarkerIcon(this.selectedMarker, getResources().getDrawable(R.drawable.favorites_48, null));
                        }
                    } else if (!this.favoritePois.contains(r)) {
                        this.mapView.updateMarkerIcon(this.selectedMarker, getResources().getDrawable(R.drawable.favorites_48, null));
                    }
                } else {
                    PoiItem poiItem = (PoiItem) r;
                    Drawable prevMarkerDrawable = AppData.getInstance().getPhotoFromCache(poiItem);
                    if (prevMarkerDrawable == null) {
                        prevMarkerDrawable = ActionUtils.getPoiIcon(this, poiItem, false, hasClusterablePois);
                    }

                    this.mapView.updateMarkerIcon(this.selectedMarker, prevMarkerDrawable);
                }
            } else if (r instanceof Point) {
                Drawable icon = getRoutePointIcon(false);
                this.mapView.updateMarkerIcon(this.selectedMarker, icon);
            } else {
                this.mapView.updateMarkerIcon(this.selectedMarker, this.getResources().getDrawable(R.drawable.attractions_48, null));
            }
        }

        this.selectedMarker = marker;
        if (this.selectedMarker != null) {
            Object r = selectedMarker.getRelatedObject();
            final PoiItem poi;
            if (r instanceof PoiItem) {
                poi = (PoiItem) this.selectedMarker.getRelatedObject();
                selectedPoiId = poi.getId();
                AppData.getInstance().setSelectedPoiId(selectedPoiId);
                if (AppData.getInstance().getDistancePoi() != null && ((PoiItem) r).getId().equals(AppData.getInstance().getDistancePoi().getId())) {
                    this.mapView.updateMarkerIcon(this.selectedMarker, this.getResources().getDrawable(R.drawable.ic_map_base_point_selected_wrapper, null));
                } else if (AppData.getInstance().isFavoritesMode() && !((PoiItem) r).getId().equals("hotel_location")) {
                    if (this.allPoiIds != null && !this.allPoiIds.isEmpty()) {
                        if (!java.util.Arrays.asList(this.allPoiIds.split(",")).contains(((PoiItem) r).getId())) {
                            this.mapView.updateMarkerIcon(this.selectedMarker, this.getResources().getDrawable(R.drawable.favorites_48_selected, null));
                        }
                    } else if (!this.favoritePois.contains(r)) {
                        this.mapView.updateMarkerIcon(this.selectedMarker, this.getResources().getDrawable(R.drawable.favorites_48_selected, null));
                    }
                } else {
                    // With clusterable POIs on the map, a POI missing from PoiIdRegistry takes the
                    // selected POI icon; otherwise the marker sign from ResourceProvider is used.
                    Drawable icon = this.hasClusterablePois ? (!PoiIdRegistry.getIds().contains(poi.getId()) ? ActionUtils.getPoiIcon(this, poi, true, true) : ResourceProvider.getInstance().provideDrawableSignForMarker(poi, this, 2)) : ResourceProvider.getInstance().provideDrawableSignForMarker(poi, this, 2);
                    this.mapView.updateMarkerIcon(this.selectedMarker, icon);
                }
            } else if (r instanceof Point) {
                Drawable icon2 = getRoutePointIcon(true);
                this.mapView.updateMarkerIcon(this.selectedMarker, icon2);
            }
        }

        this.mapView.invalidate();
    }

    /**
     * Offers to make a POI the base point only when a route-finding area contains it. Confirming
     * sets it as the distance POI, clears the walking route and redraws markers and list;
     * otherwise an info dialog says it cannot be used.
     */
    public final void showBasePointDialog(final PoiItem c) {
        Dialog dialog;
        if (this.getRouteFindingArea(c.location) != null) {
            String question = this.getResources().getString(R.string.base_point_dialog_set);
            dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(
                    editPanel.getContext(),
                    "", question, editPanel.getContext().getString(R.string.going_on),
                    editPanel.getContext().getString(R.string.text_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppData.getInstance().setDistancePoi(c);
                            clearRoute();
                            refreshMarkers();
                            refreshPoiList();
                        }
                    }, null, R.layout.alert_dialog_planning);
        } else {
            dialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this, getString(R.string.attention), getString(R.string.sorry_can_not_be_base_point), getString(R.string.close), null);
        }

        dialog.show();
    }

    /**
     * Shows a route picked in the routes list. routeId is a number string: it is first matched
     * against the values of the routes id map to find the string id, and when that fails it is
     * used as an index into getRoutes(). Example: with the entry abc to 3, "3" selects route abc.
     */
    @Override
    public final void onItemClick(View view, String routeId) {

        closeMyRoutes();

        Route route = null;
        try {
            String strRouteId = null;
            for (Map.Entry<String, Integer> entry : AppData.getInstance().getRoutesStringIdsToIntegers().entrySet()) {
                if (String.valueOf(entry.getValue()).equals(routeId)) {
                    strRouteId = entry.getKey();
                    break;
                }
            }
            if (strRouteId != null) {
                route = AppData.getInstance().getRoute(strRouteId);
            }
        } catch (Exception e) {
            // fall back to the lookup by numeric index below
        }
        if (route == null) {
            route = AppData.getInstance().getRoutes().get(Integer.parseInt(routeId));
            if (route == null) {
                return;
            }
        }

        // Negative ids are not stored as the selected route.
        if (route.getId() >= 0) {
            AppData.getInstance().setSelectedRouteId(route.getId());
        }
        selectedRoute = AppData.getInstance().getSelectedRoute();

        // A guide route opens read-only in the editor panel; the add button hides for any kind of
        // route.
        if (selectedRoute instanceof GuideRoute) {
            GuideRoute gr = (GuideRoute) selectedRoute;
            editPanel.hideMenu();
            editPanel.hidePanel();
            routeEditorPanel.setCloseListener(activityCallback);
            routeEditorPanel.setGuideRoute(gr);
            routeEditorPanel.setEditMode(false);
            routeEditorPanel.setShowMenu(false);
            routeEditorPanel.setVisibility(View.VISIBLE);
            addFab.setVisibility(View.GONE);
        } else {
            routeEditorPanel.close();
            addFab.setVisibility(View.GONE);
        }

        // All routes and the previous start and end markers are cleared. A guide route is then
        // drawn as a thin blue line, with start and end markers kept in AppData so that the next
        // call can remove them.
        mapView.clearRoutes();
        mapView.removeMarker(AppData.getInstance().getStartPoint());
        mapView.removeMarker(AppData.getInstance().getEndPoint());
        if (selectedRoute instanceof GuideRoute) {
            MapView mapView2 = mapView;
            GuideRoute route2 = (GuideRoute) selectedRoute;
            getResources().getColor(R.color.color_light_blue);
            if (route2 != null) {
                LatLng[] polyline = route2.getPoints();
                if (polyline != null) {
                    Route2 polylineMap = new Route2();
                    List<LatLng> pts_init = new ArrayList<LatLng>();
                    List<LatLng> pts = new ArrayList<LatLng>();
                    if (polyline.length >= 1) {
                        for (int i = 0; i < polyline.length; i++) {
                            polylineMap.addPoint(polyline[i]);
                        }
                        Paint mapPaint = new Paint();
                        mapPaint.setColor(Color.BLUE);

                        mapPaint.setAntiAlias(true);
                        mapPaint.setStyle(Paint.Style.STROKE);
                        mapPaint.setStrokeWidth(3);

                        polylineMap.paint = mapPaint;

                        mapView2.addRoute(polylineMap);

                        // мартеры для начальной и конечной точек ранее присобаченных к маршруту
                        {
                            //Start point
                            Marker m = new Marker(polyline[0]);
                            Drawable pointIcon = AGApplication.instance.getResources().getDrawable(R.drawable.ic_startpoint);

                            m.setAnchor(new PointF(0.0f, 0.0f));
                            m.setHotspot(Marker.HotspotPlace.CENTER);
                            m.setMarker(pointIcon);

                            AppData.getInstance().setStartPoint(m);

                            mapView2.addMarker(m);

                        }
                        {
                            // end point
                            Marker m = new Marker(polyline[polyline.length - 1]);
                            Drawable pointIcon = AGApplication.instance.getResources().getDrawable(R.drawable.ic_endpoint);

                            m.setAnchor(new PointF(0.0f, 0.0f));
                            m.setHotspot(Marker.HotspotPlace.CENTER);
                            m.setMarker(pointIcon);

                            AppData.getInstance().setEndPoint(m);

                            mapView2.addMarker(m);
                        }
                    }
                }
            }
        }

        // The walking route path and its pin survive a route switch, because they are added back
        // after clearRoutes.
        if (AppData.getInstance().getCalculatedRoutePath() != null) {
            mapView.addRoute(AppData.getInstance().getCalculatedRoutePath());
        }
        if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
            mapView.addMarker(AppData.getInstance().getCalculatedRouteEndMarker());
        }

        if (route instanceof GuideRoute) {
            // bounding box of the route's points
            List<LatLng> minMaxLg = new ArrayList<>();
            LatLng[] latLngs = ((GuideRoute) route).getPoints();
            // Sentinels outside any coordinate range seed the box, and null points are skipped.
            // Points at 10,20 and 12,18 give the corners 10,18 and 12,20, which drawRoutePreview
            // frames.
            double maxLat = -Integer.MAX_VALUE;
            double minLat = Integer.MAX_VALUE;

            double maxLng = -Integer.MAX_VALUE;
            double minLng = Integer.MAX_VALUE;

            for (LatLng p : latLngs) {
                if (p != null) {
                    if (p.getLat() > maxLat) {
                        maxLat = p.getLat();
                    }
                    if (p.getLat() < minLat) {
                        minLat = p.getLat();
                    }
                    if (p.getLng() > maxLng) {
                        maxLng = p.getLng();
                    }
                    if (p.getLng() < minLng) {
                        minLng = p.getLng();
                    }
                }
            }
            minMaxLg.add(new LatLng(minLat, minLng));
            minMaxLg.add(new LatLng(maxLat, maxLng));
            drawRoutePreview(minMaxLg);

        }


    }

    /**
     * Opens one transport sub-menu and stores its type in AppData, where initMapScreen and
     * onBackPressed read it; -1 means none.
     */
    public final void showTransportMenu(int transportMenuType) {
        AppData.getInstance().setTransportMenuType(transportMenuType);
        switch (transportMenuType) {
            // Type 0, start point: with no start, the next tap picks one. Otherwise the map
            // centres on it, and the edit button sets isListening so the next tap moves it.
            case 0:
                // выбор точки старта. при повторном нажатии на меню - выбираем заново
                if (AppData.getInstance().getTransportStartPoint() == null) {
                    isListening = true;
                    showStatusText(R.string.transport_start_point_tip);
                    return;
                }
                mapView.setMapCenter(AppData.getInstance().getTransportStartPoint());
                transportPanel.setVisibility(View.VISIBLE);
                pointEditText.setText(R.string.start_point);
                pointEditButton.setVisibility(View.VISIBLE);
                pointEditButton.setOnClickListener((v) -> {
                    AppData.getInstance().setTransportMenuType(-1);
                    transportPanel.setVisibility(View.GONE);
                    isListening = true;
                    showStatusText(R.string.transport_start_point_tip);
                });
                pointBackButton.setOnClickListener(v -> onBackPressed());
                return;
            // Type 1 works like type 0 for the end point, through isSpeechActive.
            case 1:
                // выбор точки финиша. при повторном нажатии на меню - выбираем заново
                if (AppData.getInstance().getTransportEndPoint() == null) {
                    isSpeechActive = true;
                    showStatusText(R.string.transport_end_point_tip);
                    return;
                }
                mapView.setMapCenter(AppData.getInstance().getTransportEndPoint());
                transportPanel.setVisibility(View.VISIBLE);
                pointEditText.setText(R.string.end_point);
                pointEditButton.setVisibility(View.VISIBLE);
                pointEditButton.setOnClickListener((v) -> {
                    AppData.getInstance().setTransportMenuType(-1);
                    transportPanel.setVisibility(View.GONE);
                    isSpeechActive = true;
                    showStatusText(R.string.transport_end_point_tip);
                });
                pointBackButton.setOnClickListener(v -> onBackPressed());
                return;
            // Type 2 shows the current leg's time span, which needs a current leg; the times are
            // shown in the device zone in short form, such as 10:15 - 10:40.
            case 2:
                // выбор перемещения
                pointEditButton.setVisibility(View.GONE);
                transportPanel.setVisibility(View.VISIBLE);
                com.cyrotia.audioguide.data.transport.Leg leg = AppData.getInstance().getCurrentLeg();
                ZonedDateTime startTime = Instant.ofEpochMilli(leg.getStartTime()).atZone(ZoneId.systemDefault());
                ZonedDateTime endTime = Instant.ofEpochMilli(leg.getEndTime()).atZone(ZoneId.systemDefault());
                DateTimeFormatter timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
                pointEditText.setText(getResources().getString(R.string.route) + " " + startTime.format(timeFormatter) + " - " + endTime.format(timeFormatter));
                pointBackButton.setOnClickListener(v -> onBackPressed());
                return;
        }
    }

    /**
     * Closes the filter view and restores the search bar look. When an address marker was shown
     * the filter reruns, and the title is rebuilt from the selected tags.
     */
    public void hideFilter(View view) {
        LinearLayout searchLinearLayout = findViewById(R.id.searchLL);
        LinearLayout pLayout1 = searchLinearLayout;
        pLayout1.setBackgroundColor(this.getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));
        pLayout1.setBackgroundResource(R.drawable.ripple_effect_bar);
        ImageView searchImageView = findViewById(R.id.search);
        ImageView img = searchImageView;
        img.setAlpha(1.0f);

        if (hasLocationFix) {
            filterView.scheduleFilter();
        }
        hasLocationFix = false;

        updateSelectedTagsText();
        filterView.hideFilter();
    }

    /**
     * Opens the editor for a user route. onItemClick with "0" first redraws the map for route 0;
     * then the panel takes the user route, read-only, with delete and rename menu items. Delete
     * asks for confirmation and removes the edited route from the favourites.
     */
    public final void showUserRouteEditor(final UserRoute route) {
        editPanel.hideMenu();
        editPanel.hidePanel();
        onItemClick(null, "0");
        routeEditorPanel.setRoute(route);
        routeEditorPanel.setEditMode(false);
        routeEditorPanel.setShowMenu(true);
        routeEditorPanel.reset();
        routeEditorPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete,
                v -> {
                    routeEditorPanel.hideMenu();
                    DialogFactory.DialogBuilders.INSTANCE.createDialog
                            (v.getContext(), "", getResources().getString(R.string.is_delete) +
                                    " " + AppData.getInstance().getEditedUserRoute().getName(), v.getContext().getString(R.string.answer_yes),
                                    v.getContext().getString(R.string.answer_no), (dialog, which) -> {
                                FavoritesHelper.removeFavoriteRoute(AppData.getInstance().getEditedUserRoute());
                                dialog.dismiss();
                                routeEditorPanel.close();
                            }, null, R.layout.alert_dialog_planning).show();
                });
        routeEditorPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename,
                v -> {
                    routeEditorPanel.setEditMode(true);
                    routeEditorPanel.hideMenu();
                });
        routeEditorPanel.setVisibility(View.VISIBLE);
        addFab.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for GPS. Its buttons are handled by DispatchClickListener and FastMapRetryListener with
     * the saved state, the dialog ignores outside touches, and gps_popup_shown records that it
     * appeared.
     */
    public final void showGpsDialog(Bundle savedInstanceState) {
        Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, "GPS", getString(R.string.permissions_request_gps_map), getString(R.string.going_on), getString(android.R.string.cancel), new DispatchClickListener(this, savedInstanceState, 0), new FastMapRetryListener(this, savedInstanceState), R.layout.alert_dialog_3);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        AppPreferences.instance.setPreference("gps_popup_shown", "yes");
    }


    /** The map view is set up and may take markers. */
    public boolean mapReady;
    /** The hotel's point has photos, so the play button shows (kept in AppData.setShowPlay too). */
    public boolean showPlayButton;
    /** The destination's services list could be loaded. */
    public boolean servicesAvailable;

    /** The title shown while no address result stands in it. */
    public String mapTitle;

    /** Shows the title the screen was opened with, or the one made from the selected tags. */
    public final void setTagFilter(String title, boolean fromTags) {
        // The title is kept so that restoreTitle can put it back after an address title replaced
        // it.
        mapTitle = title;
        updateToolbar(title);
    }

    public final void restoreTitle() {
        updateToolbar(mapTitle);
    }

    /** The title made from the selected tags' names, as the screen makes it when it opens. */
    public final void updateSelectedTagsText() {
        // Same joining rule as at start: tags A and B give "A, B", and no tags give an empty
        // title.
        String title = "";
        for (PoiTagIndex tagIndex : AppData.getInstance().getSelectedTags()) {
            String name = AppData.getInstance().getNodeById(tagIndex.getDictionaryNodeId()).getName();
            title = title.isEmpty() ? name : title + ", " + name;
        }
        setTagFilter(title, true);
    }

    /**
     * followUser is true while the routes list is closed. Opening shows the fragment, reloads user
     * routes, caps its width at the shorter screen side (1080 on a 1080 by 1920 screen) and
     * updates the tours item; a second call closes it.
     */
    public final void toggleRoutePanel() {
        if (followUser) {
            followUser = false;

            if (mapListFragment != null && mapListFragment.getView() != null) {

                mapListFragment.getView().setVisibility(View.VISIBLE);
                mapListFragment.loadUserRoutes();

                mapListFragment.routeAdapter.notifyDataSetChanged();
                mapListFragment.userRoutesAdapter.notifyDataSetChanged();

                int minScreenSize = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);

                if (mapListFragment.getView().getLayoutParams().width > minScreenSize) {
                    mapListFragment.getView().getLayoutParams().width = minScreenSize;
                }

                mapListFragment.setListVisible(false);
            }

            updateToursButton();
        } else {
            closeMyRoutes();
        }
    }


    /**
     * Resets the static flags of the screen, prepares the two recognizers, restores a stored
     * address and wires the microphone buttons, then builds the screen at once or after the
     * GPS-off dialog.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        isInitialized = false;
        gpsDialogShown = false;
        routeSetupDone = false;
        clusteringEnabled = false;
        boolean speechAvailable = false;
        boolean recognitionServiceAvailable = false;
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.fast_map_activity);

        try {
            placeRecognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            isCalculatingRoute = false;
            // Each recognizer is created only when some activity handles ACTION_RECOGNIZE_SPEECH;
            // its request uses the app's language, free-form speech and a single result.
            List<ResolveInfo> rInfoList = getPackageManager().queryIntentActivities(placeRecognitionIntent, 0);
            if (rInfoList.size() != 0) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechRecognizer.setRecognitionListener(this);
                placeRecognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getString(R.string.current_language));
                placeRecognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                placeRecognitionIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                // Recognition available
                speechAvailable = true;
            }
        } catch (Exception e) {
            Logger.error("FastMapActivity", "Exception!!!", e);
        }

        try {
            addressRecognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            isListeningForAddress = false;
            List<ResolveInfo> rInfoList = getPackageManager().queryIntentActivities(addressRecognitionIntent, 0);
            if (rInfoList.size() != 0) {
                addressRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                addressRecognizer.setRecognitionListener(this);
                addressRecognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getString(R.string.current_language));
                addressRecognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                addressRecognitionIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                // Recognition available
                recognitionServiceAvailable = true;
            }
        } catch (Exception e) {
            Logger.error("FastMapActivity", "Exception!!!", e);
        }

        String destinationId = AppPreferences.instance.getDestinationId();

        try {
            // addressResults is static and shared between instances, so it is emptied on each
            // creation rather than replaced.
            if (addressResults != null && !addressResults.isEmpty()) {
                addressResults.clear();
            } else {
                if (addressResults == null) {
                    addressResults = new ArrayList<>();
                }
            }
        } catch (Exception e) {

        }

        String searchedAddress = AppPreferences.instance.preferences.getString("searched_address_on_map", "");
        boolean restoreAddress = false;
        // A stored search that belongs to another destination is discarded along with its results;
        // one of the same destination is kept for restoring below.
        if (searchedAddress.contains("@@")) {
            try {
                String[] split = searchedAddress.split("@@");
                String id = split[0];
                if (destinationId.equals(id)) {
                    restoreAddress = true;
                } else {
                    lastSearch = "";
                    AppPreferences.instance.setSearchedAddressOnMap("");
                    AppPreferences.instance.clearStoredAddressesOnMap();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
        if (restoreAddress) {
            Set<String> storedAddresses = AppPreferences.instance.preferences.getStringSet("stored_addresses_on_map",
                    new HashSet<>());
            // Stored addresses have the form name@@lat@@lon, as updateAddressView writes them:
            // Main street@@59.9@@30.3 gives one address. Only the first that parses is kept, and
            // the set's iteration order decides which one that is.
            for (String storedAddr : storedAddresses) {
                try {
                    String[] split = storedAddr.split("@@");
                    Address addr = new Address();
                    addr.setDisplay_name(split[0]);
                    addr.setLat(Double.parseDouble(split[1]));
                    addr.setLon(Double.parseDouble(split[2]));
                    addressResults.add(addr);
                    break;
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        filterView = findViewById(R.id.filterView);
        FilterViewFast fs = filterView;
        if (speechAvailable) {
            fs.voiceRecognitionFilter.setVisibility(View.VISIBLE);
            // Place microphone: a tap while it listens stops it, and a tap while the address
            // microphone listens does nothing. Without the microphone permission it asks with code
            // 100, and onRequestPermissionsResult starts listening when the permission is granted.
            fs.voiceRecognitionFilter.setOnClickListener(v -> {
                if (!isCalculatingRoute) {
                    if (isListeningForAddress) {
                        return;
                    }

                    if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, 100);
                    } else {
                        speechRecognizer.startListening(placeRecognitionIntent);
                        isCalculatingRoute = true;
                        filterView.voiceRecognitionFilter.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.microphone_keyboard_red));
                    }
                } else {
                    speechRecognizer.stopListening();
                    isCalculatingRoute = false;
                    filterView.voiceRecognitionFilter.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.microphone_keyboard_grey));
                }
            });
        } else {
            fs.voiceRecognitionFilter.setVisibility(View.GONE);
        }

        {
            FilterViewFast fs2 = filterView;
            if (recognitionServiceAvailable) {
                fs2.voiceRecognitionFilterAddress.setVisibility(View.VISIBLE);
                // Address microphone: the same toggle with request code 101. It checks its own
                // listening state first, so it can be stopped whatever the other microphone is
                // doing.
                fs2.voiceRecognitionFilterAddress.setOnClickListener(v -> {
                    if (isListeningForAddress) {
                        addressRecognizer.stopListening();
                        isListeningForAddress = false;
                        filterView.voiceRecognitionFilterAddress.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_grey));
                        return;
                    }

                    if (isCalculatingRoute) {
                        return;
                    }

                    if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, 101);
                    } else {
                        addressRecognizer.startListening(addressRecognitionIntent);
                        isListeningForAddress = true;
                        filterView.voiceRecognitionFilterAddress.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_red));
                    }
                });
            } else {
                fs2.voiceRecognitionFilterAddress.setVisibility(View.GONE);
            }
        }

        // The GPS-off dialog shows only when location permission is granted, location services are
        // off and the user has not hidden it; otherwise the screen is built at once.
        if (hasPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}) &&
                !NetworkUtils.instance.isLocationEnabled() && AppPreferences.instance.getPreference("hideGPSDialog") == null) {
            showGpsOffDialog(savedInstanceState);
        }
        else {
            initMapScreen(savedInstanceState);
        }
    }


    /**
     * Records the last page as node: plus the node id, or poionmap: plus the selected POI id. It
     * then clears the stored coordinates, unregisters the connection listener and releases both
     * recognizers.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (nodeId != null) {
            AppPreferences.instance.setLastPageId("node:" + nodeId);
        } else if (selectedPoiId != null) {
            AppPreferences.instance.setLastPageId("poionmap:" + selectedPoiId);
        }
        AppPreferences.instance.setStoredLatitude(-1f);
        AppPreferences.instance.setStoredLongitude(-1f);
        EventBus.getInstance().unregister(ConnectionEvent.class, connectionListener);
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        if (addressRecognizer != null) {
            addressRecognizer.destroy();
        }
    }

    /**
     * Pauses the map; a configuration change stops here. The first pause after exitMap only clears
     * isPlaying. Any other pause toggles the background music when it plays, a hotel is set, the
     * play button is shown and the POI with id poi has photos.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        if (isChangingConfigurations()) {
            return;
        }
        if (isPlaying) {
            isPlaying = false;
        } else {
            if (AppData.getInstance().isBackroundMusicPlaying() && BackgroundMusicController.getInstance().isActive()
                    && AppPreferences.instance.hasHotelId() && AppData.getInstance().getHotelDAO() != null
                    && AppData.getInstance().isShowPlay()) {
                PoiItem poiItem = AppData.getInstance().getPoiById("poi");
                if (poiItem != null) {
                    if (!poiItem.getPhotos().isEmpty()) {
                        toggleBackgroundMusic();
                    }
                }
            }
        }
    }

    @Override
    public final void onResume() {
        // Schedules DelayScheduler with 5000 before the map resumes.
        DelayScheduler.instance.schedule(5000L);
        if (mapView != null) {
	        mapView.onResume();
        }
        super.onResume();
    }

    /**
     * Restores what was shown: a pending filter run or POI redraw, the routes list when opened
     * with my_routes_key, and then, in this order, an edited user route, a route id of 0 or more
     * from the intent, or a stored selected route id above 0.
     */
    @Override
    public final void onStart() {
        super.onStart();

        if (isGpsRequested) {
            isGpsRequested = false;
            filterView.scheduleFilter();
        } else if (isVoiceActive) {
            isVoiceActive = false;
            showPois(currentPois);
        }
        selectedRoute = null;
        if (mapListFragment != null) {
            if (getIntent().getBooleanExtra("my_routes_key", false)) {
                followUser = true;
                toggleRoutePanel();
                mapListFragment.setListVisible(true);
            } else {
                closeMyRoutes();
            }

            UserRoute editedRoute = AppData.getInstance().getEditedUserRoute();
            if (editedRoute != null) {
                showUserRouteEditor(editedRoute);
            } else {
                int routeId = getIntent().getIntExtra("key_route_id", -1);
                if (routeId >= 0) {
                    onItemClick(null, "" + getIntent().getIntExtra("key_route_id", -1));
                } else {
                    routeId = AppData.getInstance().getSelectedRouteId();
                    if (routeId > 0) {
                        onItemClick(null, "" + routeId);
                    }
                }
            }
        }

        // The route just selected, or else AppData's selected route, is handed to the event bus.
        if (selectedRoute != null) {
            EventBus.getInstance().setSelectedRoute(selectedRoute);
        } else {
            EventBus.getInstance().setSelectedRoute(AppData.getInstance().getSelectedRoute());
        }


        // The snapshot's items go to ItemRepository now and again on every RouteChangedEvent; the
        // listener reads this same snapshot object each time.
        final RouteHolder.Snapshot snapshot = EventBus.getInstance().getSnapshot();

        if (snapshot != null) {
            List<PoiItem> addedItems = snapshot.getItems();
            ItemRepository.getInstance().setItems(addedItems);
        }

        routeChangedListener = new EventListener() {
            @Override
            public final void onEvent(BusEvent event) {
                List<PoiItem> addedItems = snapshot.getItems();
                ItemRepository.getInstance().setItems(addedItems);
            }
        };
        EventBus.getInstance().register(RouteChangedEvent.class, routeChangedListener);

        // The visit is counted once per instance, and each start stamps the time from which onStop
        // measures the stay.
        if (statistics != null) {
            if (!isFirstLoad) {
                isFirstLoad = true;
                try {
                    PushHistoryDB.getInstance().insertOrUpdateVisitsCounter(statistics.poiId, "MAP");
                } catch (Exception e1) {
                    Logger.error("FastMapActivity",  "Exception!!!",e1);
                }
            }
            lastClickTime2 = System.currentTimeMillis();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (routeChangedListener != null) {
            EventBus.getInstance().unregister(RouteChangedEvent.class, routeChangedListener);
            routeChangedListener = null;
        }
        // Stay time is recorded only when statistics exist and onStart has stamped a start time.
        if (statistics != null && lastClickTime2 > 0) {
            long nowL = System.currentTimeMillis();
            // Each stop adds its own spell, in whole seconds, to the stored stay time (the
            // database sums them): spells of 40 s and 55 s store 95.
            long elapsed = nowL - lastClickTime2;
            lastUpdateTime = lastUpdateTime + elapsed;
            PushHistoryDB.getInstance().insertOrUpdateStayTime(statistics.poiId, "MAP", (int) (elapsed / 1000L));
        }
    }

    /**
     * Shows the route toolbar item only when the offline graph is ready and the distance location,
     * or the last fix when there is none, lies in a route-finding area. Changes of visibility call
     * the toolbar's onShow and onHide.
     */
    public final void updateRouteLayout() {
        if (calcRouteButton != null && bottomToolbarLayout != null) {
            try {
                calcRouteButton.setVisibility(View.GONE);
                boolean isPy = GraphHopperHelper.getInstance().isReady();
                boolean isLoc = false;
                LatLng loc = AppData.getInstance().getDistanceLocation();
                if (loc != null) {
                    isLoc = true;
                } else {
                    loc = NetworkUtils.instance.getLastLocation();
                }
                if (loc != null) {
                    BoundingBox bbox = getRouteFindingArea(loc);
                    if (bbox != null) {
                        isLoc = true;
                    } else {
                        isLoc = false;
                    }
                }
                if (isPy && isLoc) {
                    if (bottomToolbarLayout.getVisibility() == View.GONE) {
                        bottomToolbar.onShow();
                    }
                    bottomToolbarLayout.setVisibility(View.VISIBLE);
                } else {
                    if (bottomToolbarLayout.getVisibility() == View.VISIBLE ) {
                        bottomToolbar.onHide();
                    }
                    bottomToolbarLayout.setVisibility(View.GONE);

                    // With the route item hidden, on an English phone in portrait, the other
                    // toolbar items get 1.4 times the side padding, so 10 becomes 14. With no
                    // routes the tours item hides and a second padding dimension is used.
                    boolean isPhone = AGActionBarActivity.deviceSizeClass == 0;
                    boolean isPort = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

                    if (isPhone && isPort &&
                            AppPreferences.instance.getCurrentLanguage().equals("en")) {
                        int padX = (int) getResources().getDimension(R.dimen.map_btb_left_right_pad);
                        int padY = (int) getResources().getDimension(R.dimen.map_btb_top_bottom_pad);

                        if (AppData.getInstance().getRoutes().isEmpty()) {
                            padX = (int) getResources().getDimension(R.dimen.map_btb_left_right_pad_2);
                            if (bottomPanelLayout != null) {
                                bottomPanelLayout.setVisibility(View.GONE);
                            }
                        }

                        float k = 1.4f;
                        if (bottomPanelLayout != null) {
                            bottomPanelLayout.setPadding((int) (padX * k), padY, (int) (padX * k), padY);
                        }
                        if (bottomLayout != null) {
                            bottomLayout.setPadding((int) (padX * k), padY, (int) (padX * k), padY);
                        }
                        if (distanceLayout != null) {
                            distanceLayout.setPadding((int) (padX * k), padY, (int) (padX * k), padY);
                        }
                        if (helpPanel != null) {
                            helpPanel.setPadding((int) (padX * k), padY, (int) (padX * k), padY);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("FastMapActivity",  "Exception!!",e);
            }
        }
    }

    public final void updateAddressView(boolean mustremember) {
        if (mustremember) {
            AppPreferences.instance.clearStoredAddressesOnMap();
        }

        if (addressResults != null && !addressResults.isEmpty()) {
            filterView.getHideFilterButton_Address().setAlpha(1f);
            for (Address addr : addressResults) {
                String value = addr.getDisplay_name() + "@@" +
                        addr.getLat() + "@@" + addr.getLon();
                filterView.getAddress_TV().setText(getString(R.string.address));
                filterView.getAddress_TV_2().setText(addr.getDisplay_name());
                if (mustremember) {
                    // the new address goes first, followed by the ones stored before
                    AppPreferences prefs = AppPreferences.instance;
                    Set<String> stored = prefs.preferences.getStringSet("stored_addresses_on_map", new HashSet<>());
                    HashSet<String> updated = new HashSet<>();
                    updated.add(value);
                    updated.addAll(stored);
                    prefs.preferences.edit().putStringSet("stored_addresses_on_map", updated).commit();
                }
                break;
            }
        } else {
            filterView.getHideFilterButton_Address().setAlpha(0.3f);
            String adrTxt = getString(R.string.address) + " " + getString(R.string.not_found);
            filterView.getAddress_TV().setText(adrTxt);
            filterView.getAddress_TV_2().setText("");
        }
    }

    /**
     * Draws the given POIs when a map area exists or the list is non-empty. Otherwise, with a
     * hotel set, the favourites and tours items hide and only the hotel marker is drawn, and only
     * when its latitude and longitude are not both within 0.0001 of 0.
     */
    public final void showPois(List<PoiItem> selectedPois) {

        if (mapArea != null || (selectedPois != null && !selectedPois.isEmpty())) {
            refreshMarkers(selectedPois, false);
        } else {
            String hotel = AppPreferences.instance.getHotelId();
            if (hotel != null) {
                distanceLayout.setVisibility(View.GONE);
                bottomPanelLayout.setVisibility(View.GONE);
                mapView.clearMarkers();
                Poi hotelPoi = AppData.getInstance().getHotelPoi();
                if (hotelPoi != null) {
                    PoiItem itemPoi = new PoiItem(hotelPoi);
                    boolean isLocationAvailable = false;
                    try {
                        double lat = itemPoi.poi.getLat();
                        double lng = itemPoi.poi.getLng();

                        isLocationAvailable = true;
                        if (Math.abs(lat - 0.0) < 1e-4 && Math.abs(lng - 0.0) < 1e-4) {
                            isLocationAvailable = false;
                        }
                    } catch (Exception ignored) {
                    }
                    if (isLocationAvailable) {
                        Drawable image = ResourceProvider.getInstance()
                                .provideDrawableSignForMarker(itemPoi, this, 2);
                        Marker marker = new Marker(itemPoi.poi.getLocation());
                        marker.setAnchor(new PointF(0.0f, 0.0f));
                        marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
                        marker.setMarker(image);
                        marker.setRelatedObject(itemPoi);
                        mapView.addMarker(marker);
                    }
                }
            }
        }
    }

    public void searchWord_Address(View view) {
        String word = filterView.getmSearchWordText_Address().getText().toString().trim();
        if (word.equals(lastSearch) ) {
            return;
        }
        if (word.isEmpty()) {
            AppPreferences.instance.setSearchedAddressOnMap("");
            AppPreferences.instance.clearStoredAddressesOnMap();
            return;
        }
        AppPreferences.instance.setSearchedAddressOnMap(AppPreferences.instance.getDestinationId() + "@@" + word);
        if (!NetworkUtils.isNetworkAvailable()) {
            showToast(getString(R.string.network_unavailable));
            return;
        }
        lastSearch = word;
        String txt = getString(R.string.searching) + "...";
        filterView.getAddress_TV().setText(txt);
        filterView.getAddress_TV_2().setText("");

        String cityN = "";
        try {
            cityN = AppData.getInstance().getContainer().destinationInfoDoc.nameEn;
        } catch (Exception ignored) {
        }

        String query = cityN + " " + word;
        final String httpSearch = "https://nominatim.openstreetmap.org/search.php?q="
                + query.replace(" ", "+") + "&limit=50&format=json";
        // On a worker thread the reply is narrowed to one address; whatever happens, the finally
        // block refreshes the address view on the UI thread and stores the result.
        Thread _httpSearchAddressThread = new Thread(BitmapDecoder.nextId() + "_searchAddressThread") {
            @Override
            public final void run() {
                try {
                    ResponseHolder<AddressContainer> resp = HttpRequestHelper.sendHttpRequestFoAddresses(httpSearch);
                    // Without a first map the search stops and addressResults keeps its previous
                    // value.
                    List<MapArea> maps = AppData.getInstance().getDestination().getMaps();
                    if (maps == null || maps.size() <= 0 || maps.get(0) == null) {
                        return;
                    }
                    BoundingBox bbox = maps.get(0).getBoundingBox();
                    List<Address> addrList = resp.getResponse().getList();
                    // With no hits for the city, the country name is tried; no hits there either
                    // set addressResults to null.
                    if (addrList.size() <= 0) {
                        // nothing found with the city name: retry with the country name
                        String countryN = "";
                        try {
                            countryN = AppData.getInstance().getContainer().destinationInfoDoc.countryNameEn;
                        } catch (Exception ignored) {
                        }

                        String countryQuery = countryN + " " + word;

                        final String countrySearch = "https://nominatim.openstreetmap.org/search.php?q="
                                + countryQuery.replace(" ", "+") + "&limit=50&format=json";

                        resp = HttpRequestHelper.sendHttpRequestFoAddresses(countrySearch);
                        if (maps.size() <= 0 || maps.get(0) == null) {
                            return;
                        }
                        addrList = resp.getResponse().getList();
                        if (addrList.size() <= 0) {
                            addressResults = null;
                            return;
                        }

                    }

                    // keep only the address inside the map area that is nearest to the map center
                    LatLng cp = new LatLng(maps.get(0).getCenterLat(),
                                           maps.get(0).getCenterLng());
                    // Keeps the named hit strictly inside the first map's bounds that lies nearest
                    // the map's centre, with 10000000 as the starting minimum. Example: hits at
                    // 2000 and 500 from the centre keep the one at 500.
                    double _cdist = 10000000;
                    int _cnearest = -1;

                    List<Address> newPoslLatlng = new ArrayList<>();

                    for (int r = 0; r < addrList.size(); r++) {
                        Address addr = addrList.get(r);
                        if (addr.getLon() < bbox.getEast() && addr.getLon() > bbox.getWest() &&
                                addr.getLat() < bbox.getNorth() && addr.getLat() > bbox.getSouth() &&
                                addr.getDisplay_name() != null) {
                            double dist = ActionUtils.distanceBetween(cp.getLat(), cp.getLng(), addr.getLat(), addr.getLon());
                            if (dist < _cdist) {
                                _cdist = dist;
                                _cnearest = r;
                            }
                        }
                    }
                    if (_cnearest >= 0) {
                        newPoslLatlng.add(addrList.get(_cnearest));
                    }
                    if (newPoslLatlng.isEmpty()) {
                        addressResults = null;
                    } else {
                        addressResults = newPoslLatlng;
                        hasLocationFix = false;
                    }


                } catch (Exception e) {
                    Logger.error("FastMapActivity",  "Exception!!!",e);
                    addressResults = null;
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            updateAddressView(true);
                        }
                    });
                }
            }
        };
        _httpSearchAddressThread.setDaemon(false);
        _httpSearchAddressThread.start();
    }


    /**
     * draw on the map the POIs as markers
     *
     * @param currentPois  the POIs to draw
     * @param isBackground when true the markers are collected and handed to the main thread
     */
    /** Redraws the current POIs on the calling thread. */
    public final void refreshMarkers() {
        refreshMarkers(currentPois, false);
    }

    /**
     * Builds one marker per displayable POI. In the foreground it clears the map and fills it
     * directly; in the background it collects the markers and posts them to the main looper in a
     * MarkerUpdateTask. A null list returns at once.
     */
    public final void refreshMarkers(List<PoiItem> currentPois, boolean isBackground) {
        if (currentPois == null) {
            return;
        }
        hasClusterablePois = false;
        for (PoiItem currentPoi : currentPois) {
            if (ActionUtils.isClusterable(currentPoi)) {
                hasClusterablePois = true;
                break;
            }
        }

        final PoiItem distancePoi = AppData.getInstance().getDistancePoi();

        if (!isBackground) {
            mapView.clearMarkers();
        }

        List<Marker> markers = new ArrayList<Marker>();


        List<PoiItem> listToProcess = new ArrayList<PoiItem>();

        // The favourites view draws all user and shared favourites; favourites mode adds the
        // shared favourites to the list without duplicates; otherwise the list is used as given.
        // The distance POI and the hotel are then appended when missing.
        if (isInitialized) {
            listToProcess.addAll(FavoritesHelper.getUserFavoritePois().values());
            listToProcess.addAll(FavoritesHelper.getFavoritePois().values());
        } else {
            if (!AppData.getInstance().isFavoritesMode()) {
                listToProcess.addAll(currentPois);
            } else {
                Set<PoiItem> set = new HashSet<PoiItem>(currentPois);
                set.addAll(FavoritesHelper.getFavoritePois().values());
                listToProcess.addAll(set);
            }
        }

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
                    // The hotel counts as placed when either coordinate is at least 0.0001 away
                    // from 0.
                    havePosition = !(Math.abs(pi.location.getLat() - 0.0) < 0.0001) ||
                            !(Math.abs(pi.location.getLng() - 0.0) < 0.0001);
                } catch (Exception e) {
                    havePosition = false;
                }

                if (!listToProcess.contains(pi) && havePosition) {
                    listToProcess.add(pi);
                }
            }
        }

        Map<String, PoiItem> userFavoritePois = FavoritesHelper.getUserFavoritePois();

        Context ctx = AGApplication.appContext;


        for (PoiItem currentPoi : listToProcess) {
            if (currentPoi != null && currentPoi.isDisplayable()) {
                boolean isDistancePOI = distancePoi != null && distancePoi.getId().equals(currentPoi.getId());
                boolean isFavorite = false;


                // A POI is a favourite when its id is one of allPoiIds. When allPoiIds is null or
                // empty, favoritePois must be non-null.
                if (allPoiIds != null && !allPoiIds.isEmpty()) {
                    // Example: with allPoiIds a,b,c, POI b is a favourite and POI d is not.
                    isFavorite = java.util.Arrays.asList(allPoiIds.split(",")).contains(currentPoi.getId());
                } else {
                    if (favoritePois.contains(currentPoi)) {
                        isFavorite = true;
                    }
                }

                Drawable img;

                // Icons: the distance POI gets the base point icon, a non-favourite in favourites
                // mode other than the hotel location gets favorites_48, and others get their sign
                // or cached photo; each has a selected form for selectedPoiId.
                if (currentPoi.getId().equals(selectedPoiId)) {
                    if (isDistancePOI) {
                        img = ctx.getResources().getDrawable(R.drawable.ic_map_base_point_selected_wrapper, null);
                    } else if (AppData.getInstance().isFavoritesMode() && !isFavorite && !currentPoi.getId().equals("hotel_location")) {
                        img = ctx.getResources().getDrawable(R.drawable.favorites_48_selected, null);
                    } else {

                        img = ResourceProvider.getInstance().provideDrawableSignForMarker(currentPoi, this, 2);
                    }
                } else {
                    if (isDistancePOI) {
                        img = ctx.getResources().getDrawable(R.drawable.ic_map_base_point_wrapper, null);
                    } else if (AppData.getInstance().isFavoritesMode() && !isFavorite && !currentPoi.getId().equals("hotel_location")) {
                        img = ctx.getResources().getDrawable(R.drawable.favorites_48, null);
                    } else {

                        img = AppData.getInstance().getPhotoFromCache(currentPoi);
                        if (img == null) {
                            img = ActionUtils.getPoiIcon(this, currentPoi, false, hasClusterablePois);
                        }
                    }
                }
                Marker m = new Marker(currentPoi.location);
                m.setAnchor(new PointF(0.0f, 0.0f));
                m.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
                m.setMarker(img);
                boolean clusterable;
                // Only favourites other than the distance POI and the hotel location join
                // clusters; with clustering on, they must also be clusterable.
                if (clusteringEnabled) {
                    clusterable = (!isDistancePOI && isFavorite && !currentPoi.getId().equals("hotel_location")) && ActionUtils.isClusterable(currentPoi);
                } else {
                    clusterable = (!isDistancePOI && isFavorite && !currentPoi.getId().equals("hotel_location"));
                }
                m.setClusterable(clusterable);
                m.setRelatedObject(currentPoi);
                // selectedMarker is repointed at the new marker of the selected POI, so later icon
                // swaps act on the marker that is drawn.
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

        // The red end pin is drawn again for a restore flagged by isLoadingMarkers, or for a route
        // end in route mode with a distance POI and no selector. The old pin is removed first, so
        // only one exists.
        boolean addRouteEnd = selectedPosition != null && AppData.getInstance().isSettingRoute() &&
                AppData.getInstance().getPositionSelector() == null && AppData.getInstance().getDistancePoi() != null;
        if ((selectedPosition != null && isLoadingMarkers.get()) || addRouteEnd) {
            isLoadingMarkers = new AtomicBoolean(false);
            if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
                mapView.removeMarker(AppData.getInstance().getCalculatedRouteEndMarker());
                AppData.getInstance().setCalculatedRouteEndMarker(null);
            }
            Marker m = new Marker(selectedPosition);
            Drawable d = ctx.getResources().getDrawable(R.drawable.redpinshadowed, null);
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            int width = (int) getResources().getDimension(R.dimen.map_marker_selected_size);
            // Same scaling as in setRouteEndPoint: 100 by 150 at width 60 gives 60 by 90.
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
        // An edited user route's markers, or the selected guide route's start and end markers, are
        // added back after the POIs.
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

        // Background: a copy of the list goes to the main thread. Foreground: in transport mode
        // the trip's drawing is taken off the map before it redraws.
        if (isBackground) {
            new Handler(Looper.getMainLooper()).post(new MarkerUpdateTask(this, new ArrayList<>(markers)));
        } else {
            clearTransportMarkers();
            mapView.invalidate();
        }
    }

    /**
     * update the my_position button icon to point the current mode of GPS tracking
     */
    public final void updateMyPositionButton() {
        // The icon follows the tracking mode: follow, bearing, or the plain GPS icon for NONE or
        // no mode.
        if (actionButton2 == null) {
            return;
        }

        TrackingMode trackingMode = mapView.getUserLocationTrackingMode();
        int imageId;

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
        for (Route2 path : AppData.getInstance().getTransportPaths()) {
            mapView.removeRoute(path);
        }

        AppData.getInstance().getTransportPaths().clear();


        for (Marker marker : AppData.getInstance().getTransportMarkers()) {
            mapView.removeMarker(marker);
        }

        AppData.getInstance().getTransportMarkers().clear();


        if (AppData.getInstance().getCurrentItinerary() == null) {
            return;
        }

        for (com.cyrotia.audioguide.data.transport.Leg leg : AppData.getInstance().getCurrentItinerary().getLegs()) {
            Paint paint = new Paint();
            paint.setColor(TransportStyles.getLegColor(this, leg));
            if (AppData.getInstance().getCurrentLeg() != null) {
                if (!AppData.getInstance().getCurrentLeg().equals(leg)) {
                    paint.setAlpha(100);
                }
            }
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10);
            paint.setStrokeCap(Paint.Cap.ROUND);

            ArrayList<LatLng> path = new ArrayList<>();
            path.add(new LatLng(leg.getFrom().getLat(), leg.getFrom().getLon()));
            AppData.getInstance().getTransportMarkers().add(createMarker(leg.getFrom().getLat(), leg.getFrom().getLon(), false));

            boolean isWalking = "WALK".equals(leg.getMode());

            String points = leg.getLegGeometry().getPoints();
            List<LatLng> legPoints = new ArrayList<>();
            if (points != null && !points.isEmpty()) {
                // Plain form: POINTS followed by lng lat pairs separated by semicolons; POINTS30.3
                // 59.9;30.4 59.95 gives 59.9,30.3 and 59.95,30.4. A pair that fails to parse is
                // skipped.
                if (points.startsWith("POINTS")) {
                    // "POINTS" followed by "lng lat" pairs separated by ';'
                    for (String pair : points.substring(6).split(";")) {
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
                    // Otherwise the text is an encoded polyline. Each value is read from 5-bit
                    // chunks until a chunk below 31 ends it; the low bit of the result gives the
                    // sign, and each value is a delta added to the previous coordinate.
                    // Coordinates are scaled by 1e-5, so 5990000 becomes 59.9.
                    int index = 0;
                    int lat = 0;
                    int lng = 0;
                    while (index < length) {
                        int result = 1;
                        int shift = 0;
                        int chunk;
                        do {
                            chunk = points.charAt(index++) - 63 - 1;
                            result += chunk << shift;
                            shift += 5;
                        } while (chunk >= 31);
                        lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

                        result = 1;
                        shift = 0;
                        do {
                            chunk = points.charAt(index++) - 63 - 1;
                            result += chunk << shift;
                            shift += 5;
                        } while (chunk >= 31);
                        lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

                        legPoints.add(new LatLng(lat * 1e-05, lng * 1e-05));
                    }
                }
            }

            // Points of walking legs become part of the line only, without markers.
            for (LatLng latLng : legPoints) {
                path.add(latLng);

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

            mapView.addRoute(transportPath);

        }
        mapView.invalidate();

    }

    /**
     * Turns favourites mode on and shows the add button; with no favourites of either kind, a help
     * toast explains the mode. Markers are redrawn only when asked, since initMapScreen draws them
     * itself later.
     */
    public final void enableFavoritesMode(boolean updateMarkers) {
        AppData.getInstance().setFavoritesMode(true);
        favoritesIcon.setActivated(true);
        favoritesIcon.invalidate();
        addFab.setVisibility(View.VISIBLE);
        if (FavoritesHelper.getFavoritePoiIds().isEmpty() && FavoritesHelper.getUserFavoritePois().isEmpty()) {
            AGActionBarActivity.showToast(this.getString(R.string.my_favorites_help));

        }
        if (updateMarkers) {
            showPois(currentPois);
        }
    }

    /**
     * Near means closer than 15000 as ActionUtils.distanceBetween measures it; a null first point
     * is never near, and the second point must not be null.
     */
    public final boolean isNearby(LatLng currentPosition, LatLng position) {
        return currentPosition != null && ActionUtils.distanceBetween(currentPosition.getLat(), currentPosition.getLng(), position.getLat(), position.getLng()) < 15000;
    }
    /**
     * Load from the local databases all the POIs with the specified ids.
     *
     * @param listOfPoiIds the list of POI ids
     * @return the list of POI objects
     */
    public final List<PoiItem> loadPoisByIds(List<String> listOfPoiIds) {
        // Every record that GlobalSearchHelper returns must be a NodeDocWrapper, because each one
        // is cast to it.
        ArrayList<PoiItem> result = new ArrayList<PoiItem>();
        for (ILabelledImage image : GlobalSearchHelper.getFromDbsByIds(listOfPoiIds)) {
            PoiItem pi = new PoiItem((NodeDocWrapper) image);
            result.add(pi);
        }
        return result;
    }

    /**
     * Turns favourites mode off. The selection is dropped unless it is the hotel location, the add
     * button and the edit panel hide, and markers are redrawn when asked.
     */
    public final void disableFavoritesMode(boolean updateMarkers) {
        AppData.getInstance().setFavoritesMode(false);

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

    /**
     * Builds the tutorial items once; their order is the order in which showTutorial walks them,
     * from the search bar to the favourites item.
     */
    public final void initHelpItems() {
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

    /**
     * Find a route finding area for the specified position. For a current subdestination the area
     * matching its destination is used, otherwise the area containing the position.
     */
    public final BoundingBox getRouteFindingArea(LatLng position) {
        // Returns the route-finding area that contains the position, or null. With a current
        // subdestination, only the first area whose key contains that subdestination's destination
        // id is tried; otherwise the first area that contains the position is looked for. Either
        // way the final check returns null for a null position or for one outside the area.
        MapArea area = mapArea;
        if (area == null || area.getRouteFindingAreas() == null) {
            return null;
        } else {
            String subdestinationId = AppData.getInstance().getCurrentSubdestinationId();
            Object foundArea;
            if (subdestinationId != null && !subdestinationId.isEmpty()) {
                Map areas = mapArea.getRouteFindingAreas();
                Node node = AppData.getInstance().getNodeById(subdestinationId);
                if (node != null && node.getLocation() != null && node.getLocation().getDestinationId() != null) {
                    Iterator keys = areas.keySet().iterator();

                    String key;
                    do {
                        if (!keys.hasNext()) {
                            return null;
                        }

                        key = (String) keys.next();
                    } while (!key.contains(node.getLocation().getDestinationId()));

                    foundArea = areas.get(key);
                } else {
                    foundArea = null;
                }
            } else {
                foundArea = null;
                Iterator boxes = mapArea.getRouteFindingAreas().values().iterator();

                BoundingBox box;
                do {
                    if (!boxes.hasNext()) {
                        break;
                    }

                    box = (BoundingBox) boxes.next();
                    com.cyrotia.audioguide.data.map.BoundingBox boxWrapper =
                            new com.cyrotia.audioguide.data.map.BoundingBox(box);
                    if (position != null && boxWrapper.contains(position)) {
                        foundArea = box;
                        break;
                    }
                } while (true);

                // When no area contains the position, the first area is taken; the final check
                // then rejects it, so the result is null.
                if (((BoundingBox) foundArea) == null) {
                    foundArea = mapArea.getRouteFindingAreas().values().toArray()[0];
                }
            }

            if (((BoundingBox) foundArea) == null) {
                return null;
            } else {
                com.cyrotia.audioguide.data.map.BoundingBox areaWrapper =
                        new com.cyrotia.audioguide.data.map.BoundingBox((BoundingBox) foundArea);
                return position == null || !areaWrapper.contains(position) ? null : (BoundingBox) foundArea;
            }
        }
    }

    /**
     * small selects the smaller route-point icon, used for selected route points and for transit
     * geometry points.
     */
    public final Drawable getRoutePointIcon(boolean small) {
        return this.getResources().getDrawable(small ? R.drawable.ic_route_point_small_wrapper : R.drawable.ic_route_point_wrapper);
    }

    /**
     * Hide bottom panel
     */
    public final void hideBottomPanel() {
        fromGrid = false;
        bottomPanel.setVisibility(View.GONE);
    }

    public final void hideStatusText() {
        if (calcRouteTipText != null) {
            calcRouteTipText.setVisibility(View.GONE);
        }
    }

    /**
     * Only in transport mode: takes the trip's paths and markers off the map, leaving AppData's
     * lists as they are.
     */
    public final void clearTransportMarkers() {
        if (AppData.getInstance().isSettingTransport()) {
            List<Route2> transportPaths = AppData.getInstance().getTransportPaths();
            if (transportPaths != null) {
                Iterator<Route2> iterator = transportPaths.iterator();
                while (iterator.hasNext()) {
                    mapView.removeRoute(iterator.next());
                }
                Marker transportStartMarker = AppData.getInstance().getTransportStartMarker();
                Marker transportEndMarker = AppData.getInstance().getTransportEndMarker();
                if (transportStartMarker != null) {
                    mapView.removeMarker(transportStartMarker);
                }
                if (transportEndMarker != null) {
                    mapView.removeMarker(transportEndMarker);
                }
            }
            List<Marker> transportMarkers = AppData.getInstance().getTransportMarkers();
            if (transportMarkers != null && !transportMarkers.isEmpty()) {
                for (Marker marker : transportMarkers) {
                    mapView.removeMarker(marker);
                }
            }
        }
    }

    /**
     * Closes My Routes fragment
     */
    public final void closeMyRoutes() {
        // Also clears my_routes_key on the intent, so onStart does not reopen the list.
        followUser = true;
        if (mapListFragment != null && mapListFragment.getView() != null) {
            mapListFragment.getView().setVisibility(View.GONE); // Hide fragment
            getIntent().putExtra("my_routes_key", false);
        }
        updateToursButton();
    }

    /**
     * A closed list shows the tours text and icon without padding; an open list shows cancel with
     * a padding of 1, 2 or 3 dp for device class 0 or other, 1 and 2. Class 1 at density 3 gives 6
     * pixels.
     */
    public final void updateToursButton() {
        distanceText.setText(followUser ? R.string.map_tours : R.string.route_button_cancel);
        float f = 1.0F;
        if (AGActionBarActivity.deviceSizeClass == 1) {
            f = 2.0F;
        } else if (AGActionBarActivity.deviceSizeClass == 2) {
            f = 3.0F;
        }
        int i = (int) ((followUser ? 0.0F : f) * AGActionBarActivity.displayMetrics.density);
        mapIcon.setPadding(i, i, i, 0);
        mapIcon.setImageDrawable(getResources().getDrawable(followUser ? R.drawable.tours : R.drawable.menu_close_icon));
    }

    public final void showStatusText(int status) {
        calcRouteTipText.setText(status);
        calcRouteTipText.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the POI picture view
     *
     * @param view
     */
    public void closePoiPic(View view) {
        poiPictureView.hide();
    }

    /**
     * onClick function for image (the ">" right after the search bar.
     *
     * @param view
     */
    public void hideFilter_Address(View view) {
        // The arrow's alpha doubles as state: 1 after an address was found, 0.3 otherwise, and
        // only a lit arrow acts. The found address then becomes the title and, once per search, a
        // single address_1 marker framed by drawRoutePreview, which onTapMarker answers with a
        // toast.
        if (!(filterView.getHideFilterButton_Address().getAlpha() < 1.0f)) {

            LinearLayout searchLayout = findViewById(R.id.searchLL);
            searchLayout.setBackgroundColor(getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));
            searchLayout.setBackgroundResource(R.drawable.ripple_effect_bar);
            ImageView magnifyingGlass = findViewById(R.id.search);
            magnifyingGlass.setAlpha(1.0f);

            //Hiding part
            filterView.hideFilter();

            if (addressResults != null && !addressResults.isEmpty()) {
                // Update title
                updateToolbar(getString(R.string.address) + " " + addressResults.get(0).getDisplay_name());
                if (!hasLocationFix) {
                    hasLocationFix = true;

                    List<LatLng> markerPos = new ArrayList<>();
                    List<PoiItem> markers = new ArrayList<>();

                    Iterator<Address> iterator = addressResults.iterator();
                    int i = 1;
                    if (iterator.hasNext()) {
                        Address address = iterator.next();

                        Poi poi = new Poi();
                        poi.setId("address_" + i);

                        LatLng currentPoint = new LatLng(address.getLat(), address.getLon());

                        markerPos.add(currentPoint);
                        poi.setLocation(currentPoint);
                        poi.setTitle(address.getDisplay_name());

                        markers.add(new PoiItem(poi));
                    }

                    showPois(markers);
                    drawRoutePreview(markerPos);
                }
            } else {
                hasLocationFix = false;
            }

        }
    }

    public void hideSettings(View view) {
        hotelsView.popupWindow.dismiss();
    }

    /**
     * Shows a menu for favorite point
     * - Change location
     * - Rename
     * - Delete
     * - Share
     *
     * @param poiItem wrapper for the selected (long pressed) Poi
     */
    public final void showFavoritePoiMenu(final PoiItem poiItem) {
        // Opens the edit panel for a favourite POI with four items. Change location installs a
        // one-shot selector that moves and saves the POI at the next tapped point and redraws the
        // markers; the selector returns false.
        if (poiItem == null) {
            return;
        }

        editPanel.hideMenu();
        editPanel.setPoi(poiItem);
        editPanel.setEditMode(false);
        editPanel.clearMenu();

        editPanel.addMenuItem(R.drawable.ic_fav_move_point_wrapper, R.string.menu_change_location, new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                // Ask user for location
                editPanel.hideMenu();
                showTimedDialog(3000L, getString(R.string.planning_tool_select_point_tip));
                AppData.getInstance().setPositionSelector(new MarkerFilter() {
                    @Override
                    public final boolean accept(LatLng selectedLocation, Marker marker) {
                        AppData.getInstance().setPositionSelector(null);
                        // Update location of selected marker
                        poiItem.poi.setLocation(selectedLocation);
                        poiItem.location.setLat(selectedLocation.getLat());
                        poiItem.location.setLng(selectedLocation.getLng());

                        // Save update location to favorite Points
                        FavoritesHelper.saveFavoritePoi(poiItem);

                        // Refresh the POI list
                        showPois(currentPois);

                        mapView.getZoomLevel();
                        return false;
                    }
                });

            }
        });

        // Rename point
        editPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename, new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                editPanel.hideMenu();
                editPanel.setEditMode(true);
            }
        });

        // Remove the selected point from favorites
        editPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete, new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                // If the point is the current distance point from distance point notification, remove distance point
                if (poiItem.equals(AppData.getInstance().getDistancePoi())) {
                    // Deleting the current distance POI also drops it as base point, hides its
                    // notice and clears the walking route, before the POI is removed and the
                    // markers redrawn.
                    AppData.getInstance().setDistancePoi(null);
                    distanceNotificationView.hide();
                    clearRoute();
                    updateRouteLayout();
                }

                FavoritesHelper.removeFavoritePoi(poiItem);
                showPois(currentPois);

                editPanel.hideMenu();
                editPanel.hidePanel();
            }
        });

        editPanel.addMenuItem(R.drawable.ic_share_wrapper, R.string.menu_share, new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                FavoritesHelper.shareFavoritePoi(poiItem, FastMapActivity.this);
                editPanel.hideMenu();
            }
        });

        editPanel.showPoi(poiItem);
    }

    /**
     * Asks the user to turn on location; on cancel the map screen is set up with the given state.
     *
     * @param bundle saved state to set up the map screen with
     */
    public final void showGpsOffDialog(final Bundle bundle) {
        // The bundle is also kept in savedState. Cancel builds the screen with it, while the
        // settings button opens the location settings through activityResultLauncher.
        savedState = bundle;
        final Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, "", getString(R.string.gps_off_notification_2),
                getString(R.string.menu_action_settings),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                        // The location settings screen is opened through activityResultLauncher,
                        // whose result is handled by ResultCallbacks.
                        activityResultLauncher.launch(intent);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        initMapScreen(bundle);
                    }
                }, R.layout.alert_dialog_checkbox);
        dialog.setOnDismissListener(dialogInterface -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Show a toast notification
     *
     * @param message
     * @param gravity
     * @param duration
     */
    public final void showToast(String message, int gravity, int duration) {
        // Cancel toast
        if (toast != null) {
            toast.cancel();
        }

        // Any earlier toast is cancelled first, so toasts do not queue. The message is shown in
        // the toast_1 layout at the given gravity.
        toast = Toast.makeText(this, message, duration);
        toast.setGravity(gravity, 0, 0);
        getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.toast_1, null);
        TextView textView = v.findViewById(R.id.toast1);
        textView.setText(message);
        toast.setView(v);
        toast.show();
    }

    @Override
    public final void onBackPressed() {
        // Back closes, in this order: a visible services list, the transport settings view, an
        // open transport sub-menu (going back to the itinerary for type 2), the filter view
        // together with its title. Only after all of these does the screen exit through exitMap.
        FrameLayout serviceListContainer = findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null && serviceListFragment.getView() != null
                && serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null) {
            hideServiceList();
            return;
        }
        if (serviceListFragment != null && serviceListFragment.isVisible()) {
            hideServiceList();
            return;
        }
        if (transportSettingsView != null && transportSettingsView.getVisibility() == View.VISIBLE) {
            transportSettingsView.hide();
        } else if (AppData.getInstance().getTransportMenuType() != -1) {
            if (transportPanel != null) {
                transportPanel.setVisibility(View.GONE);
            }
            if (transportSettingsView != null) {
                transportSettingsView.resetMenu();
                if (AppData.getInstance().getTransportMenuType() == 2) {
                    transportSettingsView.showItinerary(AppData.getInstance().getCurrentItinerary());
                }
            }
            AppData.getInstance().setTransportMenuType(-1);
        } else if (filterView != null && filterView.getVisibility() == View.VISIBLE) {
            LinearLayout searchLayout = findViewById(R.id.searchLL);
            searchLayout.setBackgroundColor(getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));
            searchLayout.setBackgroundResource(R.drawable.ripple_effect_bar);
            ImageView magnifyingGlass = findViewById(R.id.search);
            magnifyingGlass.setAlpha(1.0f);
            filterView.hideFilter();
            restoreTitle();

        } else {
            exitMap();
        }
        return;
    }

    /**
     * These recognition callbacks need no action here.
     */
    @Override
    public final void onBeginningOfSpeech() {
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override
    public final void onEndOfSpeech() {
    }

    /**
     * Resets both microphone buttons after a recognition error
     *
     * @param errorCode
     */
    @Override
    public final void onError(int errorCode) {
        // An error resets both microphone flags and icons, since either recognizer may have
        // reported it.
        isCalculatingRoute = false;
        filterView.voiceRecognitionFilter.setImageDrawable(ContextCompat
                .getDrawable(this, R.drawable.microphone_keyboard_grey));


        isListeningForAddress = false;
        filterView.voiceRecognitionFilterAddress.setImageDrawable(ContextCompat
                .getDrawable(this, R.drawable.microphone_keyboard_grey));
    }

    @Override
    public final void onEvent(int eventType, Bundle params) {
    }

    @Override
    public final void onPartialResults(Bundle partialResults) {
    }

    @Override
    public final void onReadyForSpeech(Bundle params) {
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ImageView micButton;
        // Code 101 belongs to the address microphone and 100 to the place microphone. An empty
        // result or a value other than 0, PERMISSION_GRANTED, counts as denied. On a grant
        // listening starts at once, and a failure shows a toast.
        if (requestCode == 101) {
            if (grantResults.length == 0 || grantResults[0] != 0) {
                isListeningForAddress = false;
                micButton = filterView.voiceRecognitionFilterAddress;
                micButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.microphone_keyboard_grey));
                return;
            }

            try {
                addressRecognizer.startListening(addressRecognitionIntent);
                isListeningForAddress = true;
                micButton = filterView.voiceRecognitionFilterAddress;
                micButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.microphone_keyboard_red));
            } catch (Exception e) {
                AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
            }
        } else {
            if (requestCode != 100) {
                return;
            }

            if (grantResults.length == 0 || grantResults[0] != 0) {
                isCalculatingRoute = false;
                micButton = filterView.voiceRecognitionFilter;
                micButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.microphone_keyboard_grey));
            } else {
                try {
                    speechRecognizer.startListening(placeRecognitionIntent);
                    isCalculatingRoute = true;
                    micButton = filterView.voiceRecognitionFilter;
                    micButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.microphone_keyboard_red));
                } catch (Exception e) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                }
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // In the favourites view, a restart redraws the markers.
        if (isInitialized) {
            refreshPoiList();
        }
    }

    /**
     * Puts the recognized text into the search field that started the recognition.
     *
     * @param results audio in
     */
    @Override
    public final void onResults(Bundle results) {
        // Only the first result is used, matching EXTRA_MAX_RESULTS of 1. The flags decide which
        // field gets it, and an address result starts the search at once.
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list == null) {
            return;
        }
        if (isCalculatingRoute) {
            filterView.setEditText(list.get(0));
            isCalculatingRoute = false;
            filterView.voiceRecognitionFilter.setImageDrawable(ContextCompat
                    .getDrawable(this, R.drawable.microphone_keyboard_grey));
        } else if (isListeningForAddress) {
            filterView.setEditText_Address(list.get(0));
            isListeningForAddress = false;
            filterView.voiceRecognitionFilterAddress.setImageDrawable(ContextCompat
                    .getDrawable(this, R.drawable.microphone_keyboard_grey));
            searchWord_Address(null);
        }

    }

    @Override
    public final void onRmsChanged(float rmsdB) {
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFavoritesMode", AppData.getInstance().isFavoritesMode());
        // The selected marker is not written to the bundle; it is parked in AppData, where
        // initMapScreen picks it up again.
        AppData.getInstance().setSelectedMarker(selectedMarker != null ? selectedMarker : null);
        if (selectedPosition != null) {
            outState.putDouble("selPosLat", selectedPosition.getLat());
            outState.putDouble("selPosLng", selectedPosition.getLng());
        }
    }

    /**
     * Refresh the list of markers/POIs
     */
    public final void refreshPoiList() {
        // Without a map area nothing is redrawn.
        if (mapArea != null) {
            showPois(currentPois);
        }
    }

    /**
     * Runs the word search of the filter view.
     *
     * @param view
     */
    public void searchWord(View view) {

        // Clears the address marker flag before the filter reruns.
        hasLocationFix = false;
        filterView.scheduleFilter();
    }

    @Override
    public void showOnMap(View view) {
        // Works like the back button.
        onBackPressed();
    }

    /**
     * Manages markers on the map
     */
    public final void updateMarkers() {
        // Cancels the run still queued by the previous call, rebinds mainHandler to markersThread,
        // clears the map on the calling thread and queues a background refreshMarkers, whose
        // markers come back through MarkerUpdateTask.
        mainHandler.removeCallbacks(updateMarkersRunnable);
        mainHandler = new Handler(markersThread.getLooper());
        mapView.clearMarkers();
        mainHandler.post(updateMarkersRunnable);
    }

    /**
     * Updates transport button for offline and online transport
     */
    public final void updateTransportButton() {
        // Acts only while the button shows its normal title, so a button that transport mode
        // turned into cancel keeps its look.
        if (transportButton != null) {
            if (!getString(R.string.transport_title).equals(transportButton.getText().toString())) {
                return;
            }
            // Online transport with network: enabled. Offline transport without network: visible,
            // enabled once the graph is ready and faded until then. Otherwise hidden and disabled.
            if ((NetworkUtils.isNetworkAvailable() && mapArea != null && mapArea.isOnlineTransport())) {
                transportButton.setEnabled(true);
                transportButton.setAlpha(1.0f);
                transportButton.setVisibility(View.VISIBLE);
            } else if (!NetworkUtils.isNetworkAvailable() && mapArea != null && mapArea.isOfflineTransport()) {
                transportButton.setVisibility(View.VISIBLE);
                if (GraphHopperHelper.getInstance().isReady()) {
                    transportButton.setEnabled(true);
                    transportButton.setAlpha(1.0f);
                } else {
                    transportButton.setAlpha(0.5f);
                }
            } else {
                transportButton.setEnabled(false);
                transportButton.setAlpha(0.5f);
                transportButton.setVisibility(View.GONE);
            }
        }
    }
}
