/*
 * Lists visitors with name, surname and phone, and shows either a check box or a delete icon
 * depending on checkable. Row taps go to OnChatItemClickListener with the visitor's id. Check
 * changes and deletes go to VisitorCheckListener and VisitorDeleteListener, which reach the
 * VisitorHost through the holder's adapter.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.model.Visitor;
import visitors.VisitorHost;

import java.util.List;

public final class VisitorAdapter extends RecyclerView.Adapter<VisitorAdapter.VisitorViewHolder>
{
    public List<Visitor> visitors;

    public OnChatItemClickListener listener;
    /**
     * Read when each holder is created, so a change made later does not affect holders that
     * already exist.
     */
    public boolean checkable;
    /**
     * Used by the check and delete listeners; when it is null they do nothing.
     */
    public VisitorHost host;
    final class VisitorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final VisitorAdapter adapter = VisitorAdapter.this;
        Visitor visitor;
        CheckBox checkBox;
        ImageView deleteIcon;
        View cell;
        TextView nameText;
        TextView surnameText;
        TextView phoneText;
        @Override
        public final void onClick(View v)
        {
            // The listener is read at click time, so swapping the adapter's listener takes effect
            // at once.
            OnChatItemClickListener listener = VisitorAdapter.this.listener;

            if (listener != null) {
                listener.onItemClick(v, visitor.getId());
            }
        }
        VisitorViewHolder(View itemView)
        {
            super(itemView);
            cell = itemView.findViewById(R.id.cell);
            nameText = (TextView) itemView.findViewById(R.id.name);
            surnameText = (TextView) itemView.findViewById(R.id.surname);
            phoneText = (TextView) itemView.findViewById(R.id.telephone);
            checkBox = (CheckBox) itemView.findViewById(com.stfalcon.chatkit.R.id.checkbox);
            deleteIcon = (ImageView) itemView.findViewById(R.id.delete);
            checkBox.setVisibility((checkable ? View.VISIBLE : View.GONE));
            deleteIcon.setVisibility((checkable ? View.GONE : View.VISIBLE));
        }
    }
    @Override
    public VisitorAdapter.VisitorViewHolder onCreateViewHolder(ViewGroup parent, int vt)
    {
        return new VisitorViewHolder(android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.my_footprint_visitor_item, parent, false));
    }
    @Override
    public final void onBindViewHolder(VisitorAdapter.VisitorViewHolder holder, final int position)
    {
        VisitorAdapter.VisitorViewHolder viewHolder = holder;
        // The holder keeps the bound visitor, and the listeners created below read it when they
        // fire.
        viewHolder.visitor = visitors.get(position);
        viewHolder.nameText.setText(viewHolder.visitor.getName());
        viewHolder.surnameText.setText(viewHolder.visitor.getSurname());
        viewHolder.phoneText.setText(viewHolder.visitor.getPhone());
        viewHolder.checkBox.setChecked(viewHolder.visitor.isChecked());
        // New listeners are attached on each bind and replace those from the holder's earlier use.
        viewHolder.checkBox.setOnCheckedChangeListener(new VisitorCheckListener(holder));
        viewHolder.deleteIcon.setOnClickListener(new VisitorDeleteListener(holder));
        viewHolder.cell.setOnClickListener(holder);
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
        return visitors.size();
    }
    /**
     * The context argument is not kept.
     */
    public VisitorAdapter(Context context, List<Visitor> visitors, OnChatItemClickListener listener, VisitorHost host,
            boolean checkable)
    {
        this.visitors = visitors;
        this.listener = listener;
        this.host = host;
        this.checkable = checkable;
    }
}
