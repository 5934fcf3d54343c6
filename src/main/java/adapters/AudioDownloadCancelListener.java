/*
 * Shows a tag's sub-tags with checked or unchecked boxes and toggles them on tap. selectedIds is
 * shared with whoever built the adapter and is edited in place, so the owner sees each change
 * directly; the bind reads the same list to draw each box. A tap updates the list first, rebinds
 * the row and only then calls the listener, which therefore sees the new selection.
 */
package adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.List;

/**
 * The map filter's list of one tag's child tags, each with a check box. A tap checks or unchecks
 * the child (selectedIds holds the checked ids) and then tells the listener.
 */
public final class AudioDownloadCancelListener extends RecyclerView.Adapter<AudioDownloadCancelListener.SubTagViewHolder> {
    public final List<? extends ILabelledImage> items;
    public final OnChatItemClickListener listener;
    public final List<String> selectedIds;

    public AudioDownloadCancelListener(List<? extends ILabelledImage> items, OnChatItemClickListener listener, List<String> selectedIds) {
        this.items = items;
        this.listener = listener;
        this.selectedIds = selectedIds;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SubTagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SubTagViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.map_hotels_filters_full_screen_sub_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SubTagViewHolder holder, int position) {
        holder.item = items.get(position);
        holder.titleText.setText(holder.item.getName());
        // The icon is set even when null, which clears a recycled row's old picture.
        Drawable image = AppData.getInstance().getImageByName(holder.item.getImg(), holder.iconView);
        holder.iconView.setImageDrawable(image);
        // Checked ids get ic_background_square_2 and the others ic_background_square. The redraw
        // after a tap comes from notifyItemChanged.
        holder.checkBox.setBackgroundResource(selectedIds.contains(holder.item.getId())
                ? R.drawable.ic_background_square_2 : R.drawable.ic_background_square);
    }

    public final class SubTagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ILabelledImage item;
        public final ImageView iconView;
        public final TextView titleText;
        public final ImageView checkBox;

        public SubTagViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.icon);
            titleText = view.findViewById(R.id.title);
            checkBox = view.findViewById(R.id.checkbox);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // remove returns false when the id was absent, so one call unchecks a present id and
            // otherwise adds it. For example, with selectedIds ["a"], tapping "a" leaves [] and
            // tapping "b" gives ["a","b"].
            if (!selectedIds.remove(item.getId())) {
                selectedIds.add(item.getId());
            }
            // Only this row is rebound so its box shows the new state; getAdapterPosition gives
            // the row's current place.
            notifyItemChanged(getAdapterPosition());
            listener.onItemClick(view, item.getId());
        }
    }
}
