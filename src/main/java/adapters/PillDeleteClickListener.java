/*
 * Deletes a pill's stored data when its delete view is clicked. Only when that call returns 1 does
 * it schedule a sync if none is pending, remove the row at the position captured at bind time and
 * refresh the whole list.
 */
package adapters;

import android.annotation.TargetApi;
import android.view.View;

import com.cyrotia.audioguide.AGApplication;

public final class PillDeleteClickListener implements View.OnClickListener {
    public final PillsAdapter.PillViewHolder holder;
    public final int position;


    public PillDeleteClickListener(PillsAdapter.PillViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @TargetApi(21)
    @Override
    public void onClick(View v) {
        {

            if (PillsAdapter.history.deleteSelfProtectionData(holder.pill.id) == 1) {
                if (!AGApplication.isSyncScheduled()) AGApplication.scheduleSync();
                holder.adapter.pills.remove(position);
                holder.adapter.notifyDataSetChanged();
            }

        }
    }
}
