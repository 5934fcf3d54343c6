/*
 * Touch listener for a map button that leaves the map screen when pressed.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class MapActionTouchListener implements View.OnTouchListener {
    public final FastMapActivity activity;

    public MapActionTouchListener(final FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // The fade animation starts on every event of the touch, while exitMap runs only on
        // ACTION_DOWN.
        view.startAnimation(AGActionBarActivity.alphaAnimation);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            activity.exitMap();
        }

        // Returning false leaves the event to the view's own touch handling.
        return false;
    }
}
