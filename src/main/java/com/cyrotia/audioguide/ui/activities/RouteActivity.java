/*
 * Looks up the route by index in AppData's route list, then hosts a RouteMapFragment that reads
 * selectedRoute and calls back into this activity through public fields. It also handles taps in
 * the route list, which replace the drawn path, and keeps the map markers of the route being
 * edited in step with the route editor panel. onCreate must find the views and set up the fragment
 * before the other methods use mapFragment, editPanel or routeEditorPanel.
 */
package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.audioguide.ui.components.MapView;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.audioguide.ui.components.hotels.EditPanel;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.listeners.RouteDeleteClickListener;
import app.listeners.RouteEditClickListener;
import app.listeners.RouteMapFragment;
import poi.PoiItem;
import routes.GuideRoute;
import routes.Route;

/**
 * A guide route's screen, opened with its number (key_route_id): the route on the map (RouteMapFragment),
 * with the route editor panel and the point bar; its title is the route's name.
 */
public class RouteActivity extends AGActionBarActivity implements OnChatItemClickListener {

    public Route route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);
        routeButton = (Button) findViewById(R.id.route_button);
        routeHint = findViewById(R.id.route_hint);
        routeEditorBar = findViewById(R.id.route_editor_bar);
        compassIcon = (ImageView) findViewById(R.id.compass_icon);
        // The default -1 fails the bounds check, so a missing extra leaves route null and the
        // title unchanged.
        int routeId = getIntent().getIntExtra("key_route_id", -1);
        List<Route> routes = AppData.getInstance().getRoutes();
        if (routeId >= 0 && routeId < routes.size()) {
            route = routes.get(routeId);
            setTitle(route.getName());
        }
        editPanel = (EditPanel) findViewById(R.id.editPanel);
        editPanel.setActivity(this);
        routeEditorPanel = (RouteEditorPanel) findViewById(R.id.routeEditorPanel);
        // On first creation a new fragment is added under a tag. After recreation the fragment
        // manager restores it, so it is fetched by that tag and given the new activity; otherwise
        // it would keep a reference to the destroyed one.
        if (savedInstanceState == null) {
            mapFragment = new RouteMapFragment();
            mapFragment.selectedRoute = route;
            mapFragment.routeActivity = this;
            getSupportFragmentManager().beginTransaction().add(R.id.route_map_container, mapFragment, "routeMapFragment").commit();
        } else {
            mapFragment = (RouteMapFragment) getSupportFragmentManager().findFragmentByTag("routeMapFragment");
            mapFragment.routeActivity = this;
        }
    }

    /** How the map follows the user; the map fragment sets NONE once the user moves or turns the map. */
    public TrackingMode trackingMode = TrackingMode.NONE;
    /** Read by the map fragment when it sets up its markers. */
    public boolean clusteringEnabled = false;
    /** True while a route between two points is being calculated; the map skips new requests then. */
    public boolean calculatingRoute;
    public Button routeButton;
    public View routeHint;
    public View routeEditorBar;
    public ImageView compassIcon;
    /** The guide route the map shows and navigates along. */
    public GuideRoute navigationRoute;

    public void setTrackingMode(TrackingMode mode) {
        trackingMode = mode;
    }

    public void initNavigation(GuideRoute guideRoute) {
        navigationRoute = guideRoute;
    }

    /** Hides the My Routes list, as the map screen does. */
    public final void closeMyRoutes() {
        Fragment routeList = getSupportFragmentManager().findFragmentByTag("mapListFragmentTag");
        if (routeList != null && routeList.getView() != null) {
            routeList.getView().setVisibility(View.GONE);
            // The intent extra records that the list is closed.
            getIntent().putExtra("my_routes_key", false);
        }
    }

    public RouteMapFragment mapFragment;
    public RouteEditorPanel routeEditorPanel;
    /** The bar of a tapped route point or favourite place, with its menu. */
    public EditPanel editPanel;
    /** The route points' markers now on the map. */
    public List<Marker> routePointMarkers = new ArrayList<>();

    /** Draws the edited route's points again, from the route editor panel's markers. */
    public void refreshRoutePoints() {
        // This returns without doing anything until the fragment's map view exists.
        if (mapFragment == null || mapFragment.mapView == null) {
            return;
        }
        MapView mapView = mapFragment.mapView;
        // The old markers are removed first, so points that were moved or deleted do not stay on
        // the map as duplicates.
        for (Marker marker : routePointMarkers) {
            mapView.removeMarker(marker);
        }
        // A separate list is kept, so the next refresh removes exactly the markers added here.
        routePointMarkers = new ArrayList<>(routeEditorPanel.getMarkers());
        for (Marker marker : routePointMarkers) {
            mapView.addMarker(marker);
        }
        mapView.invalidate();
    }

    public void moveMapTo(LatLng latLng) {
        mapFragment.mapView.setMapCenter(latLng);
    }

    /** Shows the guide route of this number on the map in place of the one shown. */
    @Override
    public void onItemClick(View view, String routeId) {
        closeMyRoutes();
        MapView mapView = mapFragment.mapView;
        mapView.clearRoutes();
        mapView.removeMarker(AppData.getInstance().getStartPoint());
        mapView.removeMarker(AppData.getInstance().getEndPoint());
        List<Route> routes = AppData.getInstance().getRoutes();
        // A non-numeric id throws NumberFormatException. An index out of range gives a null route,
        // which leaves the map cleared.
        int number = Integer.parseInt(routeId);
        route = number >= 0 && number < routes.size() ? routes.get(number) : null;
        mapFragment.selectedRoute = route;
        // Only guide routes are drawn and navigated. Any other route, or none, leaves the map
        // empty and the old title in place.
        if (route instanceof GuideRoute) {
            setTitle(route.getName());
            mapFragment.drawRoutePath(mapView, ((GuideRoute) route).getPathPoints(), 3);
            initNavigation((GuideRoute) route);
        }
    }

    /** Starts a new user route in the route editor panel, numbered after the saved ones, with its name to type. */
    public void addUserRoute() {
        UserRoute newRoute = new UserRoute();
        newRoute.setId(UUID.randomUUID().toString());
        // The number is one more than the count of saved favourite routes; with 2 saved routes the
        // name ends in 3.
        newRoute.setName(getString(R.string.my_route) + (FavoritesHelper.getFavoriteRoutes().size() + 1));
        routeEditorPanel.reset();
        routeEditorPanel.setRoute(newRoute);
        routeEditorPanel.setShowMenu(true);
        routeEditorPanel.setEditMode(true);
        // Both menu listeners get this activity, so they can act on the route being edited.
        routeEditorPanel.addMenuItem(R.drawable.ic_fav_remove_point_wrapper, R.string.menu_delete, new RouteDeleteClickListener(this));
        routeEditorPanel.addMenuItem(R.drawable.ic_fav_edit_point_wrapper, R.string.menu_rename, new RouteEditClickListener(this));
        routeEditorPanel.setVisibility(View.VISIBLE);
    }

    /** Shows the user's favourite place in the point bar. */
    public void editFavorite(PoiItem poi) {
        // The point bar shows the place with its menu hidden and edit mode off.
        editPanel.hideMenu();
        editPanel.setPoi(poi);
        editPanel.setEditMode(false);
        editPanel.showPoi(poi);
    }
}
