/*
 * Tests FastMapActivity over Vienna's content served by StandInBackend. Before each test, loadCity
 * fills AppData's container for the city and language and clears the map state that AppData and
 * NetworkUtils keep between screens. Each test opens the activity with an intent and lets the main
 * looper run for about a second. It then drives the activity through its views, map listener
 * callbacks and panels, and checks AppData, AppPreferences, started intents or the statistics
 * database. Results that come over the network are waited for with StandInBackend.await, not a
 * fixed delay.
 */
package com.cyrotia.audioguide.ui.activities;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;
import static com.cyrotia.audioguide.testing.StandInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDBHelper;
import com.cyrotia.audioguide.data.transport.Leg;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIBusinessActivity;
import com.cyrotia.audioguide.ui.components.StatisticsObject;
import com.cyrotia.audioguide.ui.components.VtmMapViewAdapter;
import com.cyrotia.audioguide.vtm.mvt.MBTiles4TileSource;
import com.cyrotia.audioguide.vtm.mvt.OpenMapTilesGZIPMvtTileSource;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.TileLayer;
import org.oscim.tiling.TileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import adapters.ActionAdapter;
import adapters.TagAdapter;
import app.prefs.AppPreferences;
import dialogs.DialogFactory;
import poi.PoiItem;
import utils.NetworkUtils;

