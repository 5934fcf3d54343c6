/*
 * An abstract activity that lists can use like a view: getContext returns the activity itself, and
 * subclasses decide how openJournal shows a journal.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.model.Journal;

/** The planning notebook as its lists see it: the journal chosen last and how a journal opens. */
public abstract class PlanningView extends AGActionBarActivity {

    public Journal selectedJournal;

    public abstract void openJournal(Journal journal);

    public Context getContext() {
        return this;
    }
}
