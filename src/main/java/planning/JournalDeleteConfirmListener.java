/*
 * Dialog button handler that deletes its journal whatever button index arrives. It casts the held
 * view to PlanningActivity, so the object passed in must be one, or the click throws
 * ClassCastException.
 */
package planning;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.hotels.PlanningActivity;
import com.cyrotia.audioguide.ui.components.hotels.PlanningView;
import com.cyrotia.model.Journal;

/** The yes of the delete question: the journal leaves the notebook. */
public final class JournalDeleteConfirmListener implements DialogInterface.OnClickListener {

    public final PlanningView planningView;
    public final Journal journal;

    public JournalDeleteConfirmListener(PlanningView planningView, Journal journal) {
        this.planningView = planningView;
        this.journal = journal;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((PlanningActivity) planningView).deleteJournal(journal);
    }
}
