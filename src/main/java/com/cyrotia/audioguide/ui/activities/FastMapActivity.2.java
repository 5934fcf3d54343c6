package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.HandlerThread;
import android.speech.RecognitionListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;

import utils.ActionUtils;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.json.HotelInfoDocWrapper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowCommentActivity;
import com.cyrotia.audioguide.ui.components.DistancePoiNotificationView;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.audioguide.ui.components.GuideMapView;
import com.cyrotia.audioguide.ui.components.PoiPictureView;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.audioguide.ui.components.StatisticsObject;
import com.cyrotia.audioguide.ui.components.TransportSettingsView;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbarForMap;
import com.cyrotia.audioguide.ui.components.hotels.EditPanel;
import com.cyrotia.model.StructureNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.BoundingBox;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import app.hotels.filter.ChatPopupMenu;
import app.hotels.filter.ChatPopupMenuItem;
import mapscreen.RouteListHost;
import app.listeners.EditRoutePointClickListener;
import app.listeners.FastMapMapTouchHandler;
import app.listeners.FastMapTouchListener;
import app.listeners.MapActionTouchListener;
import app.listeners.MapHomeTouchListener;
import app.listeners.MapModeTouchListener;
import app.listeners.MapPointEditListener;
import app.listeners.MapPointEditModeListener;
import app.listeners.MapPointRemoveListener;
import app.listeners.MarkerFilter;
import app.listeners.PopupMenuTouchListener;
import app.listeners.RemovePointClickListener;
import app.listeners.RouteListFragment;
import app.listeners.RouteMapFragment;
import app.prefs.AppPreferences;
import app.ui.listeners.DistancePoiChangeListener;
import app.ui.listeners.FilterResultReadyListener;
import callbacks.ThumbnailClickListener;
import items.MapItem;
import items.PoiItem;
import items.PoiMedia;
import logging.AppLog;
import core.NetworkUtils;
import eventbus.EventDispatcher;
import events.ConnectionEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class FastMapActivity extends AGActionBarActivity implements OnChatItemClickListener, RouteListHost, RecognitionListener {
	public Bundle savedState;
	public MapArea mapArea;
	public Marker selectedMarker; // выбранная метка
	public String selectedPoiId;
	public Node selectedNode;
	public LatLng selectedPosition;
	public ArrayList favoritePois;
	public String allPoiIds;
	public boolean hasLocationFix;
	public StatisticsObject statistics;


	public static boolean trackingEnabled;
	public boolean isInitialized;

	public BottomToolbarForMap bottomToolbar;
	public LinearLayout distanceLayout;
	public ImageView favoritesIcon;

	public ImageView mapIcon;
	public ImageView locationIcon;
	public TextView distanceText;
	public LinearLayout bottomPanelLayout;

	public LinearLayout helpPanel;
	public LinearLayout bottomPanel;
	public LinearLayout bottomLayout;

	public TextView calcRouteTipText;
	public ImageView calcRouteIcon;//bottom_toolbar_calc_route_IV
	public LinearLayout bottomToolbarLayout;

	public Button routeButton;//toolbar_button_home
	public Button actionButton;//toolbar_button_back
	public Button basePointButton;//toolbar_button_settings
	public Button favoritesButton;//toolbar_button_favorites
	public Button myLocationButton;
	public Button basePointCancelButton;
	public Button actionButton2;
	public Button actionButton3;
	public Button calcRouteButton;
	public Button transportButton;
	public Button transportCancelButton;
	public Button helpButton;
	public RouteListFragment mapListFragment;
	public GuideMapView mapView;
	public List<PoiItem> currentPois = new ArrayList<PoiItem>();
	public boolean fromGrid = false;
	public PoiPictureView poiPictureView;
	public FilterViewFast filterView;

	public FloatingActionButton addFab;
	public EditPanel editPanel;
	public RouteEditorPanel routeEditorPanel;
	public DistancePoiNotificationView distanceNotificationView;
	public TransportSettingsView transportSettingsView;
	/**
	 * A HandlerThread can be started only once; a second start throws IllegalThreadStateException.
	 */
	public HandlerThread markersThread = new HandlerThread("updateMarkersTread");

	public ChatPopupMenu hotelsView;
	public Dialog dialog;
	public TextView buttonText;
	public RelativeLayout transportPanel;
	public Button pointEditButton;
	public Button pointBackButton;
	public TextView pointEditText;

	public boolean filterOpen = false;
	public boolean clusteringEnabled = false;
	public AtomicBoolean isLoadingMarkers = new AtomicBoolean(false);
	public boolean isListening = false;
	public boolean isSpeechActive = false;

	/**
	 * currentPois is read when the runnable runs, so it uses whatever list is current then, not
	 * when it was posted.
	 */
	public final Runnable updateMarkersRunnable = new Runnable() {

		@Override
		public final void run() {
			refreshMarkers(currentPois, true);
		}

	};
	public boolean hasClusterablePois = false;


	/**
	 * Binds the map screen's views and picks which POIs to show from the intent extras (poiList,
	 * nodeList, poiId, nodeId). It restores selection, route, transport and service state after
	 * recreation, then wires the map, toolbar and button listeners.
	 */
	public final void initMapScreen(Bundle savedInstanceState) {

		// Because of that, initMapScreen must run at most once per activity instance.
		markersThread.start();

		// Кнопки выбора панелей
		bottomToolbar = (BottomToolbarForMap) findViewById(R.id.bottom_toolbar);
		mapView = (GuideMapView) findViewById(R.id.mapView);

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

		// A route built on the old distance point no longer applies, so it is cleared before the
		// buttons and list refresh.
		distanceNotificationView.setDistancePoiChangeListener(new DistancePoiChangeListener() {

			@Override
			public void onDistancePoiChanged() {
				distanceNotificationView.updateView();
				clearRoute();
				updateRouteButtons();
				refreshPoiList();

			}

		});

		EventDispatcher.getDefault().subscribe(ConnectionEvent.class, connectionListener);
		updateRouteButtons();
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

			mapListFragment = new RouteListFragment();
			mapListFragment.host = this;
			// The retained fragment outlives the activity, so after recreation its host must be
			// pointed back at the new activity.
			mapListFragment.setRetainInstance(true);

			FragmentManager fragmentManager = getSupportFragmentManager();
			androidx.fragment.app.b_2 fragmentTransaction = new androidx.fragment.app.b_2(fragmentManager);
			// This tag must match the findFragmentByTag lookup used on recreation.
			fragmentTransaction.e(R.id.routeListContainer, mapListFragment, "mapListFragmentTag", 1);
			fragmentTransaction.d();

		}
		// Gets (re-)instantiated on orientation changes
		else {

			// The lookup can return null if the fragment was never added, for example when the
			// first start ended before the commit.
			mapListFragment = (RouteListFragment) getSupportFragmentManager().findFragmentByTag("mapListFragmentTag");

			if (mapListFragment != null) {
				mapListFragment.host = this;
			}
			if (AppData.getInstance().getSelectedMarker() != null) {
				selectedMarker = AppData.getInstance().getSelectedMarker();
			}
			// A missing key reads as 0, and any saved position with a latitude or longitude of
			// exactly 0 is treated as absent. For example, (0.0, 30.3) is not restored.
			double lat = savedInstanceState.getDouble("selPosLat", 0);
			double lng = savedInstanceState.getDouble("selPosLng", 0);
			if (lat != 0 && lng != 0) {
				selectedPosition = new LatLng(lat, lng);
			}
		}
		// my-points mode sets isInitialized. That makes the code below skip loading POIs from ids
		// and leave allPoiIds null, and it lets filter results replace the POI list.
		if (getIntent().getBooleanExtra("my_points_key", false)) {
			isInitialized = true;
			AppData.getInstance().setFavoritesMode(true);
		} else {
			AppData.getInstance().setFavoritesMode(savedInstanceState != null ? savedInstanceState.getBoolean("isFavoritesMode", false) : false);
		}
		// fromGrid needs the explicit flag, or a poiGridDisplay value other than MAPONLY. A null
		// poiGridDisplay does not set it.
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
				AppLog.error("FastMapActivity", "Exception!!!", e);
			}
		}

		String activityTitle = getIntent().getStringExtra("activityTitle");
		boolean emptyActivityTitle = false;
		if (activityTitle == null || activityTitle.isEmpty()) {
			String titleId = null;
			if (ids != null || nodeIds != null) {
				titleId = nodeId;
			}
			if (poiId != null) {
				titleId = poiId;
			} else {
				// fromGrid is cleared only when no title was passed and there is no poiId. The
				// bottom panel visibility chosen from it above is not recomputed.
				fromGrid = false;
			}

			if (titleId != null) {
				ArrayList<ILabelledImage> titles = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(titleId));
				if (!titles.isEmpty())
					activityTitle = titles.get(0).getName();
			}
		}
		// A screen opened with no ids, nodes or poiId is filter-driven. Its title comes from the
		// selected tags, and the clustering check is skipped.
		if (ids == null && nodeIds == null && poiId == null && !isInitialized) {
			emptyActivityTitle = true;
		}

		// Get the selected data
		mapArea = AppData.getInstance().getContainer().mapArea;

		if (mapArea != null) {
			selectedPoiId = AppData.getInstance().getSelectedPoiId();
			if (nodeIds != null) {
				currentPois = loadPoisByIds(nodeIds);
				// This cast makes favoritePois and currentPois the same list object. Once the
				// filter listener assigns a new list to currentPois, the two stop sharing.
				favoritePois = (ArrayList) currentPois;
			} else {
				// A single poiId is wrapped as a one-element list so it passes through the same
				// visibility filter as poiList.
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
					// allPoiIds is one joined string of every POI id. The favorites toggle tests
					// membership with String.contains on it. It stays null when opened in
					// my-points mode.
					allPoiIds = isInitialized ? null : AppData.getInstance().getAllPoiIdsInSingleString(true);
				}
			}
		}

		if (nodeIds != null) {
			// This runs whether or not mapArea was found, so node lists still load without a map
			// area. When a map area exists, the list is loaded a second time here.
			currentPois = loadPoisByIds(nodeIds);
			favoritePois = (ArrayList) currentPois;
		}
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
			// Clustering needs at least one clusterable POI and fewer than 50 that are not. For
			// example, 10 clusterable and 49 others enables it, while 50 others disables it. An
			// empty list never enables it.
			if (clusterable && badCount < 50) {
				this.clusteringEnabled = true;
			}
		}
		filterView.setFilterResultReadyListener(new FilterResultReadyListener() {

			@Override
			public void onFilterResultReady(List<PoiItem> result) {

				ArrayList<String> ids = getIntent().getStringArrayListExtra("poiList");
				String poiId = getIntent().getStringExtra("poiId");
				// Filter results replace the shown POIs only on a filter-driven screen or in
				// my-points mode. A screen opened for explicit POIs keeps its list.
				if (isInitialized || (ids == null && poiId == null)) {
					currentPois = result;
					boolean filterCall;
					// The toast appears only while filterOpen is false.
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
						// Before switching views, the selection is dropped if its POI is not in
						// the set that view shows. That set is allPoiIds when it is non-empty,
						// otherwise favoritePois.
						if (selectedMarker != null && allPoiIds != null && !allPoiIds.isEmpty() && selectedMarker.getRelatedObject() instanceof PoiItem) {
							if (!allPoiIds.contains(((PoiItem) selectedMarker.getRelatedObject()).getId())) {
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

		if (calcRouteButton != null && bottomToolbarLayout != null) {
			calcRouteButton.setVisibility(View.GONE);
			if (AppData.getInstance().isSettingRoute()) {
				// With a saved end position and no selector active, route setting resumes and the
				// end point is set again. Without a saved position it starts with its flag true.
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
		if (emptyActivityTitle) {
			if (activityTitle == null || activityTitle.trim().isEmpty()) {
				activityTitle = "";
				for (PoiTagIndex tagIndex : AppData.getInstance().getSelectedTags()) {
					// Tag names are joined with ", ". For example, tags named A and B give "A, B".
					activityTitle = activityTitle.isEmpty() ? AppData.getInstance().getNodeById(tagIndex.getDictionaryNodeId()).getName() : activityTitle + ", " + AppData.getInstance().getNodeById(tagIndex.getDictionaryNodeId()).getName();
				}
			}
		}
		showPlayButton = false;
		AppData.getInstance().setShowPlay(false);
		boolean isNodeBased = false;
		// Any exception in the owner-type check leaves isNodeBased false.
		try {
			if (selectedNode != null && selectedNode.getOwnerType() != null && selectedNode.getOwnerType().equals("HTL")) {
				isNodeBased = true;
			}
		} catch (Exception e) {
		}
		if ((poiId != null && poiId.equals("hotel_location")) || (isNodeBased)) {
			PoiItem selectedPoi = AppData.getInstance().getPoiById("poi");
			if (selectedPoi != null && (!selectedPoi.getPhotos().isEmpty())) {
				showPlayButton = true;
				AppData.getInstance().setShowPlay(true);
			}

		}
		bottomLayout.setVisibility(View.GONE);
		HotelInfoDocWrapper hotelDAO = AppData.getInstance().getHotelDAO();
		String hotelId123 = AppPreferences.instance.getHotelId();
		// The services panel shows when neither a hotel DAO nor a hotel id exists, when the hotel
		// DAO's isNoCityGuide is false, or when the destination id differs from the fixed one.
		if ((hotelDAO == null && hotelId123 == null) || (hotelDAO != null && !hotelDAO.isNoCityGuide()) || !AppPreferences.instance.getDestinationId().equals("6013cb190c0ab3a3829adfdc")) {
			bottomLayout.setVisibility(View.VISIBLE);
		}
		if(bottomLayout.getVisibility() == View.VISIBLE) {
			if (savedInstanceState == null) {
				String cachePath = NetworkUtils.getAppDirectory() + File.separator + "servicesCache.json";
				File cacheFile = new File(cachePath);
				// Services are shown from the cache, or loaded when the network is available
				if ((cacheFile.exists() && cacheFile.length() != 0) || NetworkUtils.isNetworkAvailable()) {
					ServiceListFragment serviceFragment = new ServiceListFragment();
					serviceListFragment = serviceFragment;
					serviceFragment.activity = this;
					serviceFragment.setRetainInstance(true);
					// cacheFile is set before the commit, so the fragment has it when it starts.
					serviceListFragment.cacheFile = cacheFile;
					FragmentManager fm = getSupportFragmentManager();
					androidx.fragment.app.b_2 ft = new androidx.fragment.app.b_2(fm);
					// The tag "777" is what the recreation branch uses to find this fragment
					// again.
					ft.e(R.id.serviceListContainer, serviceListFragment, "777", 1);
					ft.d();
				} else {
					servicesAvailable = false;
					bottomLayout.setVisibility(View.GONE);
				}
			} else {
				try {
					// After recreation the fragment may be missing; the failed cast or null access
					// is logged and initialization continues.
					serviceListFragment =  ((ServiceListFragment) getSupportFragmentManager().findFragmentByTag("777"));
					serviceListFragment.activity =  this;
				}catch (Exception e){
					AppLog.error("FastMapActivity", "Exception!!!", e);
				}
			}
		}


		setTagFilter(activityTitle, emptyActivityTitle);
		AppData.getInstance().setCachingFinishedListener(new CachingFinishedListener(this));

		// With no poiId and either zoomToPoi false or a node list, only a preview of the node
		// positions is drawn, and only for two or more nodes. Otherwise the view is fitted around
		// the nearby items.
		if (poiId == null && getIntent() != null && getIntent().getExtras() != null && (!getIntent().getExtras().getBoolean("zoomToPoi", true) || nodeIds != null)) {
			if (nodeIds != null && nodeIds.size() > 1) {
				ArrayList<LatLng> poiPoints = new ArrayList<LatLng>();
				for (PoiItem item : currentPois) {
					poiPoints.add(item.location);
				}
				drawRoutePreview(poiPoints);
			}
		} else {
			final MapItem poi = AppData.getInstance().getPoiById(poiId);

			boolean isInMap = false;
			List<MapArea> maps;
			if (poi != null && AppData.getInstance().getDestination() != null && (maps = AppData.getInstance().getDestination().getMaps()) != null && maps.size() > 0 && maps.get(0) != null) {

				BoundingBox boundingBox = maps.get(0).getBoundingBox();
				// Only the destination's first map is checked.
				isInMap = new com.cyrotia.audioguide.data.map.BoundingBox(boundingBox).contains(poi.location);
			}
			// When offline and outside that map's box, the view centers on the POI at zoom 4
			// instead of fitting the nearby items.
			if (poi != null && !NetworkUtils.isNetworkAvailable() && !isInMap) {
				mapView.setZoom(4.0F);
				mapView.setMapCenter(poi.location);
				mapView.invalidate();
			} else {

				LatLng mapCenter = mapView.getMapCenter();
				// A center of exactly (0, 0) counts as unset, and the default center is used.
				if (mapCenter == null || (mapCenter.getLat() == 0.0 && mapCenter.getLng() == 0.0)) {
					mapCenter = RouteMapFragment.getDefaultCenter();
				}
				ArrayList<LatLng> nearItems = new ArrayList<LatLng>();
				for (PoiItem item : currentPois) {
					if (item.isVisible() && isNearby(item.location, mapCenter)) {
						nearItems.add(item.location);
					}
				}
				// Current location is preferred. The distance POI is used only when there is no
				// current location.
				if (NetworkUtils.locationManager.getCurrentLocation() != null) {
					if (isNearby(NetworkUtils.locationManager.getCurrentLocation(), mapCenter)) {
						nearItems.add(NetworkUtils.locationManager.getCurrentLocation());
					}
				} else if (FavoritesHelper.getDistancePoi() != null && isNearby(FavoritesHelper.getDistancePoi().location, mapCenter)) {
					nearItems.add(FavoritesHelper.getDistancePoi().location);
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

		if (AppPreferences.instance.getPreference("startedFromLink") != null) {
			LatLng mapCenter = mapView.getMapCenter();
			if (mapCenter == null || (mapCenter.getLat() == 0.0 && mapCenter.getLng() == 0.0)) {
				mapCenter = RouteMapFragment.getDefaultCenter();
			}
			mapView.setMapCenter(mapCenter);
			// The stored zoom applies only when positive. The flag and stored coordinates are then
			// reset, so a link start is handled once.
			int i = AppPreferences.instance.preferences.getInt("stored_zoom", -1);
			if (i > 0) {
				mapView.setZoom(i);
			}
			AppPreferences.instance.setPreference("startedFromLink", null);
			AppPreferences.instance.setStoredLatitude(-1);
			AppPreferences.instance.setStoredLongitude(-1);
		}

		mapView.setMapViewListener(new MapViewListener() {
			@Override
			public void onMapMove(GuideMapView movedMapView) {
				// runOnUiThread runs the code immediately when already on the UI thread; otherwise
				// it posts it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FastMapActivity.applyTrackingMode(FastMapActivity.this, TrackingMode.NONE);

					}
				});
			}


			@Override
			public void onMapRotate(GuideMapView rotatedMapView, float orientation) {

				// The compass rotation is set directly in the callback; only the tracking reset
				// goes through runOnUiThread.
				locationIcon.setRotation(mapView.getMapRotation());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FastMapActivity.applyTrackingMode(FastMapActivity.this, TrackingMode.NONE);

					}
				});
			}

			@Override
			public void onTapMap(GuideMapView tappedMapView, LatLng point) {
				poiPictureView.hide();
				hideStatusText();
				// Map taps are ignored while the transport settings view is open.
				if (transportSettingsView.getVisibility() == View.VISIBLE) {
					return;
				}
				MarkerFilter selector = AppData.getInstance().getPositionSelector();
				if (selector != null) {
					selector.accept(point, null);
				} else {
					// Tap precedence is: active selector, then route end point, then transport
					// points, then zoom in. The route counter increments only when the tap is less
					// than 100 from the statistics point by ActionUtils.distanceBetween.
					if (setRouteEndPoint(point, false)) {
						if (statistics != null) {
							double latitude = point.getLat();
							double longitude = point.getLng();
							if (ActionUtils.distanceBetween(latitude , longitude, statistics.latitude, statistics.longitude) < 100.0) {
								PushHistoryDB.getInstance().insertOrUpdateRoutesCounter(statistics.routeId);
							}
						}


					} else if (AppData.getInstance().isSettingTransport()) {
						// Transport tap order: the first tap sets the start. While isListening, a
						// tap replaces the start. Otherwise a tap sets the end if it is unset or
						// speech is active. Further taps are ignored. The old marker is removed
						// before the new one is created, so only one of each is shown.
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
			public void onShowMarker(GuideMapView shownMapView, Marker marker) {

			}

			@Override
			public void onHideMarker(GuideMapView hiddenMapView, Marker marker) {

			}

			@Override
			public void onTapMarker(GuideMapView parentMapView, final Marker marker) {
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
					// Markers whose POI id starts with "address_" only show their title.
					if (addressId != null && addressId.startsWith("address_")) {
						AGActionBarActivity.showToast(((PoiItem) marker.getRelatedObject()).poi.getTitle());
						return;
					}
				}

				MarkerFilter selector = AppData.getInstance().getPositionSelector();
				if (selector != null && marker != null) {
					selector.accept(marker.getPoint(), marker);
				} else if (marker!= null && marker.getRelatedObject() instanceof Point) {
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
						if (FavoritesHelper.isUserFavorite(poi.getId())) {
							// For the User's Favorite POI show the Edit Panel
							showFavoritePoiMenu(poi);
						} else {
							HashMap<String, Object> params = new HashMap<>();

							params.put("activityTitle", poi.getTitle());

							PoiViewType viewType = poi.getViewType();
							boolean isComment = poi.isComment();
							String activity = null;
							// Dispatch by view type: node opens hotel info, business opens the
							// business screen, and picture or comment shows the inline card. Web
							// needs network, and anything else opens the POI screen. Comment POIs
							// never take the node or business routes.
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
										// A comment with comments or photos opens the slideshow at
										// image 0 instead of the inline card.
										if (comment && (!poi.getComments().isEmpty() || !poi.getPhotos().isEmpty())) {
											Intent intent = new Intent(poiPictureView.getContext(), SlideShowCommentActivity.class);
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

										// If there is no media, or the drawable is null or fails
										// to load, the tap is silently dropped.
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

										int imageViewWidth;
										// The card is 75% of the shorter screen side. For example,
										// 1080x1920 gives 810.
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
											// Comment POI ids are epoch milliseconds. A
											// non-numeric id throws NumberFormatException.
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
											// For example, a width of 810 gives 67 px icons with
											// 11 px padding.
											int iconSize = imageViewWidth / 12;
											int iconPadding = iconSize / 6;

											ArrayList<ILabelledImage> iks = GlobalSearchHelper.getFromDbsByIds(poi.poi.getTags());

											// At most 10 tag icons are shown; the rest are
											// skipped.
											ImageView[] imageViews = new ImageView[10];
											int imageCounter = 0;
											LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);

											iconParams.leftMargin = iconPadding;
											iconParams.bottomMargin = iconPadding;
											iconParams.topMargin = iconPadding / 2;

											for (ILabelledImage ilabelledImage : iks) {
												if (imageCounter > 9) {
													break;
												}
												imageViews[imageCounter] = new ImageView(poiPictureView.getContext());

												// Thumbnail names are derived by replacing
												// "-mobile." with "-thumb.".
												String fileName = ilabelledImage.getImg().replace("-mobile.", "-thumb.");
												Drawable drawable = AppData.getInstance().getImageByName(fileName, imageViews[imageCounter]);


												imageViews[imageCounter].setImageDrawable(drawable);
												imageViews[imageCounter].setTag(ilabelledImage.getName());
												imageViews[imageCounter].setLayoutParams(iconParams);

												imageViews[imageCounter].setOnClickListener(new ThumbnailClickListener());

												imageCounter++;
											}
											// Icons go beside the title if title, icons and 30
											// fit. Otherwise the title is narrowed if the icons
											// take under 60% of the width, else the icons move to
											// the alternate row. For example, at width 810, five
											// icons take 390. A 300 px title fits (720), while a
											// 500 px title gets width 390.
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

										// Web POIs need network and show a toast without it.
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
			public void onLongPressMarker(GuideMapView pressedMapView, final Marker marker) {
			}

			@Override
			public void onLongPressMap(GuideMapView pressedMapView, final LatLng point) {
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
					LatLng tmpLatLng = NetworkUtils.locationManager.getCurrentLocation();
					if (tmpLatLng == null) {
						tmpLatLng = NetworkUtils.locationManager.getLastKnownLocation();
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

								// The bounds are strict, so a position exactly on the box edge
								// counts as outside.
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
		locationIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.setMapRotation(0);
			}

		});
		updateMyPositionButton();

		actionButton3.setVisibility(View.GONE);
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

		if (transportButton != null) {
			if (AppData.getInstance().isSettingTransport()) {
				startTransportSetting(false);
			} else {
				stopTransportSetting();
			}
			transportButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.startAnimation(alphaAnimation);
					// Transport is refused only when both offline and the routing graph is not
					// ready.
					if (!NetworkUtils.isNetworkAvailable() && !GraphHopperHelper.getInstance().isReady()) {
						showMessage(getString(R.string.graph_preparing_tip), Gravity.CENTER, 2000);
						return;
					}
					if (!AppData.getInstance().isSettingTransport()) {
						startTransportSetting(true);
					} else {
						stopTransportSetting();
					}
				}

			});
		}

		// -1 means no transport menu was open. Otherwise the open menu, itinerary or details state
		// is restored.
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

		if (AppPreferences.instance.isSpeechAlways()) {
			hotelsView.addItem(1, R.string.notify_poi, R.drawable.box_checked_128_white, 40, 40, R.color.color_blue_popup_menu_transparent_2);
		} else {
			hotelsView.addItem(1, R.string.notify_poi, R.drawable.box_unchecked_128_white, 40, 40, R.color.color_blue_popup_menu_transparent_2);
		}

		hotelsView.itemListener = new ChatPopupMenu.ChatPopupMenuItemListener() {
			@Override
			public boolean onMenuItemClick(ChatPopupMenuItem itm, View v) {

				boolean flagSC0 = AppPreferences.instance.isSpeechAlways();
				AppPreferences.instance.setSpeechAlways(!flagSC0);
				// flagSC0 holds the old value, so the icon shown is the opposite of it, matching
				// the new setting.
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

		if (addFab != null) {
			addFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Activated means a position selector is installed. Pressing again removes it
					// and restores the add icon.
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
						// With an edited route that has points, the area is drawn around its first
						// point. Otherwise a tip is shown, and the map center is used when a route
						// exists.
						if (editedRoute != null && !editedRoute.getPoints().isEmpty()) {
							Point firstPoint = (Point) editedRoute.getPoints().get(0);
							LatLng coord = new LatLng(firstPoint.getLat(), firstPoint.getLng());
							drawCalculationArea(coord);
						} else {
							showTimedDialog(3000L, getString(R.string.planning_tool_select_point_tip));
							if (editedRoute != null) {
								drawCalculationArea(mapView.getMapCenter());
							}
						}
						// The selector is single-shot: it removes itself and resets the add button
						// before acting, so only the next tap or marker is taken. It always
						// returns true, even when a marker that is not a POI is ignored.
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
									// With no route being edited, the picked position becomes a
									// new saved favorite POI. It opens in edit mode and the screen
									// switches to favorites view so it shows.
									PoiItem poi = FavoritesHelper.createAGPoi(position.getLat(), position.getLng());
									FavoritesHelper.saveFavoritePoi(poi);
									AppData.getInstance().setEditedUserPoi(poi);
									showFavoritePoiMenu(poi);
									editPanel.setEditMode(true);
									showMessage(getString(R.string.point_name_tip), Gravity.TOP, 1);
									selectedPoiId = poi.getId();
									enableFavoritesMode(true);
								} else {
									if (marker != null) {
										if (!(marker.getRelatedObject() instanceof PoiItem)) {
											return true;
										}
										PoiItem pointItem = (PoiItem) marker.getRelatedObject();
										// When a POI marker is picked, the route point snaps to
										// that POI's location and keeps its id. A bare map
										// position is added with a null id.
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

		if (selectedMarker != null) {
			MarkerFilter selector = AppData.getInstance().getPositionSelector();
			boolean processed = selector != null;
			processed = selectedMarker.getRelatedObject() instanceof Point || processed;
			processed = !(selectedMarker.getRelatedObject() instanceof PoiItem) || processed;
			// setRouteEndPoint is the left operand of ||, so it runs every time, even when an
			// earlier check has already set processed. Its side effect happens for every restored
			// selection, including route points and active selectors. Reordering these lines would
			// change when it runs.
			processed = setRouteEndPoint(selectedMarker.getPoint(), false) || processed;
			// The cast cannot fail here: processed is false only when the related object is a
			// PoiItem.
			if (!processed && !((PoiItem) selectedMarker.getRelatedObject()).getId().equals("hotel_location")) {
				setSelectedMarker(selectedMarker);
			}
		}

		updateControls();
		if (!AppPreferences.instance.preferences.getBoolean("was_geo_map_help_shown", false)) {
			String backgroundNodeId = getIntent().getStringExtra("backgroundNodeId");
			boolean fromFav = getIntent().getBooleanExtra("my_routes_key", false);
			boolean callback = fromFav || isInitialized;
			callback = callback || ((backgroundNodeId != null && backgroundNodeId.equals("my_plans")));
			// When opened from favorites, in my-points mode or from my_plans, the tutorial is
			// skipped without setting the flag, so it can still show on a later ordinary opening.
			if (!callback) {
				// commit writes synchronously, so the flag is stored before the tutorial shows.
				AppPreferences.instance.preferences.edit().putBoolean("was_geo_map_help_shown", true).commit();
				showTutorial(0);
			}
		}
	}

}
