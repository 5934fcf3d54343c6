/*
 * Declares what the app needs from a map widget. That covers adding and moving markers, drawing
 * and clearing routes, moving, zooming and rotating the view, reading its visible bounds and
 * following the user's location. It also exposes the underlying OscimMap and pause and resume
 * calls.
 */
package com.cyrotia.audioguide.ui.components;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.cyrotia.audioguide.data.map.BoundingBox;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.List;

import app.ui.listeners.Route2;
import app.ui.listeners.RouteZoomCallback;

/** The app's map view: markers, routes, position, zoom and rotation, and the user's location. */
public interface MapView {

    Marker addMarker(Marker marker);

    void removeMarker(Marker marker);

    void clearMarkers();

    void bringMarkerToFront(Marker marker);

    void setMarkerPoint(Marker marker, LatLng latLng);

    void updateMarkerIcon(Marker marker, Drawable drawable);

    void addRoute(Route2 route);

    void removeRoute(Route2 route);

    void clearRoutes();

    void removeClusters();

    void animateMapTo(LatLng newMapCenter, Float bearing, int animationDuration);

    void centerMapOn(LatLng newMapCenter);

    void setMapCenter(LatLng latLng);

    LatLng getMapCenter();

    void zoomIn();

    void zoomOut();

    void setZoom(float zoom);

    float getZoomLevel();

    float getMinZoomLevel();

    float getMaxZoomLevel();

    void zoomToBounds(List<LatLng> points, RouteZoomCallback routeZoomCallback);

    void setMapRotation(float radians);

    float getMapRotation();

    BoundingBox getScreenBoundingBox();

    BoundingBox getMapBoundingBox();

    void setDrawAccuracyEnabled(boolean drawAccuracyEnabled);

    void startLocationUpdates();

    void stopLocationUpdates();

    TrackingMode getUserLocationTrackingMode();

    void setUserLocationTrackingMode(TrackingMode userLocationTrackingMode);

    void setMapViewListener(MapViewListener mapViewListener);

    /**
     * setOnClickListener and invalidate have the same signatures as View's own methods, so a View
     * subclass that implements this interface gets them from View.
     */
    void setOnClickListener(View.OnClickListener onClickListener);

    /**
     * Returns the OscimMap, whose redraw requests are batched and dropped while it is paused.
     */
    OscimMap getMap();

    void invalidate();

    void onPause();

    void onResume();
}
