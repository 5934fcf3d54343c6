/*
 * Opens the holder's journal on the planning view, the same as the details listener, when the edit
 * control is tapped.
 */
package adapters;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.hotels.PlanningActivity;
import com.cyrotia.audioguide.ui.components.hotels.PlanningView;
import com.cyrotia.model.Journal;

public final class PlanningEditListener implements View.OnClickListener
{
    final JournalAdapter.JournalViewHolder holder;
    public PlanningEditListener(JournalAdapter.JournalViewHolder h)
    {
        holder = h;
    }
    @Override
    public final void onClick(View v)
    {
        JournalAdapter.JournalViewHolder viewHolder = holder;
        PlanningActivity activity = viewHolder.adapter.activity;

        // The activity is used as a PlanningView here, so it must be one.
        if (activity != null) {
            Journal journal = viewHolder.journal;
            ((PlanningView) activity).openJournal(journal);
        }
    }
}
