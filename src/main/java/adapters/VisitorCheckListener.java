/*
 * Saves a visitor's new checked state when its check box changes, then tells the host activity
 * that the visitors changed.
 */
package adapters;

import android.widget.CompoundButton;

import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.ui.activities.hotels.MyVisitorsActivity;
import com.cyrotia.model.Visitor;
import visitors.VisitorHost;

public final class VisitorCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final VisitorAdapter.VisitorViewHolder holder;
    public VisitorCheckListener(VisitorAdapter.VisitorViewHolder h)
    {
        holder = h;
    }
    @Override
    public final void onCheckedChanged(CompoundButton b, boolean val)
    {
        VisitorAdapter.VisitorViewHolder viewHolder = holder;

        VisitorAdapter a = viewHolder.adapter;
        VisitorHost host = a.host;

        // Without a host the change is ignored, and the visitor object is not updated.
        if (host != null) {
            Visitor visitor = viewHolder.visitor;

            // The host is used as a MyVisitorsActivity, so it must be one.
            MyVisitorsActivity activity = (MyVisitorsActivity) host;
            // The model is updated first, then saved through FootprintHelper, and only then is the
            // activity notified, so the activity sees the saved state.
            visitor.setChecked(val);
            FootprintHelper.updateVisitor(visitor);
            activity.onVisitorsChanged();

        }
    }
}
