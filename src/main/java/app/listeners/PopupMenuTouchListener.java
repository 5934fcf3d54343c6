/*
 * Touch listener that shows the hotels popup anchored to the touched view, fading the view on each
 * event.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class PopupMenuTouchListener implements View.OnTouchListener {
    public final FastMapActivity activity;

    public PopupMenuTouchListener(final FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        view.startAnimation(AGActionBarActivity.alphaAnimation);
        /**
         * We show pop up menu strictly on touch down.
         */
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Passes the touched view, 0, the current screen orientation and the
            // color_blue_popup_menu_transparent_2 resource as the background.
            activity.hotelsView.showWithBackground(view, 0, activity.getResources().getConfiguration().orientation, R.color.color_blue_popup_menu_transparent_2);
        }

        // Not consuming the event lets the view handle it too.
        return false;
    }
}
