package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.places.Address;
import com.cyrotia.audioguide.data.transport.Leg;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.audioguide.ui.components.MapView;
import com.cyrotia.audioguide.ui.components.PoiPictureView;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.audioguide.ui.components.hotels.EditPanel;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import j$.time.Instant;
import j$.time.ZoneId;
import j$.time.ZonedDateTime;
import j$.time.format.DateTimeFormatter;
import j$.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dialogs.DialogFactory;
import logging.Logger;
import app.listeners.ActivityNavigator;
import app.listeners.DispatchClickListener;
import app.listeners.FastMapRetryListener;
import app.listeners.RouteListFragment;
import network.NetworkUtils;
import overlays.PolylineOverlay;
import app.prefs.AppPreferences;
import routes.GuideRoute;
import routes.Route;

public class FastMapActivity extends AGActionBarActivity implements OnChatItemClickListener, ActivityNavigator, RecognitionListener {

    public static boolean routeSetupDone;

    public static boolean gpsDialogShown;
    public boolean hasLocationFix;

    public boolean followUser = true;
    public ImageView locationIcon;
    public ImageView favoritesIcon;
    public ImageView mapIcon;
    public MapView mapView;
    public FloatingActionButton addFab;
    public LinearLayout bottomLayout;
    public LinearLayout distanceLayout;
    public RelativeLayout transportPanel;
    public TextView distanceText;
    public TextView pointEditText;
    public Button pointEditButton;
    public Button pointBackButton;

    public RouteListFragment mapListFragment;
    public Intent addressRecognitionIntent;
    public boolean isListeningForAddress;
    public static List<Address> searchedAddresses;
    public FastMapActivity activity;
    public Route mapEventListener;
    public FilterViewFast filterView;
    public EditPanel editPanel;
    public RouteEditorPanel routeEditorPanel;
    public Button actionButton;
    public boolean isListening = false;
    public boolean isInitialized;
    public final RoutePanelCloseListener activityCallback = new RoutePanelCloseListener(this);
    public long lastActionTime = 0L;
    public String lastSearch = "";
    public Bundle savedBundle;

