/*
 * Runnable that looks up the beacon layout, stores it in the activity's beaconLayout field and
 * makes it visible when the view exists.
 */
package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class BeaconLayoutTask implements Runnable {
    public final AGActionBarActivity activity;

    public BeaconLayoutTask(AGActionBarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.beaconLayout = activity.findViewById(R.id.beaconLL);
        // findViewById returns null when the current content has no such id, and the check skips
        // the visibility change in that case.
        if (activity.beaconLayout != null) {
            activity.beaconLayout.setVisibility(View.VISIBLE);
        }
    }
}
