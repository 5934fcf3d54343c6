/*
 * Touch handler that animates the view with the shared alpha animation and passes every touch
 * event to the activity's search opener.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class FastMapTouchListener implements View.OnTouchListener {
    public final FastMapActivity activity;

    public FastMapTouchListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.startAnimation(AGActionBarActivity.alphaAnimation);
        activity.openSearch(event);
        // Returning false lets the view process the event as well.
        return false;
    }
}