    @Override
    public final void showRouteById(View view, String routeId) {

        closeMyRoutes();

        Route route = null;
        try {
            String strRouteId = null;
            // routeId is the integer value in decimal text, so the map is searched by value to
            // recover its string key, e.g. an entry "museum" -> 7 matches routeId "7".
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
            // Fallback when routeId is not a known integer id. Integer.parseInt throws
            // NumberFormatException for a non-numeric routeId, and that is not caught here.
            route = (Route) AppData.getInstance().getRoutes().get(Integer.parseInt(routeId));
            if (route == null) {
                return;
            }
        }

        if (route.getId() >= 0) {
            AppData.getInstance().setSelectedRouteId(route.getId());
        }
        // The selection is only updated for non-negative ids, so with a negative id this picks up
        // the previously selected route, while the bounding box below still uses route.
        mapEventListener = AppData.getInstance().getSelectedRoute();

        if (mapEventListener instanceof GuideRoute) {
            GuideRoute gr = (GuideRoute) mapEventListener;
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

        mapView.clearRoutes();
        // The previous route's start and end markers come from AppData and are removed before new
        // ones replace them, so markers never pile up across calls.
        mapView.removeMarker(AppData.getInstance().getStartPoint());
        mapView.removeMarker(AppData.getInstance().getEndPoint());
        if (mapEventListener instanceof GuideRoute) {
            MapView mapView2 = mapView;
            GuideRoute route2 = (GuideRoute) mapEventListener;
            getResources().getColor(R.color.color_light_blue);
            if (route2 != null) {
                LatLng[] polyline = route2.getPoints();
                if (polyline != null) {
                    PolylineOverlay polylineMap = new PolylineOverlay();
                    List<LatLng> pts_init = new ArrayList<LatLng>();
                    List<LatLng> pts = new ArrayList<LatLng>();
                    // Start and end markers use the first and last points; with a single point
                    // both markers land on the same spot.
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

                        mapView2.addPolyline(polylineMap);

                        // мартеры для начальной и конечной точек ранее присобаченных к маршруту
                        {
                            //Start point
                            Marker m = new Marker(polyline[0]);
                            Drawable pointIcon = AGApplication.instance.getResources().getDrawable(R.drawable.ic_startpoint);

                            m.setAnchor(new PointF(0.0f, 0.0f));
                            m.setHotspot(Marker.HotspotPlace.CENTER);
                            m.setMarker(pointIcon);

                            // Stored so the next call can remove this marker again.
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

        // clearRoutes above also drops any calculated route path, so it is added back here along
        // with its end marker.
        if (AppData.getInstance().getCalculatedRoutePath() != null) {
            mapView.addPolyline(AppData.getInstance().getCalculatedRoutePath());
        }
        if (AppData.getInstance().getCalculatedRouteEndMarker() != null) {
            mapView.addMarker(AppData.getInstance().getCalculatedRouteEndMarker());
        }

        if (route instanceof GuideRoute) {
            // bounding box of the route's points
            List<LatLng> minMaxLg = new ArrayList<>();
            LatLng[] latLngs = ((GuideRoute) route).getPoints();
            // The extremes start at plus or minus Integer.MAX_VALUE so the first real coordinate
            // replaces them. Points (59.93, 30.31) and (59.95, 30.36) give corners (59.93, 30.31)
            // and (59.95, 30.36). If every point is null, the sentinel values are passed on
            // unchanged.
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

    public SpeechRecognizer addressRecognizer;
    public Intent placeRecognitionIntent;
    public SpeechRecognizer speechRecognizer;
    public boolean isCalculatingRoute;
    public Dialog dialog;
    public LinearLayout directionsLayout;
    public PoiPictureView poiPictureView;
    public TextView buttonText;

    public final void showTransportMenu(int transportMenuType) {
        // The menu type is stored before branching, so even an unknown type is recorded. Types 0
        // and 1 are point selection, type 2 shows the current leg.
        AppData.getInstance().setTransportMenuType(transportMenuType);
        switch (transportMenuType) {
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
                // Editing resets the menu type to -1 and re-enters point picking.
                // setOnClickListener replaces any listener set by an earlier call.
                pointEditButton.setOnClickListener((v) -> {
                    AppData.getInstance().setTransportMenuType(-1);
                    transportPanel.setVisibility(View.GONE);
                    isListening = true;
                    showStatusText(R.string.transport_start_point_tip);
                });
                pointBackButton.setOnClickListener(v -> onBackPressed());
                return;
            case 1:
                // выбор точки финиша. при повторном нажатии на меню - выбираем заново
                if (AppData.getInstance().getTransportEndPoint() == null) {
                    // The end point uses isSpeechActive as its flag, while the start point uses
                    // isListening.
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
            case 2:
                // выбор перемещения
                pointEditButton.setVisibility(View.GONE);
                transportPanel.setVisibility(View.VISIBLE);
                Leg leg = AppData.getInstance().getCurrentLeg();
                // Leg times are epoch milliseconds shown in the device zone with a short localized
                // format, for example "Route 10:15 - 10:42".
                ZonedDateTime startTime = Instant.ofEpochMilli(leg.getStartTime()).atZone(ZoneId.systemDefault());
                ZonedDateTime endTime = Instant.ofEpochMilli(leg.getEndTime()).atZone(ZoneId.systemDefault());
                DateTimeFormatter timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
                pointEditText.setText(getResources().getString(R.string.route) + " " + startTime.format(timeFormatter) + " - " + endTime.format(timeFormatter));
                pointBackButton.setOnClickListener(v -> onBackPressed());
                return;
        }
    }

    public void hideFilter(View view) {
        LinearLayout searchLinearLayout = findViewById(R.id.searchLL);
        LinearLayout pLayout1 = searchLinearLayout;
        pLayout1.setBackgroundColor(this.getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));
        pLayout1.setBackgroundResource(R.drawable.ripple_effect_bar);
        ImageView searchImageView = findViewById(R.id.search);
        ImageView img = searchImageView;
        img.setAlpha(1.0f);

        // hasLocationFix only decides whether the filter is rescheduled on close. It is reset so
        // the next close does not refilter unless it is set again.
        if (hasLocationFix) {
            filterView.scheduleFilter();
        }
        hasLocationFix = false;

        updateSelectedTagsText();
        filterView.hideFilter();
    }

    public final void showUserRouteEditor(final UserRoute route) {
        editPanel.hideMenu();
        editPanel.hidePanel();
        // This call reconfigures routeEditorPanel for route "0", so the user-route setup below
        // must come after it to take effect.
        showRouteById(null, "0");
        routeEditorPanel.setUserRoute(route);
        routeEditorPanel.setEditMode(false);
        routeEditorPanel.setShowMenu(true);
        // Items are cleared first so that repeated calls do not stack duplicate menu entries.
        routeEditorPanel.clearMenuItems();
        routeEditorPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete,
                v -> {
                    routeEditorPanel.hideMenu();
                    DialogFactory.Alert.INSTANCE.createDialog
                            (v.getContext(), "", getResources().getString(R.string.is_delete) +
                                    " " + AppData.getInstance().getEditedUserRoute().getName(), v.getContext().getString(R.string.answer_yes),
                                    v.getContext().getString(R.string.answer_no), (dialog, which) -> {
                                // The route deleted is the one in AppData at the moment of the
                                // click, not the route argument.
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

    public final void showGpsDialog(Bundle savedInstanceState) {
        Dialog dialog = DialogFactory.Alert.INSTANCE.createDialog(this, "GPS", getString(R.string.permissions_request_gps_map), getString(R.string.going_on), getString(android.R.string.cancel), new DispatchClickListener(this, savedInstanceState, 0), new FastMapRetryListener(this, savedInstanceState), R.layout.alert_dialog_3);

        // Touching outside does not dismiss the dialog, so the user has to pick one of its
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The flag is written as soon as the dialog is shown, whichever button is chosen later.
        AppPreferences.instance.setPreference("gps_popup_shown", "yes");
    }


    public final void toggleRoutePanel() {
        // followUser holds the toggle state here: true means the panel is closed and this call
        // opens it.
        if (followUser) {
            followUser = false;

            if (mapListFragment != null && mapListFragment.getView() != null) {

                mapListFragment.getView().setVisibility(View.VISIBLE);
                mapListFragment.loadUserRoutes();

                mapListFragment.routeAdapter.notifyDataSetChanged();
                mapListFragment.userRoutesAdapter.notifyDataSetChanged();

                // Resources.getSystem() gives whole-screen metrics. Capping the width at the
                // smaller side keeps the panel within the screen in either orientation, e.g.
                // 1080x2340 caps it at 1080.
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

    public boolean isSpeechActive = false;
    public boolean clusteringEnabled = false;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        isInitialized = false;
        // These flags are static and outlive the activity within the process, so every new
        // instance resets them.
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
            // Each recognizer is created only when some activity handles ACTION_RECOGNIZE_SPEECH.
            // Otherwise its flag stays false and its mic button is hidden below. Any exception is
            // logged and also leaves the feature off.
            List<ResolveInfo> rInfoList = getPackageManager().queryIntentActivities(placeRecognitionIntent, 0);
            if (rInfoList.size() != 0) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechRecognizer.setRecognitionListener(this);
                placeRecognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getString(R.string.current_language));
                placeRecognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Only the best match is requested.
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
            // searchedAddresses is static and shared between instances, so it is emptied on each
            // creation rather than replaced.
            if (searchedAddresses != null && !searchedAddresses.isEmpty()) {
                searchedAddresses.clear();
            } else {
                if (searchedAddresses == null) {
                    searchedAddresses = new ArrayList<>();
                }
            }
        } catch (Exception e) {

        }

        String searchedAddress = AppPreferences.instance.preferences.getString("searched_address_on_map", "");
        boolean restoreAddress = false;
        // The saved search is stored as "<destinationId>@@...". It is restored only for the
        // current destination. Any other destination clears the saved search and the stored
        // addresses.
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
            for (String storedAddr : storedAddresses) {
                try {
                    // Each stored entry has the form "name@@lat@@lon". Malformed entries are
                    // skipped, and the break keeps only the first entry that parses. Set iteration
                    // order is unspecified, so which entry that is may vary.
                    String[] split = storedAddr.split("@@");
                    Address addr = new Address();
                    addr.setDisplay_name(split[0]);
                    addr.setLat(Double.parseDouble(split[1]));
                    addr.setLon(Double.parseDouble(split[2]));
                    searchedAddresses.add(addr);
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
            fs.voiceRecognitionFilter.setOnClickListener(v -> {
                // isCalculatingRoute tracks whether the place recognizer is listening. A second
                // tap stops it and turns the icon grey again.
                if (!isCalculatingRoute) {
                    // The two recognizers are kept mutually exclusive, so the place mic does
                    // nothing while the address mic is listening.
                    if (isListeningForAddress) {
                        return;
                    }

                    if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // Request codes 100 and 101 tell the two mic buttons apart in the
                        // permission result. No listening starts on this tap.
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
                fs2.voiceRecognitionFilterAddress.setOnClickListener(v -> {
                    // A tap while listening stops the address recognizer. When the place
                    // recognizer is busy, the tap is ignored.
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

        // The GPS prompt appears only when location permissions are already granted, location is
        // switched off and the user has not hidden the dialog. In every other case the map screen
        // is initialised directly.
        if (hasPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}) &&
                !NetworkUtils.instance.isLocationEnabled() && AppPreferences.instance.getPreference("hideGPSDialog") == null) {
            promptEnableGps(savedInstanceState);
        }
        else {
            initMapScreen(savedInstanceState);
        }
    }

}
