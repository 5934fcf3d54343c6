/*
 * Handles a tap on a journal row's delete control by asking for confirmation in a dialog. On
 * confirmation, JournalDeleteConfirmListener is given the view and the journal.
 */
package adapters;

import android.view.View;

import planning.JournalDeleteConfirmListener;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.PlanningActivity;
import com.cyrotia.audioguide.ui.components.hotels.PlanningView;
import com.cyrotia.model.Journal;
import dialogs.DialogFactory;

public final class PlanningDeleteListener implements View.OnClickListener
{
    final JournalAdapter.JournalViewHolder holder;
    public PlanningDeleteListener(JournalAdapter.JournalViewHolder h)
    {
        holder = h;
    }
    @Override
    public final void onClick(View v)
    {
        JournalAdapter.JournalViewHolder viewHolder = holder;
        // The activity is reached through the holder's adapter and is later used as a
        // PlanningView, so it must be one.
        PlanningActivity activity = viewHolder.adapter.activity;

        if (activity != null) {
            Journal journal = viewHolder.journal;
            PlanningView planningView = (PlanningView) activity;
            // Stores the journal on the view before the dialog is shown.
            planningView.selectedJournal = journal;
            // ask for confirmation before deleting the journal
            DialogFactory.DialogBuilders.INSTANCE.createDialog(planningView.getContext(), "",
                    planningView.getResources().getText(R.string.planning_delete_text) + journal.getTitle(),
                    planningView.getResources().getString(android.R.string.yes),
                    planningView.getResources().getString(android.R.string.no),
                    new JournalDeleteConfirmListener(planningView, journal), null,
                    R.layout.alert_dialog_planning).show();
        }
    }
}
