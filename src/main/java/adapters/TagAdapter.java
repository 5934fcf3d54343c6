/*
 * Shows tags as picture-and-name cells and reports taps by tag id. The adapter keeps the list it
 * was given, so the filter view's removals and insertions change what getItemCount and
 * onBindViewHolder read. A tap sends only the id, and the listener finds the tag from it.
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
 * The map filter's grid of tags that can still be chosen: a picture and a name each. A tap hands
 * the tag's id to the listener. The list is the filter view's own, which removes and re-inserts
 * tags and tells this adapter so.
 */
public final class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
    public final List<? extends ILabelledImage> items;
    public final OnChatItemClickListener listener;
    /** The screen orientation the grid was built for. */
    public final int orientation;

    public TagAdapter(List<? extends ILabelledImage> items, OnChatItemClickListener listener, int orientation) {
        this.items = items;
        this.listener = listener;
        this.orientation = orientation;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TagViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.poi_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        // The holder keeps the bound tag so its click reports the tag shown now, not one from an
        // earlier use of the view.
        holder.item = items.get(position);
        holder.titleText.setText(holder.item.getName());
        Drawable image = AppData.getInstance().getImageByName(holder.item.getImg(), holder.pictureView);
        // The picture is set even when null so a recycled cell drops its old one.
        holder.pictureView.setImageDrawable(image);
    }

    public final class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ILabelledImage item;
        public final ImageView pictureView;
        public final TextView titleText;

        public TagViewHolder(View view) {
            super(view);
            pictureView = view.findViewById(R.id.picture);
            titleText = view.findViewById(R.id.title);
            // The listener is set once per holder and reads item at click time, so rebinding needs
            // no new listener.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, item.getId());
        }
    }
}
