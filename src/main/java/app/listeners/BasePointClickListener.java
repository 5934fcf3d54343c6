/*
 * Click handler for a map point's base-point action. When the point is not the base point, it asks
 * the activity to show the base-point dialog. Otherwise it shows a yes/cancel confirmation, and a
 * yes answer clears the distance point and redraws the map. In both cases it then hides the edit
 * panel and opens the favorite menu for the same point.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import poi.PoiItem;
import dialogs.DialogFactory;

public final class BasePointClickListener implements View.OnClickListener {
    public final FastMapActivity activity;
    public final boolean isBasePoint;
    public final PoiItem poi;

    public BasePointClickListener(FastMapActivity activity, boolean isBasePoint, PoiItem poi) {
        this.activity = activity;
        this.isBasePoint = isBasePoint;
        this.poi = poi;
    }

    @Override
    public void onClick(View v) {
        // isBasePoint is final and set at construction, so the branch follows the point's state
        // when the listener was built, not at click time.
        if (!isBasePoint) {
            activity.showBasePointDialog(poi);
        } else {
            // The title is empty and the cancel button gets a null listener, so only the yes
            // button runs code of its own.
            DialogFactory.DialogBuilders.INSTANCE.createDialog(v.getContext(), "", activity.getResources().getString(R.string.dont_use_as_base_point), v.getContext().getString(R.string.answer_yes), v.getContext().getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppData.getInstance().setDistancePoi(null);
                    activity.distanceNotificationView.hide();
                    activity.clearRoute();
                    activity.refreshMarkers();
                    activity.refreshPoiList();
                }
            }, null, R.layout.alert_dialog_planning).show();
        }
        // This runs right after the dialog is shown, not after the user answers, because show()
        // does not block.
        activity.editPanel.hidePanel();
        activity.showFavoritePoiMenu(poi);
    }
}
