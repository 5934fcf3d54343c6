/*
 * Touch listener that opens the map tutorial at index 0 when the view is pressed, with no
 * animation.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class MapModeTouchListener implements View.OnTouchListener {
    public final FastMapActivity activity;

    public MapModeTouchListener(final FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            activity.showTutorial(0);
        }

        // Returns false so the view still gets the event itself.
        return false;
    }
}
