/*
 * Lists visits with their date and time, event name and visitor names, each in a single-layout
 * row. Binding also moves the extra bottom margin onto whichever row is last.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.model.VisitInfo;
import com.cyrotia.model.Visitor;

import java.text.DateFormat;
import java.text.Format;
import java.util.List;
import java.util.Locale;

public final class VisitInfoAdapter extends RecyclerView.Adapter<VisitInfoAdapter.VisitViewHolder>
{
    /**
     * Public and not copied, so changes to this list show only after the adapter is notified or
     * rebuilt.
     */
    public List<VisitInfo> visits;

    static class VisitViewHolder extends RecyclerView.ViewHolder {
        View cell;
        TextView dateText;
        TextView restaurantNameText;
        TextView visitorsText;
        VisitInfo visit;
        VisitViewHolder(View itemView) {
            super(itemView);
            cell = itemView.findViewById(R.id.cell);
            dateText = (TextView) itemView.findViewById(R.id.date);
            restaurantNameText = (TextView) itemView.findViewById(R.id.restaurantName);
            visitorsText = (TextView) itemView.findViewById(R.id.visitors);
        }
    }
    @Override
    public VisitViewHolder onCreateViewHolder(ViewGroup parent, int vt)
    {
        View myChatView = android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.my_footprint_visit_item, parent, false);
        VisitViewHolder ret = new VisitViewHolder(myChatView);
        return ret;
    }
    @Override
    public final void onBindViewHolder(VisitViewHolder holder, final int position)
    {
        VisitViewHolder viewHolder = holder;
        viewHolder.visit = visits.get(position);
        // The format is built on each bind: a medium date with a short time in the device's
        // default locale.
        Format formatterDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        viewHolder.dateText.setText(formatterDate.format(viewHolder.visit.getTimestamp()));
        viewHolder.restaurantNameText.setText(viewHolder.visit.getEventName());
        String str = "";
        int i = 0;
        // Joins each visitor as "name surname", one per line; for example, visitors (N1, S1) and
        // (N2, S2) give "N1 S1\nN2 S2", and an empty list gives an empty text.
        for (Visitor visitor : viewHolder.visit.getVisitors()) {
            if (i==0){
                str = str + visitor.getName() + " " + visitor.getSurname();
            } else {
                str = str + "\n" + visitor.getName() + " " + visitor.getSurname();
            }
            i++;
        }
        viewHolder.visitorsText.setText(str);
        // extra bottom margin below the last item, none on the others (holders are recycled)
        ViewGroup.LayoutParams params = viewHolder.cell.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = position == getItemCount()-1 ? 150 : 0;
            viewHolder.cell.requestLayout();
        }
    }
    @Override
    public int getItemCount()
    {
        return visits.size();
    }
    /**
     * The context argument is not kept.
     */
    public VisitInfoAdapter(Context context, List<VisitInfo> visits)
    {
        this.visits = visits;
    }
}
