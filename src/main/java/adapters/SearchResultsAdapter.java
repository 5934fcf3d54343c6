/*
 * Displays search results of mixed item types as cards in a RecyclerView, each with an optional
 * distance, a remote picture, a title and an info button. onCreateViewHolder picks the row layout.
 * onBindViewHolder resets and fills the card for the item at that position and sizes it from
 * mosaicSize when that is set. The holder's onClick reports the clicked item with its id and type.
 * The distances map, keyed by item id, is read at bind time, so entries added later show only
 * after the rows are bound again.
 */
package adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.GlobalSearchHeader;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelItemListener;
import com.cyrotia.audioguide.ui.activities.hotels.ItemClickHandler;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.Poi;

import utils.NetworkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SearchResultsAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final class SearchResultViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener {
        // The adapter this holder belongs to
        public final SearchResultsAdapter adapter = SearchResultsAdapter.this;
        public final CardView card;
        public TextView infoText;
        public ImageView mapIcon;
        public View innerLayout;
        public View poiCell;
        public TextView titleView;
        public ImageView picture;
        public final TextView distanceView;
        public TextView mapButtonTitle;
        public TextView information;
        /**
         * Assigned on every bind; onClick reads its id and runtime type.
         */
        public ILabelledImage item;


        public SearchResultViewHolder(View v) {
            super(v);
            this.card = (CardView) v.findViewById(R.id.card_view_outer);
            this.infoText = (TextView) v.findViewById(R.id.infoItem);
            this.mapIcon = (ImageView) v.findViewById(R.id.mapIcon);
            this.innerLayout = v.findViewById(R.id.innerLayout);
            this.poiCell = v.findViewById(R.id.cellPoi);
            this.titleView = (TextView) v.findViewById(R.id.title);
            this.picture = (ImageView) v.findViewById(R.id.picture);
            this.mapButtonTitle = (TextView) v.findViewById(R.id.mapButtonTitle);
            this.information = (TextView) v.findViewById(R.id.information);
            this.distanceView = (TextView) v.findViewById(R.id.distanceToPoi);
        }

        @Override
        public void onClick(View v) {
            {
                // With no listener, the click goes to the view's context instead, which must then
                // implement ItemClickHandler or the cast fails.
                if (listener != null) {
                    // The item's runtime type gives a flag of poi, node or header, or an empty
                    // flag for any other type, which the listener receives with the id and the
                    // item.
                    String poiID = item.getId();

                    String poi = "poi";
                    String node = "node";
                    String header = "header";

                    String flag;
                    if (item instanceof Poi) {
                        flag = poi;
                    } else if (item instanceof Node) {
                        flag = node;
                    } else if (item instanceof GlobalSearchHeader) {
                        flag = header;
                    } else {
                        flag = "";
                    }

                    listener.onItemSelected(v, poiID, flag, item);
                } else {
                    ((ItemClickHandler) v.getContext()).onItemClick(v, item.getId());
                }
            }
        }
    }

    public Context context;
    public List<? extends ILabelledImage> items;
    public HotelItemListener listener = null;

    /**
     * When null, onCreateViewHolder falls back to the mosaic layout if mosaicSize is set and to
     * the grid layout otherwise.
     */
    public Integer layoutResId = null;
    public AGActionBarActivity.ColumnConfig mosaicSize;
    /**
     * Distances keyed by item id, shown with the distance_m unit string; rows without an entry
     * hide the distance.
     */
    public Map<String, Double> distances = new HashMap<String, Double>();


    public SearchResultsAdapter(Context context,
                                List<? extends ILabelledImage> items,
                                AGActionBarActivity.ColumnConfig mosaicSize,
                                HotelItemListener listener) {
        this.context = context;
        this.items = items;

        this.layoutResId = R.layout.beacon_item;

        this.mosaicSize = mosaicSize;

        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout set in the constructor takes precedence; the two fallbacks apply only when
        // layoutResId is null.
        if (this.layoutResId != null) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, parent, false);

            SearchResultViewHolder vh = new SearchResultViewHolder(v);

            return vh;
        } else {
            if (mosaicSize != null) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout
                                .hotel_grid_item_mosaic,
                        parent,
                        false);
                SearchResultViewHolder vh = new SearchResultViewHolder(v);

                return vh;
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.poi_grid_item,
                        parent,
                        false);
                SearchResultViewHolder vh = new SearchResultViewHolder(v);

                return vh;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchResultViewHolder vh = (SearchResultViewHolder) holder;

        Context c = context;
        ILabelledImage candidate = vh.adapter.items.get(position);

        vh.item = candidate;

        CardView card = vh.card;
        card.setCardElevation(c.getResources().getDimension(R.dimen.card_elevation));
        card.setRadius(c.getResources().getDimension(R.dimen.corner_radius));

        vh.mapButtonTitle.setVisibility(View.GONE);
        vh.mapIcon.setVisibility(View.GONE);

        // A null map or no entry for this id hides the distance view.
        if (vh.adapter.distances != null &&
                vh.adapter.distances.get(vh.item.getId()) != null) {
            vh.distanceView.setVisibility(View.VISIBLE);
            // Rounded to whole units: 0.4 rounds to 0 and shows <1 before the unit, while 12.6
            // shows 13.
            long distance =
                    Math.round(vh.adapter.distances.get(vh.item
                            .getId()));

            if (distance < 1) {
                vh.distanceView.setText("<1" + c.getString(R.string.distance_m));
            } else
                vh.distanceView.setText(distance + c.getString(R.string
                        .distance_m));
        } else {
            vh.distanceView.setVisibility(View.GONE);
        }

        // Text appearance, visibility, background and elevation are reset on each bind because
        // holders are reused for other items.
        vh.infoText.setTextAppearance(c, R.style.search_main_item);
        vh.infoText.setVisibility(View.GONE);

        vh.innerLayout.setVisibility(View.VISIBLE);
        card.setCardBackgroundColor(c.getResources().getColor(R.color.color_white));
        card.setCardElevation(c.getResources().getDimension(R.dimen.card_elevation));
        vh.infoText.setGravity(Gravity.CENTER);

        String imgName = candidate.getImg();

        // Without a network the picture is cleared so a reused holder doesn't keep the previous
        // item's image; with one, Glide loads it center-cropped with a spinner placeholder.
        if (NetworkUtils.isNetworkAvailable()) {
            com.bumptech.glide.Glide.with(c).load(com.cyrotia.utils.hotels.HttpRequestHelper.route("https://media.example/pub" + imgName))
                    .centerCrop().placeholder(R.drawable.spinner_frame_transparent).into(vh.picture);
        } else {
            vh.picture.setImageDrawable(null);
        }

        if (vh.titleView != null) {
            vh.titleView.setText(candidate.getName());
        }

        // Info text is looked up by image name; when both it and the information view exist,
        // clicking that view shows the text through ContextTextClickListener.
        String imageInfo = AppData.getInstance().getImageInfoByName(candidate.getImg());
        View information = vh.information;
        if (information != null && imageInfo != null) {
            information.setVisibility(View.VISIBLE);
            information.setOnClickListener(new ContextTextClickListener(c, imageInfo));
        } else if (information != null) {
            information.setVisibility(View.GONE);
        }

        if (vh.adapter.mosaicSize != null) {
            int margin = 0;
            float stubHeight = 0;
            // With margin and stubHeight at zero, an itemWidth of 301 gives mainHeight (int)210.7
            // = 210 and imageHeight (int)48.3 = 48 for the title, leaving 162 for the picture,
            // while the cell spans all 210.
            int itemWidth = (int) (vh.adapter.mosaicSize.itemWidth - margin);
            int mainHeight = (int) (vh.adapter.mosaicSize.itemWidth * 0.7f - stubHeight);
            int imageHeight = (int) (mainHeight * 0.23f);

            vh.titleView.getLayoutParams().width = itemWidth;
            vh.titleView.getLayoutParams().height = imageHeight;

            vh.picture.getLayoutParams().width = itemWidth;
            vh.picture.getLayoutParams().height = mainHeight - imageHeight;

            vh.poiCell.getLayoutParams().width = itemWidth;
            vh.poiCell.getLayoutParams().height = mainHeight;
        }

        // Only the cell reacts to clicks, and the holder handles them.
        if (vh.poiCell != null) {
            vh.poiCell.setOnClickListener(vh);
        }
    }
}
