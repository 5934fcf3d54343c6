/*
 * Mutable description of one map marker. Only the position is required, through the constructor;
 * the drawable, anchor, hotspot, clustering flag and related object are set afterwards, in place.
 */
package com.cyrotia.audioguide.data.map;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.cyrotia.mtg.model.mobile.LatLng;

/**
 * A marker of the app's map views: a position, the drawable shown there, the point of the drawable
 * placed on the position (hotspot, named as VTM's), whether the map may group it into a cluster,
 * and the object (a POI, a route point ...) it stands for.
 */
public class Marker {

    /** The drawable's point that lies on the marker's position. */
    public enum HotspotPlace {
        CENTER,
        BOTTOM_CENTER
    }

    private LatLng point;
    private Drawable drawable;
    private PointF anchor;
    /**
     * Defaults to CENTER, so the drawable's middle sits on the position until BOTTOM_CENTER is
     * set, as for a pin whose tip marks the spot.
     */
    private HotspotPlace hotspot = HotspotPlace.CENTER;
    /**
     * false until setClusterable(true), so by default a marker is never grouped.
     */
    private boolean clusterable;
    private Object relatedObject;

    public Marker(LatLng point) {
        this.point = point;
    }

    public LatLng getPoint() {
        return point;
    }

    public void setPoint(LatLng point) {
        this.point = point;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Sets the drawable despite its name; getDrawable returns null until this is called.
     */
    public void setMarker(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setAnchor(PointF anchor) {
        this.anchor = anchor;
    }

    public HotspotPlace getHotspot() {
        return hotspot;
    }

    public void setHotspot(HotspotPlace hotspot) {
        this.hotspot = hotspot;
    }

    public boolean isClusterable() {
        return clusterable;
    }

    public void setClusterable(boolean clusterable) {
        this.clusterable = clusterable;
    }

    public Object getRelatedObject() {
        return relatedObject;
    }

    public void setRelatedObject(Object relatedObject) {
        this.relatedObject = relatedObject;
    }
}
