/*
 * Shows FilterEntry objects in a grid and flips their selected flag on tap. The entries are the
 * caller's own list, so a tap changes the shared entry directly. The adapter then redraws that
 * cell and reports the entry to the Listener.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;

import java.util.List;

import app.hotels.filter.FilterEntry;

/** The filter panel's grid: one cell a filter entry, whose tap turns it on or off. */
public final class FilterGridAdapter extends RecyclerView.Adapter<FilterGridAdapter.Cell> {

    /** Told of each entry the user turns on or off. */
    public interface Listener {
        void onFilterEntryClick(FilterEntry entry);
    }

    public final Listener listener;
    public final List<FilterEntry> entries;
    public final int columns;
    public final int screenType;

    public FilterGridAdapter(Listener listener, List<FilterEntry> entries, int columns, int screenType) {
        this.listener = listener;
        this.entries = entries;
        this.columns = columns;
        this.screenType = screenType;
    }

    public static final class Cell extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;

        public Cell(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
        }
    }

    @Override
    public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Cell(LayoutInflater.from(parent.getContext()).inflate(R.layout.map_hotels_filters_full_screen_sub_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Cell cell, int position) {
        final FilterEntry entry = entries.get(position);
        cell.title.setText(entry.title);
        // A null icon clears the image so a recycled cell does not keep another entry's icon.
        if (entry.icon != null) {
            cell.icon.setImageDrawable(entry.icon);
        } else {
            cell.icon.setImageDrawable(null);
        }
        cell.itemView.setSelected(entry.selected);
        // Unselected cells are drawn at half opacity and selected ones fully opaque. setSelected
        // also lets a state-list background react.
        cell.itemView.setAlpha(entry.selected ? 1.0f : 0.5f);
        cell.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the listener call, so an entry that was off at bind
                // is already on when onFilterEntryClick runs.
                entry.selected = !entry.selected;
                // getAdapterPosition is read at click time, since the bind position may have
                // shifted after inserts or removals.
                notifyItemChanged(cell.getAdapterPosition());
                listener.onFilterEntryClick(entry);
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
