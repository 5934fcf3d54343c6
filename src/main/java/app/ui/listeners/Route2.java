/*
 * Mutable line data; addPoint appends in call order, so points must be added from start to end.
 */
package app.ui.listeners;

import android.graphics.Paint;

import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A line drawn on a map view: its points, its paint, the transport mode of a transit leg (WALK,
 * BUS ...), a highlight drawn with it, and the label markers a map view put on it.
 */
public class Route2 {

    public List<LatLng> points = new ArrayList<>();
    public Paint paint = new Paint();
    public String mode;
    public Route2 highlightLine;
    /**
     * A raw, untyped list: the reference is final, but the contents may change.
     */
    public final ArrayList markerItems = new ArrayList<>();

    public void addPoint(LatLng point) {
        points.add(point);
    }
}
