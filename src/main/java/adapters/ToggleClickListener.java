/*
 * Flips the selection flag stored at a fixed position in the owning ServiceSelectionAdapter's
 * selections list, then asks the adapter to rebind every row so the new state shows.
 */
package adapters;

import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {

    public final ServiceSelectionAdapter.ServiceViewHolder holder;
    public final int position;

    public ToggleClickListener(ServiceSelectionAdapter.ServiceViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        if (holder.adapter.selections.get(position)) {
            holder.adapter.selections.set(position, false);
        } else {
            holder.adapter.selections.set(position, true);
        }
        holder.adapter.notifyDataSetChanged();
    }
}
