/*
 * Removes the holder's visitor from storage and replaces the list's adapter with one built from
 * the fresh visitor list.
 */
package adapters;

import android.view.View;

import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.ui.activities.hotels.MyVisitorsActivity;
import com.cyrotia.model.Visitor;
import visitors.VisitorHost;

public final class VisitorDeleteListener implements View.OnClickListener
{
    final VisitorAdapter.VisitorViewHolder holder;
    public VisitorDeleteListener(VisitorAdapter.VisitorViewHolder h)
    {
        holder = h;
    }
    @Override
    public final void onClick(View v)
    {
        VisitorAdapter.VisitorViewHolder viewHolder = holder;

        VisitorAdapter a = viewHolder.adapter;
        VisitorHost host = a.host;

        // Without a host the tap is ignored.
        if (host != null) {
            Visitor visitor = viewHolder.visitor;

            MyVisitorsActivity activity = (MyVisitorsActivity) host;
            // Rather than removing one row, the whole adapter is rebuilt from
            // FootprintHelper.getVisitors(). The activity serves as both listener and host, and
            // check boxes appear only when the activity is not in edit mode.
            FootprintHelper.removeVisitor(visitor.getId());
            activity.visitorsList.setAdapter(new VisitorAdapter(activity, FootprintHelper.getVisitors(), activity, activity,
                    !activity.editMode));

        }
    }
}
