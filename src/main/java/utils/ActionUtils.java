/*
 * Static helpers shared by several screens: an info dialog, the distance between two points, and
 * marker choices for POIs on the map.
 */
package utils;

import android.content.Context;

import dialogs.DialogFactory;

/** Small actions that several screens share. */
public final class ActionUtils {

    private ActionUtils() {
    }

    /** Shows the information text of an image (its author, licence or caption) in a dialog. */
    public static void showInfo(Context context, String info) {
        // Empty title, the platform's OK text for the button, and null for the last argument.
        DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(context, "", info,
                context.getString(android.R.string.ok), null).show();
    }

    /** The distance in metres between two points on the earth. */
    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        // Android writes the distance into results[0] on the WGS84 ellipsoid, as a float. The
        // array needs at least one element.
        android.location.Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /** Whether a POI's marker may join a cluster: comments keep their own marker. */
    public static boolean isClusterable(poi.PoiItem poi) {
        return !poi.isComment();
    }

    /** A POI's map marker: the larger pin when selected, the smaller one otherwise. */
    public static android.graphics.drawable.Drawable getPoiIcon(Context context, poi.PoiItem poi, boolean selected, boolean clustered) {
        // The provider gets size code 2 for a selected POI and 1 otherwise.
        return com.cyrotia.audioguide.data.ResourceProvider.getInstance().provideDrawableSignForMarker(poi, context, selected ? 2 : 1);
    }
}
