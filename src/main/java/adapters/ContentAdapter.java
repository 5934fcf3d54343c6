/*
 * Binds a list of ContentItem rows into a RecyclerView and picks one of four layouts from each
 * item's rowType. The constructor reads the screen width once to choose a grid span count. The
 * grid-card holder uses that count to size its card, and the binder uses it to shrink titles.
 * onCreateViewHolder inflates the layout for the view type, and the holder looks up only the views
 * that layout needs. onBindViewHolder then fills those views from the item at the position. Clicks
 * go to the hosting context, which must implement OnChatItemClickListener.
 */
package adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;

import java.util.List;

import com.bumptech.glide.Glide;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import promotions.ContentItem;
import repository.ItemRepository;

// View types: 1 - info item, 8 - banner with title, 9 - grid card, anything else - banner
public final class ContentAdapter extends RecyclerView.Adapter {
    /**
     * Screen width in density-independent pixels, derived once in the constructor; for example
     * 1080 px at density 2.625 gives about 411 dp.
     */
    public float screenWidthDp;
    public DisplayMetrics metrics;
    /**
     * Number of grid columns assumed when sizing cards; it stays 2 unless the constructor widens
     * it.
     */
    public int spanCount = 2;

    public List<ContentItem> items;

    public ContentAdapter(List<ContentItem> items) {
        this.items = items;
        this.metrics = AGApplication.appContext.getResources().getDisplayMetrics();
        this.screenWidthDp = (float) metrics.widthPixels / metrics.density;
        // The checks run in order and each later one overrides the earlier, so 411 dp keeps 2
        // columns, 700 dp gives 3, 1000 dp gives 4 and anything above 1300 dp gives 5.
        if (screenWidthDp > 500) {
            spanCount = 3;
        }
        if (screenWidthDp > 900) {
            spanCount = 4;
        }
        if (screenWidthDp > 1300) {
            spanCount = 5;
        }
    }

    /**
     * Holds the views for one row; which fields are set depends on the view type passed in, and
     * item is refilled on each bind so a click reports the item currently shown.
     */
    public final class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView imageView;
        public ImageView pictureView;

        public TextView infoTextView;
        public CardView cardView;
        public ContentItem item;
        public TextView titleView;
        public TextView poiIdView;

