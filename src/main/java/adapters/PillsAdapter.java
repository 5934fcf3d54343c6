/*
 * Shows a list of pills as rows with a name, an optional photo, joined dose times, a disabled
 * marker and a delete control. onCreateViewHolder inflates the pill row, and onBindViewHolder
 * resets each per-row view before filling it, because holders are reused between pills. Row clicks
 * go to the holder, which forwards the pill id to the click handler if one was given. Delete
 * clicks go to a listener created on each bind, which deletes through the shared static database
 * instance. Photos are read only from a local image cache folder.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoSelfProtectionPillEditActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ItemClickHandler;

import utils.BitmapDecoder;
import logging.Logger;
import utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class PillsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final class PillViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View cell;
        // The adapter this holder belongs to
        public final PillsAdapter adapter = PillsAdapter.this;
        /**
         * Set on each bind; the click handler reads its id.
         */
        public HotelInfoSelfProtectionPillEditActivity.Pill pill;
        public TextView nameView;
        public TextView timesView;
        public ImageView photoView;
        public ImageView deleteButton;
        public TextView activeView;

        public PillViewHolder(View v) {
            super(v);

            this.cell = v.findViewById(R.id.cell);
            this.nameView = (TextView) v.findViewById(R.id.name);
            this.timesView = (TextView) v.findViewById(R.id.times);
            this.photoView = (ImageView) v.findViewById(R.id.photo);
            this.deleteButton = (ImageView) v.findViewById(R.id.delete);
            this.activeView = (TextView) v.findViewById(R.id.active);
        }

        @Override
        public void onClick(View v) {
            {
                if (listener != null) {
                    // The cell's click listener is attached in onBindViewHolder only after pill is
                    // assigned, so pill is set by the time this runs.
                    listener.onItemClick(v, pill.id);
                }
            }
        }
    }

    public List<HotelInfoSelfProtectionPillEditActivity.Pill> pills;
    /**
     * Optional; when null, row clicks do nothing.
     */
    public ItemClickHandler listener = null;
    public Context context;

    /**
     * Shared by every adapter instance and used by the delete listener.
     */
    public static PushHistoryDB history = PushHistoryDB.getInstance();
    /**
     * Cached photos are looked up in this folder under the storage path from NetworkUtils.
     */
    public String imageCacheDir = NetworkUtils.getStoragePath() + File.separator +
            "RESTImageCache";

    public PillsAdapter(Context context, List<HotelInfoSelfProtectionPillEditActivity.Pill> pills, ItemClickHandler listener) {
        this.context = context;
        this.pills = pills;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PillViewHolder pictureHolder = (PillViewHolder) holder;
        Context context = this.context;
        pictureHolder.pill = pictureHolder.adapter.pills.get(position);

        // The marker is hidden first and shown only for disabled pills, so a reused holder drops
        // the previous row's state.
        pictureHolder.activeView.setVisibility(View.GONE);
        if (!pictureHolder.pill.enabled) {
            pictureHolder.activeView.setVisibility(View.VISIBLE);
        }

        // Only the last row gets a 200 px bottom margin, and only when the cell's params carry
        // margins; the others get none, as holders are recycled.
        ViewGroup.LayoutParams layoutParams = pictureHolder.cell.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = position == pictureHolder.adapter.pills.size() - 1 ? 200 : 0;
            pictureHolder.cell.requestLayout();
        }

        // A null or empty name shows a placeholder string in italics; the typeface is set on both
        // branches so a reused holder doesn't stay italic.
        if (pictureHolder.pill.name == null || pictureHolder.pill.name.isEmpty()) {
            pictureHolder.nameView.setTextColor(context.getResources().
                    getColor(R.color.color_grey));
            pictureHolder.nameView.setTypeface(null, Typeface.ITALIC);
            pictureHolder.nameView.setText(context.getResources().
                    getString(R.string.pills_not_named));
        } else {
            pictureHolder.nameView.setTextColor(context.getResources().
                    getColor(R.color.color_grey));
            pictureHolder.nameView.setTypeface(null, Typeface.NORMAL);
            pictureHolder.nameView.setText(pictureHolder.pill.name);
        }

        // Hidden until a photo decodes; any failure leaves it hidden and is only logged.
        pictureHolder.photoView.setVisibility(View.GONE);
        if (pictureHolder.pill.photo != null) {
            InputStream in = null;
            try {
                // Only the last path segment names the cached file: a photo of a/b/pill.png is
                // read from imageCacheDir/pill.png.
                String[] parts = pictureHolder.pill.photo.split("/");
                String beaconIconPath = parts[parts.length - 1];
                in = new FileInputStream(pictureHolder.adapter.imageCacheDir + "/" + beaconIconPath);
                Drawable iconDrawable = null;
                // The decoder is given the full photo string as well as the opened stream.
                iconDrawable = BitmapDecoder.decodeDrawable(pictureHolder.pill.photo, in, 0, 0);
                pictureHolder.photoView.setImageDrawable(iconDrawable);
                pictureHolder.photoView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Logger.error("PillsRecyclerAdapter", "Exception!!!", e);
            } finally {
                // The stream is closed in finally even after a decode failure; an error while
                // closing is ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }


        // times must be a non-null ArrayList. Entries are joined with ", ": ["08:00","20:00"]
        // gives "08:00, 20:00"; a pill without times shows none.
        pictureHolder.timesView.setText("");
        if (!pictureHolder.pill.times.isEmpty()) {
            int count = 0;
            String s = "";
            for (String value: pictureHolder.pill.times) {
                count++;
                if (count == pictureHolder.pill.times.size()) {
                    s = s.toString() + value;
                } else {
                    s = s.toString() + value + ", ";
                }
            }
            pictureHolder.timesView.setText(s);
        }

        // A new listener on each bind captures the current position, which is the index it removes
        // from pills after a delete.
        pictureHolder.deleteButton.setOnClickListener(new PillDeleteClickListener(pictureHolder,
                position));

        // The holder itself handles clicks on the cell.
        pictureHolder.cell.setOnClickListener(pictureHolder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.pill_item, parent, false);

        return new PillViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return pills.size();
    }
}
