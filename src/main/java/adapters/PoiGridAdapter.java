/*
 * Binds content items into a grid of cards: rows of type 1 are drawn as plain info text and all
 * others as picture cards. onCreateViewHolder picks the layout from the view type, layoutRes and
 * useMosaic. The PoiViewHolder constructor looks up the views and sizes the card from the
 * ColumnConfig. onBindViewHolder then fills the margins, the distance label from the shared labels
 * map, the title, the picture via Glide and the id text. A tap on a card asks the hosting context,
 * as an OnChatItemClickListener, to open the bound item's id.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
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
import com.cyrotia.audioguide.ui.adapters.hotels.RoundedImageView;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import utils.NetworkUtils;
import promotions.ContentItem;
import repository.ItemRepository;

import java.util.List;
import java.util.Map;

public final class PoiGridAdapter extends RecyclerView.Adapter {
    public Activity activity;

    public boolean showWebIcon;
    public float density;
    /**
     * Static, so every adapter instance reads the map passed to the most recent constructor; it
     * maps item ids to distance text.
     */
    public static Map<String,String> labels;

    public List<ContentItem> items;
    public int backgroundColor, textColor;
    public int layoutRes;
    public AGActionBarActivity.ColumnConfig sizing;
    public String title;
    public boolean useMosaic;

    /**
     * The item's rowType is the view type; 1 selects the info layout and the info branch of the
     * holder.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).rowType;
    }

    public final class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public TextView distanceText;
        public TextView poiIdText;
        public TextView infoText;
        public CardView cardView;

        public ImageView webAvailabilityIcon;
        public float density;
        public ImageView pictureView;
        public ContentItem item;

        public int textColor, backgroundColor;

        public PoiViewHolder(View convertView, int type, boolean showDirections, boolean showLead, float density,
                             boolean mosaic, int textColor, int backgroundColor, AGActionBarActivity.ColumnConfig sizing, int layoutRes) {
            super(convertView);
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;

            // Info rows look up only infoText, so the card, title, picture and other views stay
            // null for them.
            if (type == 1) {
                infoText = (TextView) convertView.findViewById(R.id.infoItem);
                if (infoText!=null && mosaic && AppData.getInstance().isSmallDevice()) {
                    // On small devices in mosaic mode, the info text spans the screen minus two
                    // grid gaps and 8 dp. At 1080 px wide, a 32 px gap and density 3, that is 1080
                    // - 64 - 24 = 992 px.
                    int w = AGApplication.instance.getResources().getDisplayMetrics().widthPixels - 2 * AGActionBarActivity.dpSizePixels -
                            (int) (8 * AGApplication.instance.getResources().getDisplayMetrics().density);
                    infoText.getLayoutParams().width = w;
                    infoText.setTextSize(14);
                }
            }
            else {
                cardView = (CardView) convertView.findViewById(R.id.card_view_outer);
                titleView = (TextView) convertView.findViewById(R.id.title);

                if (cardView != null)
                    cardView.setOnClickListener(this);
                distanceText = (TextView) convertView.findViewById(R.id.distanceToPoi);
                poiIdText = (TextView) convertView.findViewById(R.id.poiId);
                pictureView = (ImageView) convertView.findViewById(R.id.picture);
                if (pictureView instanceof RoundedImageView)
                    ((RoundedImageView) pictureView).setDropShadow(false);
                webAvailabilityIcon = convertView.findViewById(R.id.webAvailability);

                // showDirections first hides the web icon, and a false showLead then shows it
                // again. Rows built from layoutRes pass true for both, so their icon stays
                // invisible.
                if (showDirections && webAvailabilityIcon != null) {
                    webAvailabilityIcon.setVisibility(View.INVISIBLE);
                }
                if (webAvailabilityIcon != null) {
                    // The icon reflects the network state when the holder is created, not when it
                    // is bound.
                    if (NetworkUtils.isNetworkAvailable()) {
                        webAvailabilityIcon.setImageResource(R.drawable.web_available);
                    } else {
                        webAvailabilityIcon.setImageResource(R.drawable.web_not_available);
                    }
                    if (!showLead) {
                        webAvailabilityIcon.setVisibility(View.VISIBLE);
                    }
                }
                this.density = density;
                // Offer layouts give the distance label a rounded rectangle with a 4 dp radius,
                // filled with backgroundColor. The label is drawn above the other children, and
                // the picture is stretched to the parent's width.
                if (layoutRes==R.layout.poi_grid_item_offers || layoutRes==R.layout.poi_grid_item_offers_edges) {
                    GradientDrawable rect = new GradientDrawable();
                    rect.setShape(GradientDrawable.RECTANGLE);
                    rect.setCornerRadius(density * 4);
                    rect.setColor(backgroundColor);
                    rect.setStroke(0, backgroundColor);
                    distanceText.setBackgroundDrawable(rect);
                    distanceText.setTextColor(textColor);
                    distanceText.bringToFront();
                    pictureView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                // adjust sizing, based on AGActionBarActivity grid items
                int w = (int) sizing.itemWidth;
                // Card height is 70% of the column item width, so a 300 px wide card is 210 px
                // high.
                if (cardView != null) {
                    cardView.getLayoutParams().width = w;
                    cardView.getLayoutParams().height = (int) (w * 0.70f);
                    cardView.setForeground(cardView.getContext().getResources().getDrawable(R.drawable.ripple_effect_4));
                    cardView.setClickable(true);
                    cardView.setOnClickListener(this);
                }

                // adjust title size for small devices
                AGApplication ap = AGApplication.instance;
                DisplayMetrics dm = ap.getResources().getDisplayMetrics();
                int dp_width = (int) (dm.widthPixels / dm.density);
                // Width in dp per column decides the title size. At 1080 px and density 3 the
                // screen is 360 dp; over 2 columns that gives 180 dp, which is under 270, so
                // titles drop to 14 sp.
                if (dp_width / sizing.columnCount < 270) {
                    titleView.setTextSize(14);
                }

            }
        }

        /**
         * The hosting context must implement OnChatItemClickListener, and the id sent is that of
         * the item from the latest bind.
         */
        @Override
        public void onClick(View v) {
            Context c = v.getContext();
            ((OnChatItemClickListener) c).openNotification(v, item.id);
        }
    }

    public PoiGridAdapter(Activity a, List<ContentItem> pois, float density, int textColor, int backgroundColor,
                          AGActionBarActivity.ColumnConfig sizing, Map<String,String> labels, String title) {
        this.items = pois;
        this.activity = a;
        this.density = density;
        this.showWebIcon= true;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.labels = labels;
        // Defaults to grid_item_nd, which differs from -1. Non-info rows therefore inflate
        // layoutRes unless a caller sets the field to -1 to get the mosaic or plain layout.
        this.layoutRes = R.layout.grid_item_nd;
        this.useMosaic = false;
        this.sizing = sizing;
        this.title = title;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView;
        if (viewType==1) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poi_grid_item_info, parent,false);
            return new PoiViewHolder(convertView,viewType, false, false, density, useMosaic, textColor, backgroundColor, sizing, layoutRes);
        }
        else {

            if (layoutRes != -1) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
                return new PoiViewHolder(convertView, viewType, true, true, density, useMosaic, textColor, backgroundColor, sizing, layoutRes);
            }
            if (useMosaic) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poi_grid_item_mosaic, parent, false);
            } else
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poi_grid_item, parent, false);
            // Here the web icon follows showWebIcon through showLead. When it is false the icon is
            // forced visible; when it is true the layout's own visibility is kept.
            return new PoiViewHolder(convertView, viewType, false, showWebIcon, density, useMosaic, textColor, backgroundColor, sizing, layoutRes);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderParameter, int position) {
        PoiViewHolder holder = (PoiViewHolder) holderParameter;
        ContentItem poi = items.get(position);
        Context c = activity;

        holder.item = poi;
        if (poi.rowType == 1) {
            if (holder.infoText != null) {
                holder.infoText.setText(poi.title);
            }
        }
        else {

            ViewGroup.LayoutParams params = holder.cardView.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                // Margins derive from the grid gap. With dpSizePixels 32, left and right are 16
                // px, top is 32 px and bottom is 0, so two adjacent cards add up to one gap.
                int hms = AGActionBarActivity.dpSizePixels / 2;
                marginParams.leftMargin = hms;
                marginParams.bottomMargin = 0;
                marginParams.rightMargin = hms;
                marginParams.topMargin = AGActionBarActivity.dpSizePixels;
                holder.cardView.requestLayout();
            }
            String title = poi.title;
            String distance = null;
            // A missing map or id hides the distance view. It is shown here only when a distance
            // exists.
            if (labels!=null)
                distance = labels.get(poi.id);
            // An empty string counts as no distance.
            if (distance != null && !distance.isEmpty()) {
                if (holder.distanceText != null) {
                    holder.distanceText.setVisibility(View.VISIBLE);
                    holder.distanceText.setText(distance);
                }
            } else if (holder.distanceText != null) {
                holder.distanceText.setVisibility(View.GONE);
                holder.distanceText.setText("");
            }
            String local_title = title;
            // A null item title falls back to the repository title for the item id.
            if (local_title == null)
                local_title = ItemRepository.getInstance().getTitle(poi.id);
            // The picture path is the item's imagePath appended to a fixed base. It passes through
            // HttpRequestHelper.route before Glide loads it, center-cropped, with a spinner
            // placeholder shown while loading.
            String realPath =  "https://media.example/pub/"+poi.imagePath;
            // load the POI picture into the card
            com.bumptech.glide.Glide.with(c).load(com.cyrotia.utils.hotels.HttpRequestHelper.route(realPath)).centerCrop()
                    .placeholder(R.drawable.spinner_frame_transparent).into(holder.pictureView);
            holder.titleView.setTextColor(holder.textColor);
            holder.titleView.setBackgroundColor(holder.backgroundColor);

                holder.titleView.setMaxLines(2);
                int h = (int) (holder.density * 8);
                holder.titleView.setPadding(h, 0, h, 0);

                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                int dp_width = (int) (dm.widthPixels / dm.density);
                // Titles that are null, empty or contain "::" are not shown. INVISIBLE keeps the
                // title's space, so card heights stay even.
                if (local_title != null && !local_title.contains("::") && !local_title.isEmpty()) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(local_title);
                } else {
                    // small devices:
                    if (dp_width < 100) {
                        holder.titleView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.titleView.setVisibility(View.INVISIBLE);
                    }
                }
            // Every card gets the id as text and "Pos" plus the id as tag, so id "17" gives the
            // tag "Pos17".
            holder.poiIdText.setText(poi.id);
            holder.poiIdText.setTag("Pos"+poi.id);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
