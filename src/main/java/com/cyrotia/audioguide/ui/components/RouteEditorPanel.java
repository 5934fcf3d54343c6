/*
 * Keeps no route of its own: the edited user route lives in AppData, and points() reads it afresh
 * on every call. Each change to the points goes through updatePoints, which saves the route with
 * FavoritesHelper and then calls redraw. redraw rebuilds the marker list and asks the host
 * activity, FastMapActivity or RouteActivity, to refresh its map. A guide route only sets the
 * title and has no points here.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.audioguide.ui.activities.RoutePanelCloseListener;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import poi.PoiItem;
import routes.GuideRoute;

/**
 * The bar of the route shown on the map: a guide route's name, or the user route being edited
 * (AppData's edited user route) with its menu, rename field and the markers of its points.
 */
public class RouteEditorPanel extends LinearLayout {

    public LinearLayout menuLayout;
    public TextView titleView;
    public EditText editText;
    public View menuButton, tickButton;
    public RoutePanelCloseListener closeListener;
    /** Whether the menu button shows outside edit mode; a guide route has no menu. */
    public boolean showMenu = true;
    /** The markers of the edited route's points, in the route's order. */
    public final List<Marker> markers = new ArrayList<>();

    public RouteEditorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.route_editor_panel, this);
        menuLayout = (LinearLayout) findViewById(R.id.routeEditorMenu);
        titleView = (TextView) findViewById(R.id.routeEditorTitle);
        editText = (EditText) findViewById(R.id.routeEditorEditText);
        menuButton = findViewById(R.id.routeEditorMenuButton);
        tickButton = findViewById(R.id.routeEditorTick);
        menuButton.setOnClickListener(v -> menuLayout.setVisibility(menuLayout.getVisibility() == VISIBLE ? GONE : VISIBLE));
        // The tick saves the typed name; a blank name keeps the old one.
        tickButton.setOnClickListener(v -> {
            UserRoute route = AppData.getInstance().getEditedUserRoute();
            // The blank test uses the trimmed text, but the name is saved as typed, surrounding
            // spaces included; edit mode ends whether or not a name was saved.
            if (route != null && !editText.getText().toString().trim().isEmpty()) {
                route.setName(editText.getText().toString());
                titleView.setText(route.getName());
                FavoritesHelper.addFavoriteRoute(route);
            }
            setEditMode(false);
        });
        findViewById(R.id.routeEditorClose).setOnClickListener(v -> close());
    }

    public void setCloseListener(RoutePanelCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setGuideRoute(GuideRoute route) {
        // Only the title changes; AppData's edited route and the markers stay as they were.
        titleView.setText(route.getName());
    }

    /** Makes the route the edited one and draws its points. */
    public void setRoute(UserRoute route) {
        // The route must be in AppData before redraw runs, because redraw reads the points from
        // there.
        AppData.getInstance().setEditedUserRoute(route);
        titleView.setText(route.getName());
        editText.setText(route.getName());
        redraw();
    }

    /** Edit mode shows the name field and the tick in place of the name and the menu. */
    public void setEditMode(boolean editMode) {
        titleView.setVisibility(editMode ? GONE : VISIBLE);
        editText.setVisibility(editMode ? VISIBLE : GONE);
        tickButton.setVisibility(editMode ? VISIBLE : GONE);
        menuButton.setVisibility(!editMode && showMenu ? VISIBLE : GONE);
        if (editMode) {
            editText.requestFocus();
        }
    }

    public void setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
        // The button stays hidden while the name field is visible; setEditMode(false) shows it
        // later if showMenu is still true.
        menuButton.setVisibility(showMenu && editText.getVisibility() != VISIBLE ? VISIBLE : GONE);
    }

    /** Removes the menu's items. */
    public void reset() {
        menuLayout.removeAllViews();
    }

    public void addMenuItem(int iconId, int textId, OnClickListener listener) {
        // The item is inflated with attachToRoot false so the layout's parameters apply, then
        // added with addView; reset removes these items.
        View item = LayoutInflater.from(getContext()).inflate(R.layout.poi_edit_panel_menu_item, menuLayout, false);
        ((ImageView) item.findViewById(R.id.image)).setImageResource(iconId);
        ((TextView) item.findViewById(R.id.text)).setText(textId);
        item.setOnClickListener(listener);
        menuLayout.addView(item);
    }

    public void hideMenu() {
        menuLayout.setVisibility(GONE);
    }

    /** Hides the panel and ends the editing; the map drops the route's points and path. */
    public void close() {
        hideMenu();
        setVisibility(GONE);
        // showMenu goes back to true, so the next route starts with its menu shown unless a caller
        // changes it again.
        showMenu = true;
        // The route is cleared before redraw, so redraw finds no points and empties the markers,
        // and the host map drops them; the close listener is told before that redraw.
        AppData.getInstance().setEditedUserRoute(null);
        if (closeListener != null) {
            closeListener.onPanelClosed();
        }
        redraw();
    }

    public boolean canMoveForward(Point point) {
        List<Point> points = points();
        int index = points.indexOf(point);
        // True for every point except the last: with [A, B, C], A and B can move forward but C
        // cannot. A point not in the route gives index -1 and false.
        return index >= 0 && index < points.size() - 1;
    }

    public boolean canMoveBack(Point point) {
        // False for the first point and for a point not in the route.
        return points().indexOf(point) > 0;
    }

    /** Moves the point one place forward in the route. */
    public void deletePoint(Point point) {
        List<Point> points = points();
        int index = points.indexOf(point);
        // Swaps with the next point, so [A, B, C] with B becomes [A, C, B]; the last point or an
        // unknown one is left alone, and nothing is saved.
        if (index >= 0 && index < points.size() - 1) {
            Collections.swap(points, index, index + 1);
            updatePoints();
        }
    }

    /** Moves the point one place back in the route. */
    public void removePoint(Point point) {
        List<Point> points = points();
        int index = points.indexOf(point);
        // Swaps with the previous point, so [A, B, C] with B becomes [B, A, C]; the first point
        // stays where it is.
        if (index > 0) {
            Collections.swap(points, index, index - 1);
            updatePoints();
        }
    }

    /** Adds a point at the end of the route; a point taken from a POI gets the POI's name. */
    public void addRoutePoint(double lat, double lng, String poiId) {
        UserRoute route = AppData.getInstance().getEditedUserRoute();
        // Without an edited route the point is dropped.
        if (route == null) {
            return;
        }
        Point point = new Point();
        point.setLat(lat);
        point.setLng(lng);
        PoiItem poi = poiId == null ? null : AppData.getInstance().getPoiById(poiId);
        // An id that matches no POI also gets the default label.
        point.setName(poi != null ? poi.getTitle() : getResources().getString(R.string.user_poi_default_label));
        route.getPoints().add(point);
        updatePoints();
    }

    /** Saves the edited route and draws its points again. */
    public void updatePoints() {
        // The route is saved before redraw, so the stored route matches what the map shows.
        FavoritesHelper.addFavoriteRoute(AppData.getInstance().getEditedUserRoute());
        redraw();
    }

    public List<Marker> getMarkers() {
        // This is the live list that redraw clears and refills, so a caller holding it sees every
        // redraw.
        return markers;
    }

    private List<Point> points() {
        UserRoute route = AppData.getInstance().getEditedUserRoute();
        // Without an edited route a new empty list is returned, so lookups fail and swaps do
        // nothing.
        return route == null ? new ArrayList<Point>() : route.getPoints();
    }

    /** Makes the markers of the route's points (start, end, the others as pins) and has the screen redraw them. */
    private void redraw() {
        markers.clear();
        List<Point> points = points();
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            Marker marker = new Marker(new com.cyrotia.mtg.model.mobile.LatLng(point.getLat(), point.getLng()));
            // The first point gets the start icon, the last the end icon and the others green
            // pins; a single point shows only the start icon, and two points show start and end.
            int icon = i == 0 ? R.drawable.ic_startpoint : i == points.size() - 1 ? R.drawable.ic_endpoint : R.drawable.ic_pin_green;
            marker.setMarker(getResources().getDrawable(icon));
            marker.setAnchor(new PointF(0f, 0f));
            marker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
            marker.setRelatedObject(point);
            markers.add(marker);
        }
        // Only these two hosts are told; in any other host the markers list still changes, but
        // nothing refreshes the map.
        if (getContext() instanceof FastMapActivity) {
            ((FastMapActivity) getContext()).refreshMarkers();
        } else if (getContext() instanceof RouteActivity) {
            ((RouteActivity) getContext()).refreshRoutePoints();
        }
    }
}
