/*
 * Forwards a click to an ActionAdapter view holder, calling its primary handler when primary is
 * set and otherwise its indexed handler with the stored index, which is ignored for primary
 * clicks.
 */
package adapters;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {

    public final ActionAdapter.ActionViewHolder holder;
    public final boolean primary;
    public final int index;

    public ActionClickListener(ActionAdapter.ActionViewHolder holder, boolean primary, int index) {
        this.holder = holder;
        this.primary = primary;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        if (primary) holder.onPrimaryClick(view);
        else holder.onIndexedClick(view, index);
    }
}