/** The city map (FastMapActivity) over Vienna's content from the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class FastMapActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @Before
    public void loadCity() {
        // The destination and language are set before fillAppDataContainer builds the container
        // for them. The previous test's container is dropped first.
        AppPreferences.instance.setDestinationId(VIENNA);
        AppPreferences.instance.setDestinationLanguage("en");
        AppData.getInstance().setContainer(null);
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, true);
        // The map's state in AppData outlives a screen; each test starts from none.
        AppData.getInstance().setEditedUserRoute(null);
        AppData.getInstance().setCalculatedRoutePath(null);
        AppData.getInstance().setDistancePoi(null);
        AppData.clearFilter();
        // A null location means the user has no position until a test sets one, as mapControls
        // does.
        NetworkUtils.instance.location = null;
    }

    /**
     * Idles the main looper 20 times with 50 ms between, about 1 s, so work posted during setup
     * can run. It waits for no condition, so slower results still need await.
     */
    private FastMapActivity open(Intent intent) throws InterruptedException {
        FastMapActivity map = Robolectric.buildActivity(FastMapActivity.class, intent).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return map;
    }

    /** The map opens on the POIs it is given and shows them as markers. */
    @Test
    public void opensOnTheGivenPois() throws Exception {
        // poiList gives the POI ids in the order currentPois must keep.
        FastMapActivity map = open(new Intent().putStringArrayListExtra("poiList", new ArrayList<>(Arrays.asList("p-vie-1", "p-vie-2"))));
        ArrayList<String> ids = new ArrayList<>();
        for (PoiItem poi : map.currentPois) ids.add(poi.getId());
        assertEquals(Arrays.asList("p-vie-1", "p-vie-2"), ids);
    }

    /** A business POI's marker opens its business card. */
    @Test
    public void markerTapOpensThePoi() throws Exception {
        FastMapActivity map = open(new Intent().putStringArrayListExtra("poiList", new ArrayList<>(Arrays.asList("p-vie-1", "p-vie-2"))));
        VtmMapViewAdapter view = (VtmMapViewAdapter) map.mapView;
        // Each marker carries its object. Only the marker of p-vie-2 is passed to onTapMarker, as
        // a tap on the map would deliver it.
        for (Marker marker : view.getMarkers().keySet()) {
            if (marker.getRelatedObject() instanceof PoiItem && ((PoiItem) marker.getRelatedObject()).getId().equals("p-vie-2")) {
                view.mapViewListener.onTapMarker(view, marker);
            }
        }
        // A business POI opens in HotelInfoPOIBusinessActivity with its id as poiId.
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(HotelInfoPOIBusinessActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("p-vie-2", started.getStringExtra("poiId"));
    }

    /** Opened on a guide route, the map shows it in the route panel. */
    @Test
    public void opensOnTheGuideRoute() throws Exception {
        // key_route_id 0 makes the route with id 0 the selected one.
        FastMapActivity map = open(new Intent().putExtra("key_route_id", 0));
        assertEquals(View.VISIBLE, map.routeEditorPanel.getVisibility());
        assertEquals(0, AppData.getInstance().getSelectedRoute().getId());
    }


    /** Two taps in transport mode plan a trip on the transit server; its itinerary rides the U1. */
    @Test
    public void publicTransportBetweenTwoTaps() throws Exception {
        FastMapActivity map = open(new Intent());
        // In transport mode the first map tap sets the trip's start and the second its
        // destination, after which the plan is requested.
        map.startTransportSetting(true);
        VtmMapViewAdapter view = (VtmMapViewAdapter) map.mapView;
        view.mapViewListener.onTapMap(view, new LatLng(48.1746, 16.3777));
        view.mapViewListener.onTapMap(view, new LatLng(48.2085, 16.3731));
        // The plan is set asynchronously once the transit server answers.
        await(() -> map.transportSettingsView.plan != null);
        List<String> modes = new ArrayList<>();
        for (Leg leg : map.transportSettingsView.plan.getItineraries().get(0).getLegs()) modes.add(leg.getMode());
        assertTrue(modes.toString(), modes.contains("SUBWAY"));
        assertTrue(AppData.getInstance().getTransportPaths().size() > 0);

        // A start time picked in the panel plans the trip again from then.
        map.transportSettingsView.plan = null;
        map.transportSettingsView.timeText.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> map.transportSettingsView.plan != null);
        long departure = map.transportSettingsView.plan.getItineraries().get(0).getStartTime();
        // Only the hour of the first itinerary's start is checked, in the system time zone.
        assertEquals(7, java.time.Instant.ofEpochMilli(departure).atZone(java.time.ZoneId.systemDefault()).getHour());
    }

    /** An address is looked up in the city and the nearest hit is shown and stored. */
    @Test
    public void addressSearchKeepsTheHitInTheCity() throws Exception {
        FastMapActivity map = open(new Intent());
        // openSearch(null) shows the filter panel. searchWord_Address then looks up the text just
        // typed in the address field.
        map.openSearch(null);
        map.filterView.getmSearchWordText_Address().setText("Karlsplatz");
        map.searchWord_Address(null);
        await(() -> map.filterView.getAddress_TV_2().getText().length() > 0);
        assertEquals("Karlsplatz, Vienna, Austria", map.filterView.getAddress_TV_2().getText().toString());
        // The stored entry joins the hit's address, latitude and longitude with @@.
        assertEquals(java.util.Collections.singleton("Karlsplatz, Vienna, Austria@@48.2006@@16.3697"),
                AppPreferences.instance.preferences.getStringSet("stored_addresses_on_map", null));

        // Clearing the field forgets the searched and stored addresses.
        map.filterView.getmSearchWordText_Address().setText("");
        // The change is seen without await. The searched address becomes an empty string, not a
        // missing key, and the stored set stays present but empty.
        assertEquals("", AppPreferences.instance.preferences.getString("searched_address_on_map", null));
        assertTrue(AppPreferences.instance.preferences.getStringSet("stored_addresses_on_map", null).isEmpty());
    }

    /** The map opens on the preselected Sights tag, its POIs and its name; a tag picked in the search panel, with a search word, leaves the tag's POIs that match the word. */
    @Test
    public void preselectedTagThenATagWithASearchWord() throws Exception {
        FastMapActivity map = open(new Intent());
        // With no extras the map opens on the preselected Sights tag, whose two POIs load
        // asynchronously.
        await(() -> map.currentPois.size() == 2);
        assertEquals("2", map.filterView.poiFilteredCount.getText().toString());
        assertEquals("Sights", map.getSupportActionBar().getTitle().toString());
        map.openSearch(null);
        map.filterView.searchWordText.setText("Albertina");
        ((TagAdapter) map.filterView.filterResultsCallback).listener.onItemClick(null, "n-vie-sights");
        // n-vie-sights has the path sight. With the word Albertina, only p-vie-2 of its two POIs
        // is left.
        assertEquals("sight", AppData.getInstance().getSelectedTags().iterator().next().getPath());
        await(() -> map.currentPois.size() == 1);
        assertEquals("p-vie-2", map.currentPois.get(0).getId());
    }

    /** In the search panel the user opens the Sights chip's sub-tags and presses select-all off and on again: Sights is selected and gone from the tag list. */
    @Test
    public void selectAllOnAnOpenTagSelectsItAgain() throws Exception {
        FastMapActivity map = open(new Intent());
        map.openSearch(null);
        // The first chip's second child holds the arrow that opens its sub-tags. This path follows
        // the chip's view layout.
        View arrow = ((ViewGroup) ((ViewGroup) map.filterView.selectedItemsPanel.getChildAt(0)).getChildAt(1)).getChildAt(0);
        arrow.performClick();
        // OK closes the sub-tags and the arrow opens them again. Select-all pressed twice turns
        // everything off and then on, which leaves Sights selected as a whole.
        map.filterView.okButton.performClick();
        arrow.performClick();
        map.filterView.selectAllButton.performClick();
        map.filterView.selectAllButton.performClick();
        assertEquals("sight", AppData.getInstance().getSelectedTags().iterator().next().getPath());
        assertFalse(map.filterView.poiList.contains(map.filterView.poiById.get("n-vie-sights")));
    }

    /** With location off, the map offers the location settings; back from them with it on, it asks for GPS once. */
    @Test
    public void gpsOffPromptLeadsToTheSettings() throws Exception {
        // Permissions are granted but both GPS and network providers are off, so opening the map
        // shows the location prompt, whose positive button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        FastMapActivity map = open(new Intent());
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        // The settings intent is started for a result. It is fed back with RESULT_OK only after
        // GPS has been turned on.
        Intent settings = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(map).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("yes", AppPreferences.instance.getPreference("gps_popup_shown"));
    }

    /** Follow-me inside the city follows the user, then with the bearing; the compass turns the map north again; the settings menu's item switches the POI announcements. */
    @Test
    public void mapControls() throws Exception {
        FastMapActivity map = open(new Intent());
        // A position in central Vienna, so follow-me has a user location inside the city.
        NetworkUtils.instance.location = new android.location.Location("gps");
        NetworkUtils.instance.location.setLatitude(48.2085);
        NetworkUtils.instance.location.setLongitude(16.3731);
        // Each tap on follow-me moves the mode on: first FOLLOW, then FOLLOW_BEARING.
        map.findViewById(R.id.toolbar_button_followme).performClick();
        assertEquals(TrackingMode.FOLLOW, map.mapView.getUserLocationTrackingMode());
        map.findViewById(R.id.toolbar_button_followme).performClick();
        assertEquals(TrackingMode.FOLLOW_BEARING, map.mapView.getUserLocationTrackingMode());
        map.mapView.setMapRotation(40);
        map.findViewById(R.id.compass).performClick();
        // After the compass click the rotation must be exactly 0, since the tolerance is 0.
        assertEquals(0, map.mapView.getMapRotation(), 0);
        boolean always = AppPreferences.instance.isSpeechAlways();
        // The item flips isSpeechAlways whatever it was before, so the test compares against the
        // negated starting value.
        map.hotelsView.listener.onMenuItemClick(null, null);
        assertEquals(!always, AppPreferences.instance.isSpeechAlways());
    }

    /** The add button's next tap makes a favourite place; named and saved, it is offered and taken as the base point; with the route button on, a tap sets the end and the backend's walking route from the base point is drawn. */
    @Test
    public void walkingRouteFromAFavouritePlaceTakenAsTheBasePoint() throws Exception {
        FastMapActivity map = open(new Intent());
        // The add button arms the next map tap to place a new favourite at that point. The edit
        // panel's text names it, and the tick saves it.
        map.addFab.performClick();
        VtmMapViewAdapter view = (VtmMapViewAdapter) map.mapView;
        view.mapViewListener.onTapMap(view, new LatLng(48.21, 16.37));
        ((EditText) map.editPanel.findViewById(R.id.editPanelEditText)).setText("Hotel");
        map.editPanel.findViewById(R.id.menuTick).performClick();
        PoiItem place = FavoritesHelper.getUserFavoritePois().values().iterator().next();
        assertEquals("Hotel", place.getTitle());
        // The dialog after saving offers the place as the base point. Yes makes it AppData's
        // distance POI.
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals(place.getId(), AppData.getInstance().getDistancePoi().getId());

        // With the route button on, the next tap sets the end. The backend's path must start
        // exactly at the base point 48.21, 16.37, end at the tapped point, and be drawn as a path
        // layer keyed by that path.
        map.findViewById(R.id.bottom_toolbar_calc_route_LL).performClick();
        view.mapViewListener.onTapMap(view, new LatLng(48.2006, 16.3697));
        await(() -> AppData.getInstance().getCalculatedRoutePath() != null);
        List<LatLng> path = AppData.getInstance().getCalculatedRoutePath().points;
        assertEquals(48.21, path.get(0).getLat(), 1e-6);
        assertEquals(16.37, path.get(0).getLng(), 1e-6);
        assertEquals(48.2006, path.get(path.size() - 1).getLat(), 1e-6);
        assertTrue(view.pathLayers.containsKey(AppData.getInstance().getCalculatedRoutePath()));
    }

    /** The tours panel lists free walk and the city's routes (a tap shows one) and ends the user routes with an add entry, which starts a new route. */
    @Test
    public void toursPanelShowsARouteAndStartsAUserRoute() throws Exception {
        FastMapActivity map = open(new Intent());
        map.findViewById(R.id.bottom_toolbar_routes_LL).performClick();
        // Two items: free walk and the city's one route. Binding position 1 and clicking it
        // selects Old town walk and shows the route editor panel.
        ActionAdapter routes = map.mapListFragment.routeAdapter;
        assertEquals(2, routes.getItemCount());
        ActionAdapter.ActionViewHolder card = routes.onCreateViewHolder(map.mapListFragment.recyclerView, 0);
        routes.onBindViewHolder(card, 1);
        card.itemView.performClick();
        assertEquals("Old town walk", AppData.getInstance().getSelectedRoute().getName());
        assertEquals(View.VISIBLE, map.routeEditorPanel.getVisibility());

        // The add entry, id plusRoute, comes first in userRoutes. Choosing it starts a user route
        // named my_route followed by 1.
        assertEquals("plusRoute", map.mapListFragment.userRoutes.get(0).getId());
        map.mapListFragment.userRouteListener.onItemClick(null, "plusRoute");
        assertEquals(map.getString(R.string.my_route) + 1, AppData.getInstance().getEditedUserRoute().getName());
    }

    /** A map opened with a page's statistics counts one visit to that page on the partner's statistics. */
    @Test
    public void mapVisitIsCounted() {
        // The hotel id is set because the visit is counted on that partner's statistics. The
        // activity runs its whole lifecycle so the count is written before the database is read.
        AppPreferences.instance.setHotelId(DONAUBLICK);
        Robolectric.buildActivity(FastMapActivity.class, new Intent().putExtra("statistics_object",
                new StatisticsObject(48.2, 16.37, "n-vie-sights"))).setup().pause().stop().destroy();
        try (android.database.sqlite.SQLiteDatabase db = new PushHistoryDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor row = db
                .rawQuery("select * from cp_statistics where param2 = 'n-vie-sights'", null)) {
            // Column 3 holds the kind MAP and column 4 the count 1 for the page id in param2.
            assertTrue(row.moveToFirst());
            assertEquals("MAP", row.getString(3));
            assertEquals("1", row.getString(4));
        }
    }

    /** Online, the services strip under the map loads the city's services and keeps them; offline it shows the kept ones, and a service opens its node. */
    @Test
    public void servicesStripLoadedOnlineThenShownOffline() throws Exception {
        // Removing the cache makes the first, online map fill the strip from the backend alone.
        new java.io.File(NetworkUtils.getStoragePath(), "servicesCache.json").delete(); // the storage path outlives each test
        // The strip is the view of the fragment tagged 777. Online it fills with the city's two
        // services.
        ViewGroup strip = (ViewGroup) open(new Intent()).getSupportFragmentManager().findFragmentByTag("777").getView();
        await(() -> strip.getChildCount() == 2);
        assertEquals("Sights", ((TextView) strip.getChildAt(0)).getText().toString());

        // With no network, a second map shows the services kept from the first load. Tapping City
        // news starts an activity for its node id.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FastMapActivity map = open(new Intent());
        ViewGroup kept = (ViewGroup) map.getSupportFragmentManager().findFragmentByTag("777").getView();
        assertEquals("City news", ((TextView) kept.getChildAt(1)).getText().toString());
        kept.getChildAt(1).performClick();
        assertEquals("n-vie-news", shadowOf(map).getNextStartedActivity().getStringExtra("nodeId"));
    }

    /** The map draws online tiles; once the city is downloaded, offline, the tiles of the map file that the download stored. */
    @Test
    public void tilesOnlineThenFromTheDownloadedFile() throws Exception {
        // Removing the map file leaves the first map only the online tile source.
        new java.io.File(ResourceProvider.getlocalMapPath()).delete(); // the storage path outlives each test
        assertTrue(baseTiles(open(new Intent())) instanceof OpenMapTilesGZIPMvtTileSource);
        // Downloads Vienna's city map. citiesViewMode reaching 100 for VIENNA marks the download
        // as done.
        AppData.getInstance().startTimerForCityMap(VIENNA, "en");
        await(() -> "100".equals(AppPreferences.instance.getStringMap("citiesViewMode").get(VIENNA)));
        // goOffline stops the backend, so the second map can draw only from the downloaded file:
        // an MBTiles source whose maximum zoom is 12.
        backend.goOffline();
        TileSource tiles = baseTiles(open(new Intent()));
        assertTrue(tiles instanceof MBTiles4TileSource);
        assertEquals(12, tiles.getZoomLevelMax()); // the zoom of the backend's tile of Vienna
    }

    /**
     * Returns the source of the first TileLayer among the map's layers, the base map, or null if
     * there is no TileLayer.
     */
    private static TileSource baseTiles(FastMapActivity map) {
        for (Layer layer : ((VtmMapViewAdapter) map.mapView).oscimMap.layers()) {
            if (layer instanceof TileLayer) return ((TileLayer) layer).getTileSource();
        }
        return null;
    }
}
