/*
 * Receives routing events and shows them on a FastMapActivity. After routing data loads, it
 * refreshes the markers and the transport button. After a path calculation, it replaces whatever
 * transport routes and markers AppData holds with the new result. The path lists live in the
 * AppData singleton, so they are shared beyond this activity's map view.
 */
package app.listeners;

import android.graphics.Paint;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperEventListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;
import java.util.Iterator;

import app.ui.listeners.Route2;
import utils.BitmapDecoder;

public final class RouteCalculationListener implements GraphHoperEventListener {
   public final FastMapActivity activity;

   public RouteCalculationListener(FastMapActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onDataLoadingFinished() {
      boolean gpsRequested = FastMapActivity.isGpsRequested;
      this.activity.refreshMarkers();
      this.activity.updateTransportButton();
   }

   @Override
   public final void onPathCalculated(ArrayList<LatLng> path, double length, long time) {
      // The dialog is dismissed and the field set to null, so a second result finds nothing to
      // dismiss.
      if (this.activity.dialog != null) {
         this.activity.dialog.dismiss();
         this.activity.dialog = null;
      }

      Iterator iterator = AppData.getInstance().getTransportPaths().iterator();

      Route2 route;
      while(iterator.hasNext()) {
         route = (Route2)iterator.next();
         this.activity.mapView.removeRoute(route);
      }

      // Old routes and markers are removed from the map and from AppData even when path is null,
      // so a failed calculation still clears the previous route.
      AppData.getInstance().getTransportPaths().clear();
      iterator = AppData.getInstance().getTransportMarkers().iterator();

      Marker currentMarker;
      while(iterator.hasNext()) {
         currentMarker = (Marker)iterator.next();
         this.activity.mapView.removeMarker(currentMarker);
      }

      AppData.getInstance().getTransportMarkers().clear();
      if (path == null) {
         this.activity.showTimedDialog(3000L, this.activity.getString(R.string.could_not_find_route));
      } else {
         route = new Route2();
         route.points = path;
         Paint paint = new Paint();
         paint.setColor(this.activity.getResources().getColor(R.color.color_violet));
         paint.setAntiAlias(true);
         paint.setStyle(Paint.Style.STROKE);
         // The route is drawn as a violet, anti-aliased stroke 10 pixels wide, and it is stored in
         // AppData before being added to the map.
         paint.setStrokeWidth(10.0F);
         route.paint = paint;
         AppData.getInstance().setCalculatedRoutePath(route);
         this.activity.mapView.addRoute(route);
         this.activity.mapView.invalidate();
         // The failure message above is shown with 3000; this one uses 5000 and appends the length
         // formatted by BitmapDecoder.formatDistance.
         this.activity.showTimedDialog(5000L, this.activity.getString(R.string.route_distance) + " " + BitmapDecoder.formatDistance(length));
      }

   }
}
