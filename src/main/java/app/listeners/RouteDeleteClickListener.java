/*
 * Click handler on the route screen that confirms deletion of the edited user route. On Yes the
 * route is removed from favorites, the dialog is dismissed and the route editor panel is closed;
 * the No button gets no listener.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.View;

import dialogs.DialogFactory;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.RouteActivity;

public final class RouteDeleteClickListener implements View.OnClickListener {
    public final RouteActivity routeActivity;

    public RouteDeleteClickListener(RouteActivity activity) {
        this.routeActivity = activity;
    }

    @Override
    public final void onClick(View clickView) {

        // The menu is hidden before the dialog opens.
        routeActivity.routeEditorPanel.hideMenu();
        // The title is empty. The message joins the is_delete string, one space and the edited
        // route's name as read when the dialog is built.
        DialogFactory.DialogBuilders.INSTANCE.createDialog(clickView.getContext(), "",
                routeActivity.getResources().getString(R.string.is_delete) + " " + AppData.getInstance().getEditedUserRoute().getName(),
                clickView.getContext().getString(R.string.answer_yes),
                clickView.getContext().getString(R.string.answer_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The edited route is fetched again here, so the route removed is the one
                        // being edited at the time Yes is tapped.
                        FavoritesHelper.removeFavoriteRoute(AppData.getInstance().getEditedUserRoute());
                        dialogInterface.dismiss();
                        // The panel closes after removal, as its route is gone; the map drops
                        // its points.
                        routeActivity.routeEditorPanel.close();
                    }
                }, null,
                R.layout.alert_dialog_planning
        ).show();
    }
}
