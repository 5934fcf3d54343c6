/*
 * Lists a journal's trackers as rows that show a title, a type label and an icon. Each row is
 * wired to expand and menu click listeners that receive the holder. Each bind picks the label and
 * icon from the tracker type and stores the tracker on the holder.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.PlanningActivity;
import com.cyrotia.model.Journal;
import com.cyrotia.mtg.model.mobile.Tracker;

import java.util.List;

public final class PlanningAdapter extends RecyclerView.Adapter {

    public final PlanningActivity host;
    public Journal journal;

    /**
     * Taken from the journal in the constructor. getItemCount reads its size, so it must be set
     * before the list is shown.
     */
    public List<Tracker> trackers = null;

    @Override
    public int getItemCount() {
        return trackers.size();
    }

    public final class PlanningViewHolder extends RecyclerView.ViewHolder implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
        public TextView titleText;
        public TextView typeText;
        public ImageView iconView;
        public LinearLayout placeholder;

        public ImageButton menuButton;
        public Tracker tracker;

        public PlanningViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.planningItemText);
            iconView = (ImageView) v.findViewById(R.id.planningItemIcon);
            menuButton = (ImageButton) v.findViewById(R.id.planningItemMenuButton);
            typeText = (TextView) v.findViewById(R.id.planningItemType);
            placeholder = (LinearLayout) v.findViewById(R.id.placeholder);

            v.setOnClickListener(new ExpandTextClickListener(this));
            menuButton.setOnClickListener(new NoteMenuClickListener(this));
        }

        /**
         * Expand state belongs to the holder, so it stays with the holder when the holder is
         * reused for another row.
         */
        public boolean expanded = false;

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returning false tells the popup menu that the click was not handled here.
            return false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.day_list_item_expanded, parent, false);
        return new PlanningViewHolder(v);
    }

    public PlanningAdapter(Journal j, PlanningActivity host) {
        journal = j;
        trackers = j.getTrackersList();
        this.host = host;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlanningViewHolder ph = (PlanningViewHolder) holder;
        Tracker t = trackers.get(position);
        ph.tracker = t;
        String title = t.getTitle();
        int typeName = R.string.planning_note;
        int img = R.drawable.ic_note_24dp;
        // Holders are reused, so a tint left by a route row is cleared before a note or place row
        // binds.
        ph.iconView.clearColorFilter();
        if (t.getType().equals(Tracker.TYPE.route)) {
            typeName = R.string.planning_route;
            img = R.drawable.ic_route_24dp;
            // Route rows store their tint as an integer in the end field, read through its string
            // form. A value that is not an integer throws NumberFormatException, and a value of 0
            // falls back to the violet color resource.
            int str = Integer.valueOf("" + t.getEnd());
            if (str == 0)
                str = ph.iconView.getResources().getColor(R.color.color_violet);
            ph.iconView.setColorFilter(str);
        } else if (t.getType().equals(Tracker.TYPE.faw)) {
            typeName = R.string.planning_place;
            img = R.drawable.ic_place_24dp;
        }
        ph.titleText.setText(title);
        ph.iconView.setImageResource(img);
        ph.typeText.setText(typeName);
        // The trailing placeholder shows only on the last row; with 5 trackers, only position 4
        // shows it.
        ph.placeholder.setVisibility(((position == getItemCount() - 1)) ? View.VISIBLE : View.GONE);
    }
}
