/*
 * Toggles a planning row's title between unlimited lines with no ellipsis and a single line cut
 * with a trailing ellipsis. The holder's expanded flag records which state is showing, so the next
 * click flips to the other.
 */
package adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public final class ExpandTextClickListener implements View.OnClickListener {
    public final PlanningAdapter.PlanningViewHolder holder;


    public ExpandTextClickListener(PlanningAdapter.PlanningViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        {
            if (!holder.expanded) {
                holder.expanded = true;
                holder.titleText.setMaxLines(Integer.MAX_VALUE);
                holder.titleText.setEllipsize(null);
            } else {
                holder.expanded = false;
                holder.titleText.setMaxLines(1);
                holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }
}
