/*
 * Touch handler that plays the shared alpha animation on the touched view for every event. On a
 * press, it leaves the map when the activity was opened with the fromGrid extra; otherwise it
 * opens the end node, falling back to the selected node.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.hotel.Node;

public final class FastMapMapTouchHandler implements View.OnTouchListener {
    public final FastMapActivity activity;

    public FastMapMapTouchHandler(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.startAnimation(AGActionBarActivity.alphaAnimation);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean gpsRequested = FastMapActivity.isGpsRequested;
            if (activity.getIntent().getBooleanExtra("fromGrid", false)) {
                activity.exitMap();
            } else {
                // endNode wins over selectedNode, and when both are null nothing opens.
                Node node = activity.endNode != null ? activity.endNode : activity.selectedNode;
                if (node != null) {
                    activity.openNode(node);
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
