/*
 * Reruns FastMapActivity.initMapScreen with the Bundle given at construction whenever the dialog
 * button is pressed, so each retry builds the map screen from the same extras.
 */
package app.listeners;

import android.content.DialogInterface;
import android.os.Bundle;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class FastMapRetryListener implements DialogInterface.OnClickListener {

   public final FastMapActivity activity;
   public final Bundle extras;

   public FastMapRetryListener(FastMapActivity fastMapActivity, Bundle extras) {
      this.activity = fastMapActivity;
      this.extras = extras;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
      boolean gpsRequested = FastMapActivity.isGpsRequested;
      this.activity.initMapScreen(this.extras);
   }
}
