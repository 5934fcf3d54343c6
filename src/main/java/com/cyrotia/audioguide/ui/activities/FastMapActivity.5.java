package com.cyrotia.audioguide.ui.activities;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.speech.RecognitionListener;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import c5.ActionUtils;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.places.Address;
import com.cyrotia.audioguide.data.places.AddressContainer;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.audioguide.ui.components.MapView;
import com.cyrotia.audioguide.ui.components.PoiPictureView;
import com.cyrotia.audioguide.ui.components.StatisticsObject;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbarForMap;
import com.cyrotia.mtg.model.mobile.BoundingBox;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import d7.MusicPlayer;
import d8.BitmapDecoder;
import f7.DelayScheduler;
import i7.PoiItem;
import i7.Route2;
import a7.NetworkUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jc.Logger;
import app.listeners.ActivityNavigator;
import app.listeners.RouteListFragment;
import app.prefs.AppPreferences;
import t6.ItemRepository;
import app.hotels.filter.ChatPopupMenu;
import v7.EventBus;
import v7.RouteHolder;
import w7.ConnectionEvent;
import w7.Event2;
import w7.EventListener;
import w7.RouteChangedEvent;

public class FastMapActivity extends AGActionBarActivity
        implements OnChatItemClickListener, ActivityNavigator, RecognitionListener {
    public MapView           mapView;
    public TextView          calcRouteTipText;
    public Route2         mapEventListener;
    public Button            calcRouteButton;
    public RouteListFragment mapListFragment;
    public List<PoiItem> currentPois = new ArrayList<>();
    public boolean           followUser = true;
    public boolean isFirstLoad;
    public String selectedPoiId;
    /**
     * Shared by all instances: written by the search thread and read on the UI thread in
     * updateAddressView.
     */
    public static List<Address> addressResults;

    /**
     * Passes true to t1, whereas showPois passes false.
     */
    public final Runnable updateMarkersRunnable = new Runnable() {
        @Override
        public final void run() {
            t1(currentPois, true);
        }
    };

    public final MapEventListener activityCallback = new MapEventListener(this);

    public LinearLayout bottomPanelLayout;
    public ImageView favoritesIcon;
    public TextView buttonText;
    public ImageView mapIcon;
    public Button favoritesButton;
    public LinearLayout bottomLayout;
    public LinearLayout distanceLayout;

    public LinearLayout helpPanel;
    public TextView distanceText;
    public Button basePointButton;
    public LinearLayout bottomToolbarLayout;
    public BottomToolbarForMap bottomToolbar;
    public Button transportButton;
    public Button transportCancelButton;
    public LinearLayout transportSettingsView;
    public FilterViewFast filterView;

    public static boolean isGpsRequested;
    public static boolean isVoiceActive;

    public boolean hasLocationFix;
    public ChatPopupMenu hotelsView;

    public MapArea mapArea;

    public PoiPictureView poiPictureView;
    public StatisticsObject statistics;


    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A node id wins over a selected POI when saving the last page.
        if (nodeId != null) {
            AppPreferences.instance.setLastPageId("node:" + nodeId);
        } else if (selectedPoiId != null) {
            AppPreferences.instance.setLastPageId("poionmap:" + selectedPoiId);
        }
        // onDestroy also runs on configuration changes, so the stored coordinates are set to -1
        // then as well.
        AppPreferences.instance.setStoredLatitude(-1f);
        AppPreferences.instance.setStoredLongitude(-1f);
        EventBus.getInstance().unregister(ConnectionEvent.class, connectionListener);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.pause();
        }
        super.onPause();
        // During a rotation or other configuration change the background music is left as it is.
        if (isChangingConfigurations()) {
            return;
        }
        // The isPlaying flag is used once: when set, this pause clears it and leaves the music
        // alone.
        if (isPlaying) {
            isPlaying = false;
        } else {
            // Music is toggled only when every one of these holds and the "poi" item has at least
            // one picture.
            if (AppData.getInstance().isBackroundMusicPlaying() && MusicPlayer.instance.isActive()
                    && AppPreferences.instance.hasHotelId() && AppData.getInstance().getHotelDAO() != null
                    && AppData.getInstance().isShowPlay()) {
                PoiItem poiItem = AppData.getInstance().getPoiById("poi");
                if (poiItem != null) {
                    if (!poiItem.getPictures().isEmpty()) {
                        toggleBackgroundMusic();
                    }
                }
            }
        }
    }

    @Override
    public final void onResume() {
        DelayScheduler.main.delay(5000L);
        if (mapView != null) {
	        mapView.resume();
        }
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();

        // These static flags are used once: the first one found set is cleared and decides whether
        // the filter is reapplied or the current POIs are drawn again.
        if (isGpsRequested) {
            isGpsRequested = false;
            filterView.applyFilter();
        } else if (isVoiceActive) {
            isVoiceActive = false;
            showPois(currentPois);
        }
        // Cleared before a route is picked so a route from an earlier start is not reused; if
        // nothing below sets it, the route selected in AppData goes to the event bus.
        mapEventListener = null;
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
                // An id of 0 is accepted from the intent, while the id kept in AppData must be
                // above 0 to be shown. A route being edited takes precedence over both.
                if (routeId >= 0) {
                    showRouteById(null, "" + getIntent().getIntExtra("key_route_id", -1));
                } else {
                    routeId = AppData.getInstance().getSelectedRouteId();
                    if (routeId > 0) {
                        showRouteById(null, "" + routeId);
                    }
                }
            }
        }

        if (mapEventListener != null) {
            EventBus.getInstance().setSelectedRoute(mapEventListener);
        } else {
            EventBus.getInstance().setSelectedRoute(AppData.getInstance().getSelectedRoute());
        }


        final RouteHolder.Snapshot snapshot = EventBus.getInstance().getSnapshot();

        if (snapshot != null) {
            List<PoiItem> addedItems = snapshot.getItems();
            ItemRepository.getInstance().setItems(addedItems);
        }

        EventBus.getInstance().register(RouteChangedEvent.class, new EventListener() {
            @Override
            public final void onEvent(Event2 event) {
                // Reads the items from the snapshot taken at this start, not a fresh one, on every
                // route change.
                List<PoiItem> addedItems = snapshot.getItems();
                ItemRepository.getInstance().setItems(addedItems);
            }
        });

        if (statistics != null) {
            // The visit counter is bumped once per activity instance, on its first start with
            // statistics. The start time is taken on every start so onStop can measure each
            // visible spell.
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
        if (statistics != null && lastClickTime2 > 0) {
            long nowL = System.currentTimeMillis();
            // Time adds up across start/stop spells of one activity, and the total is written in
            // whole seconds each stop: spells of 40 s and 55 s give 95000 ms, stored as 95.
            long elapsed = nowL - lastClickTime2;
            lastUpdateTime = lastUpdateTime + elapsed;
            PushHistoryDB.getInstance().insertOrUpdateStayTime(statistics.poiId, "MAP", (int) (lastUpdateTime / 1000L));
        }
    }

    public final void updateRouteLayout() {
        if (calcRouteButton != null && bottomToolbarLayout != null) {
            try {
                calcRouteButton.setVisibility(View.GONE);
                // The toolbar is shown only when routing is ready and a location exists whose
                // route-finding area is non-null; a location without such an area counts as none.
                boolean isPy = GraphHopperHelper.getInstance().isReady();
                boolean isLoc = false;
                LatLng loc = AppData.getInstance().getDistanceLocation();
                if (loc != null) {
                    isLoc = true;
                } else {
                    loc = NetworkUtils.instance.getLocation();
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
                    // onShow and onHide are called only on a real visibility change, not on every
                    // refresh.
                    if (bottomToolbarLayout.getVisibility() == View.GONE) {
                        bottomToolbar.onShow();
                    }
                    bottomToolbarLayout.setVisibility(View.VISIBLE);
                } else {
                    if (bottomToolbarLayout.getVisibility() == View.VISIBLE ) {
                        bottomToolbar.onHide();
                    }
                    bottomToolbarLayout.setVisibility(View.GONE);

                    boolean isPhone = AGActionBarActivity.deviceSizeClass == 0;
                    boolean isPort = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

                    // Extra padding applies only to phones (size class 0) in portrait with English
                    // as the current language.
                    if (isPhone && isPort &&
                            AppPreferences.instance.getCurrentLanguage().equals("en")) {
                        int padX = (int) getResources().getDimension(R.dimen.map_btb_left_right_pad);
                        int padY = (int) getResources().getDimension(R.dimen.map_btb_top_bottom_pad);

                        // A destination without routes gets the wider pad_2 value and loses the
                        // bottom panel.
                        if (AppData.getInstance().getDestination().getRoutes().isEmpty()) {
                            padX = (int) getResources().getDimension(R.dimen.map_btb_left_right_pad_2);
                            if (bottomPanelLayout != null) {
                                bottomPanelLayout.setVisibility(View.GONE);
                            }
                        }

                        // Horizontal padding is scaled by 1.4; for example 20 px becomes 28 px,
                        // while vertical padding is left unscaled.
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
            // Only the first address is shown and stored because of the break below. Stored
            // entries take the form "name@@lat@@lon".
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

    public final void showPois(List<PoiItem> selectedPois) {

        // The hotel marker fallback is used only when there is no map area and the list is null or
        // empty; it clears the map first.
        if (mapArea != null || (selectedPois != null && !selectedPois.isEmpty())) {
            t1(selectedPois, false);
        } else {
            String hotel = AppPreferences.instance.getHotelId();
            if (hotel != null) {
                distanceLayout.setVisibility(View.GONE);
                bottomPanelLayout.setVisibility(View.GONE);
                mapView.clear();
                Poi hotelPoi = AppData.getInstance().getHotelPoi();
                if (hotelPoi != null) {
                    PoiItem itemPoi = new PoiItem(hotelPoi);
                    boolean isLocationAvailable = false;
                    try {
                        double lat = itemPoi.poi.getLat();
                        double lng = itemPoi.poi.getLng();

                        isLocationAvailable = true;
                        // Coordinates within 0.0001 degrees of 0,0 on both axes, or ones that
                        // throw when read, count as no location, and no marker is added.
                        if (Math.abs(lat - 0.0) < 1e-4 && Math.abs(lng - 0.0) < 1e-4) {
                            isLocationAvailable = false;
                        }
                    } catch (Exception ignored) {
                    }
                    if (isLocationAvailable) {
                        Drawable image = ResourceProvider.getInstance()
                                .provideDrawableSignForMarker(itemPoi, this, 2);
                        Marker marker = new Marker(itemPoi.poi);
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


    public long lastClickTime2 = 0L;
    public long lastUpdateTime = 0L;
    public String lastSearch = "";

    public void searchWord_Address(View view) {
        String word = filterView.getmSearchWordText_Address().getText().toString().trim();
        if (word.equals(lastSearch) ) {
            return;
        }
        // Clearing the field wipes the searched and stored addresses without touching lastSearch.
        if (word.isEmpty()) {
            AppPreferences.instance.setSearchedAddressOnMap("");
            AppPreferences.instance.clearStoredAddressesOnMap();
            return;
        }
        // The searched text is saved with the destination id, as "id@@word", before the network
        // check, so it is kept even when the search cannot run.
        AppPreferences.instance.setSearchedAddressOnMap(AppPreferences.instance.getDestinationId() + "@@" + word);
        if (!NetworkUtils.isNetworkAvailable()) {
            showToast(getString(R.string.network_unavailable));
            return;
        }
        // lastSearch is set only after the network check, so a word refused for lack of network
        // can be searched again unchanged.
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
        // Only spaces are turned into '+'; for example "Paris main st" becomes "Paris+main+st".
        final String httpSearch = "https://nominatim.openstreetmap.org/search.php?q="
                + query.replace(" ", "+") + "&limit=50&format=json";
        Thread _httpSearchAddressThread = new Thread(BitmapDecoder.nextId() + "_searchAddressThread") {
            @Override
            public final void run() {
                try {
                    ResponseHolder<AddressContainer> resp = HttpRequestHelper.sendHttpRequestFoAddresses(httpSearch);
                    List<MapArea> maps = AppData.getInstance().getDestination().getMaps();
                    if (maps == null || maps.size() <= 0 || maps.get(0) == null) {
                        return;
                    }
                    BoundingBox bbox = maps.get(0).getBoundingBox();
                    List<Address> addrList = resp.getResponse().getList();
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
                    // The start value is the cut-off: an address whose distance from the map
                    // center is not below it is never picked, and only the single nearest address
                    // inside the box is kept.
                    double _cdist = 10000000;
                    int _cnearest = -1;

                    List<Address> newPoslLatlng = new ArrayList<>();

                    for (int r = 0; r < addrList.size(); r++) {
                        Address addr = addrList.get(r);
                        // The bounds comparisons are strict, so an address lying exactly on an
                        // edge of the first map's bounding box is dropped, as is one with no
                        // display name.
                        if (addr.getLon() < bbox.getEast() && addr.getLon() > bbox.getWest() &&
                                addr.getLat() < bbox.getNorth() && addr.getLat() > bbox.getSouth() &&
                                addr.getDisplay_name() != null) {
                            double dist = ActionUtils.distance(cp.getLat(), cp.getLng(), addr.getLat(), addr.getLon());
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
                    // The view refresh sits in finally so it runs after every outcome, including
                    // the early returns and exceptions. The early return on missing maps leaves
                    // addressResults as it was, so the previous result is shown again.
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

}
