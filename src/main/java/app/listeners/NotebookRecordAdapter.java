/*
 * A RecyclerView adapter for notebook records. Each row is inflated from notebook_record, and the
 * row count follows the items list. Binding shows the icon and a " - " placeholder text and hides
 * the map button. It shows the edit button only when mode is EDIT, and wires the shared click
 * handler to the text in any other mode.
 */
package app.listeners;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class NotebookRecordAdapter extends RecyclerView.Adapter<NotebookRecordAdapter.RecordViewHolder> {
    public ArrayList items = new ArrayList();
    /**
     * Changing mode affects only rows bound afterwards. Existing rows keep their state until they
     * are rebound.
     */
    public RecordMode mode = RecordMode.VIEW;
    public HashMap tags = new HashMap();
    public HashMap viewMap = new HashMap();

    /**
     * One listener, created with this adapter, is reused for every row.
     */
    public NoteClickListener clickHandler = new NoteClickListener(this);

    public final RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notebook_record, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final void onBindViewHolder(RecordViewHolder holder, int position) {
        NotebookRecordAdapter.RecordViewHolder viewHolder = holder;
        ImageView imageView = viewHolder.icon;
        int editButtonViewState = 0;

        imageView.setVisibility(View.VISIBLE);
        viewHolder.text.setText(" - ");

        // Text taps are wired only outside EDIT mode, that is, in VIEW and CHOOSE.
        if (mode != RecordMode.EDIT) {
            viewHolder.text.setOnClickListener(clickHandler);
        }

        viewHolder.mapButton.setVisibility(View.GONE);
        ImageButton imageButton = viewHolder.editButton;
        // The edit button is only shown in edit mode
        if (this.mode != RecordMode.EDIT) {
            // 8 is the value of View.GONE; the default 0 is View.VISIBLE, so the button shows only
            // in EDIT mode.
            editButtonViewState = 8;
        }

        imageButton.setVisibility(editButtonViewState);
    }

    public static final class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public ImageView icon;
        public ImageButton editButton;
        public ImageButton mapButton;

        public RecordViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.notebook_rec_txt);
            icon = view.findViewById(R.id.notebook_rec_ico);
            editButton = view.findViewById(R.id.notebook_rec_edit);
            mapButton = view.findViewById(R.id.notebook_rec_onmap);
        }
    }

    /**
     * CHOOSE binds exactly like VIEW, because binding tests only for EDIT.
     */
    public enum RecordMode {
        VIEW,
        EDIT,
        CHOOSE
    }

}
