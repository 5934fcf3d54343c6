/*
 * A click handler shared by notebook rows; on each click it looks up the clicked view in its
 * adapter's viewMap.
 */
package app.listeners;

import android.view.View;

public final class NoteClickListener implements View.OnClickListener {

    public final NotebookRecordAdapter holder;

    public NoteClickListener(NotebookRecordAdapter holder) {
        this.holder = holder;
    }

    public final void onClick(View view) {
        this.holder.viewMap.get(view);
    }
}
