/*
 * Click handler that passes the clicked view's tag, as text, to the activity's openLink.
 */
package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.RouteActivity;

public final class RouteTagOpenListener implements View.OnClickListener {
    public final RouteActivity activity;

    public RouteTagOpenListener(RouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A view without a tag makes getTag() return null, and this call then throws.
        activity.openLink(v.getTag().toString());
    }
}