        /**
         * Types 1 and 8 only look up the text view, type 9 wires up the card, and every other type
         * looks up the picture and makes the whole row clickable.
         */
        public ContentViewHolder(View view, int viewType) {
            super(view);
            if (viewType == 1) {
                this.infoTextView = view.findViewById(R.id.infoItem);
            } else {
                if (viewType == 8) {
                    this.infoTextView = itemView.findViewById(R.id.title);
                } else if (viewType == 9) {
                    this.cardView = (CardView) itemView.findViewById(R.id.card_view_outer);
                    this.titleView = (TextView) itemView.findViewById(R.id.title);
                    if (this.cardView != null) {
                        cardView.setOnClickListener(this);
                    }
                    this.poiIdView = (TextView) itemView.findViewById(R.id.poiId);
                    this.pictureView = (ImageView) itemView.findViewById(R.id.picture);

                    float screenWidthPx = metrics.widthPixels;
                    // Splits the screen width minus one dpSizePixels gap among the columns, then
                    // takes one more gap off each card; with 1080 px, a 16 px gap and 2 columns
                    // this gives (1080 - 16) / 2 - 16 = 516 px wide and 361 px high.
                    int width = (int) ((screenWidthPx - AGActionBarActivity.dpSizePixels) / spanCount);
                    width = width - AGActionBarActivity.dpSizePixels;
                    if (cardView != null) {
                        cardView.getLayoutParams().width = width;
                        cardView.getLayoutParams().height = (int)(width * 0.7f);
                        cardView.setForeground(cardView.getContext().getResources().getDrawable(
                            R.drawable.ripple_effect_4));
                        cardView.setClickable(true);
                        cardView.setOnClickListener(this);
                    }
                    // Returns early so the grid card does not fall through to the banner picture
                    // lookup below.
                    return;
                }
                this.imageView = (ImageView) itemView.findViewById(R.id.picture);
                view.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // The view's context is cast to OnChatItemClickListener, so the hosting activity must
            // implement it or the click throws ClassCastException; item must already be set by
            // onBindViewHolder.
            OnChatItemClickListener listener = (OnChatItemClickListener) view.getContext();
            listener.onItemClick(view, item.id);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is chosen from viewType, which getItemViewType takes straight from the item's
        // rowType.
        View view = null;
        if (viewType == 1)
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.banner_grid_item_info, parent, false);
        else if (viewType == 8)
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.poi_grid_item, parent, false);
        else if (viewType == 9)
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.grid_item_nd, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.hotel_info_banners_list_item, parent, false);

        ContentViewHolder viewHolder = new ContentViewHolder(view, viewType);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ContentViewHolder holder = (ContentViewHolder) viewHolder;
        ContentItem item = items.get(position);
        // Stored on the holder so its click handler reports the id of the item bound last, because
        // holders are reused across positions.
        holder.item = item;
        if (item.rowType == 1) {
            holder.infoTextView.setText(item.title);
        } else if (item.rowType == 8) {
            holder.infoTextView.setText(item.title);
            Drawable image = AppData.getInstance().getBannerAdById(holder.item.id);
            // With no cached banner drawable the bind stops here, and the image view keeps
            // whatever it showed before.
            if (image == null) return;
            holder.imageView.setImageDrawable(image);
        }  else if (item.rowType == 9) {
            ViewGroup.LayoutParams params = holder.cardView.getLayoutParams();
            // Margins are reset only when the card's parent uses margin-aware layout params; the
            // top margin matches the gap used when the card was sized.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams)params).leftMargin = 0;
                ((ViewGroup.MarginLayoutParams)params).topMargin = AGActionBarActivity.dpSizePixels;
                ((ViewGroup.MarginLayoutParams)params).rightMargin = 0;
                ((ViewGroup.MarginLayoutParams)params).bottomMargin = 0;
                holder.cardView.requestLayout();
            }

            String title = item.title;
            // A missing title is looked up by item id in ItemRepository.
            if (title == null) {
                ItemRepository repository = ItemRepository.getInstance();
                title = repository.getTitle(item.id);
            }
            // Loads the item's imagePath appended to a fixed media base URL and routed through
            // HttpRequestHelper, centre-cropped, with a spinner frame shown while it loads.
            Glide.
                    with(AGApplication.appContext).
                    load(HttpRequestHelper.route("https://media.example/pub/" + item.imagePath)).
                    centerCrop().
                    placeholder(R.drawable.spinner_frame_transparent).
                    into(holder.pictureView);

            holder.titleView.setTextColor(Color.WHITE);
            holder.titleView.setBackgroundColor(AGApplication.appContext.
                    getResources().getColor(R.color.color_blue_poi_top));

            holder.titleView.setMaxLines(2);
            int padding_in_dp = 8;
            final float scale = metrics.density;
            // 8 dp is converted to pixels with the display density, for example 8 × 2.625 = 21 px
            // on each side.
            int padding_in_px = (int) (padding_in_dp * scale);
            holder.titleView.setPadding(padding_in_px, 0, padding_in_px, 0);

            // The title shows only when it is non-null, non-empty and free of "::"; otherwise the
            // view is made invisible rather than gone, so the card keeps its space.
            if (title!=null && !title.contains("::") && !title.isEmpty()) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(title);
                holder.titleView.setMaxLines(1);
                // Uses smaller text when a column is narrower than 270 dp; 411 dp over 2 columns
                // is about 205 dp per column, so the size drops to 14.
                if (screenWidthDp / spanCount < 270) {
                    holder.titleView.setTextSize(14f);
                }

            } else {
                holder.titleView.setVisibility(View.INVISIBLE);
            }

            holder.poiIdView.setText(item.id);
            // The id text and a tag of "Pos" followed by the id are set on every bind; id 42 gives
            // the tag Pos42.
            holder.poiIdView.setTag("Pos" + item.id);
        } else {
            Drawable image = AppData.getInstance().getBannerAdById(holder.item.id);
            if (image == null) return;
            holder.imageView.setImageDrawable(image);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the raw rowType, so the view type numbers checked in onCreateViewHolder must
        // match the rowType values.
        return items.get(position).rowType;
    }
}
