/*
 * Lists journals as numbered day rows in a RecyclerView, backed by the list passed in, which is
 * held rather than copied. Each holder is built once from the notebook row layout and wires its
 * delete button, title and day number to listeners that receive the holder itself.
 * onBindViewHolder then stores the bound journal on that holder, so those listeners act on
 * whichever journal was bound to it last.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.ui.activities.hotels.PlanningActivity;
import com.cyrotia.model.Journal;

import java.util.List;

public final class JournalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<Journal> journals;
    public final PlanningActivity activity;

    public final class JournalViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public ImageButton deleteButton;
        public TextView dayNumber;

        public Journal journal;
        /**
         * Gives listeners that only hold the holder a path to the adapter's journals and activity.
         */
        public final JournalAdapter adapter = JournalAdapter.this;

        public JournalViewHolder(View v) {
            super(v);
            titleText = (TextView) v
                    .findViewById(com.cyrotia.audioguide.spb.R.id.planningDayTitleText);
            deleteButton = (ImageButton) v.findViewById(
                    com.cyrotia.audioguide.spb.R.id.planningDayDeleteButton);
            dayNumber = (TextView) v.findViewById(com.cyrotia.audioguide.spb.R.id.dayNumber);

            deleteButton.setOnClickListener(new PlanningDeleteListener(this));

            titleText.setOnClickListener(new PlanningEditListener(this));
            dayNumber.setOnClickListener(new PlanningDetailsListener(this));
        }
    }

    public JournalAdapter(List<Journal> journalsArg,
                          PlanningActivity act) {
        journals = journalsArg;
        activity = act;
    }

    @Override
    public int getItemCount() {
        return journals.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JournalViewHolder vh = (JournalViewHolder) holder;

        Journal journal = journals.get(position);
        // Reassigned on every bind because holders are reused for other positions.
        vh.journal = journal;

        // Day numbers are one-based positions: the first journal shows 1 and the third shows 3.
        vh.dayNumber.setText((position + 1) + "");
        vh.titleText.setText(journal.getTitle());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int i) {
        View v = LayoutInflater.from(vg.getContext())
                .inflate(com.cyrotia.audioguide.spb.R.layout.planning_day_item_layout_notebook,
                        vg,
                        false);
        JournalViewHolder holder = new JournalViewHolder(v);
        return holder;
    }
}
