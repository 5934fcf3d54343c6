/*
 * Feeds a RecyclerView of points of interest. Each item's integer type picks the inflated layout
 * and decides how the card is sized, filled and clicked. getItemViewType hands that type to
 * onCreateViewHolder, which picks a layout and builds a PoiViewHolder that finds its views and
 * fixes card dimensions once. onBindViewHolder then resets margins and pictures on the recycled
 * holder before filling text, distance, title, video icon and image. Network state and the
 * per-destination view mode are read once in the constructor and steer both layout choice and
 * binding for the adapter's lifetime, while clicks go back through the holder to the hosting
 * activity.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIStaticGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;

import utils.BitmapDecoder;
import drawables.PlaceholderDrawable;
import logging.Logger;
import utils.NetworkUtils;
import poi.PoiItem;
import app.prefs.AppPreferences;
import text.TextAutoSizer;

/**
 * Types handled specially are 1 (info text row), 8 (no-internet notice), 6 (underlined footer
 * link), 5 (own mosaic layout, never a distance) and 7 (selectable card); every other type is
 * bound as a regular point.
 */
public final class HotelPoiGridAdapter extends RecyclerView.Adapter {
    public final Activity activity;
    public final StringBuilder addressBuilder;
    /**
     * Distance labels keyed by item id; when the map itself is null no card shows a distance.
     */
    public Map<String, String> distances;
    /**
     * When equal to "MAPONLY", selectable cards are titled with the item's city and street instead
     * of its title.
     */
    public final String filterMode;
    /**
     * Only used as the background color of grid-layout titles.
     */
    public final int gridSpacing;
    /**
     * True when the saved view mode for the current destination is "100"; it keeps the configured
     * layout even offline and loads pictures through AppData instead of Glide.
     */
    public boolean gridMode;
    /**
     * Only used as the title text color in the grid layout.
     */
    public final int itemHeight;
    public final List<PoiItem> items;
    /**
     * Supplies the card width and column count; the same object is handed to every holder.
     */
    public final AGActionBarActivity.ColumnConfig layoutConfig;
    /**
     * Inflated for regular items unless the type or the offline state selects another layout.
     */
    public int layoutResId;
    /**
     * Screen metrics used for the two-up card width and for the narrow-column title check.
     */
    public final DisplayMetrics metrics;
    /**
     * True only when the item layout is grid_item_nd_mgc; switches to two cards per row, white
     * shadowed titles and distances without a caption.
     */
    public final boolean ndLayout;
    // Position of the first regular item, -1 until one is bound
    public int noNetworkIndex;
    /**
     * Sampled once at construction, so later connectivity changes do not alter layouts or image
     * loading for this adapter.
     */
    public final boolean online;

    /**
     * Holds one card's views and the item last bound to it; because its constructor sizes the card
     * by view type, it relies on RecyclerView reusing a holder only for the same type.
     */
    public final class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CardView cardView;
        public TextView distanceView;
        public final TextView idView;
        public PoiItem item;
        public TextView titleView;
        public TextView viewInfoItemView;
        public TextView viewNoNetworkItemView;
        public ImageView viewPictureView;
        public final TextView viewinfoView;
        public ImageView videoIconView;
        public RelativeLayout viewnoNetworkItemLayoutView;
        public LinearLayout footerLayout;
        public TextView footerView;
        public TextAutoSizer viewsizer;
        /**
         * Set for type 7 cards and for regular cards shown offline outside grid mode; enables the
         * map-only address title, the two-line distance split and title padding when no distance
         * is shown.
         */
        public boolean selectable = false;
        public final HotelPoiGridAdapter adapter = HotelPoiGridAdapter.this;

        public PoiViewHolder(View view, int viewType, AGActionBarActivity.ColumnConfig gridMetrics) {
            super(view);
            this.cardView = (CardView) view.findViewById(R.id.card_view_outer);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.distanceView = (TextView) view.findViewById(R.id.distanceToPoi);
            this.idView = (TextView) view.findViewById(R.id.poiId);
            this.viewPictureView = (ImageView) view.findViewById(R.id.picture);
            this.viewinfoView = (TextView) view.findViewById(R.id.information);
            this.videoIconView = (ImageView) view.findViewById(R.id.videoIcon);
            // The sizer starts from the title's current size in pixels and is refreshed below if
            // the title is shrunk.
            this.viewsizer = new TextAutoSizer(this.titleView.getTextSize());
            if (viewType == 1 || viewType == 8) {
                if (viewType == 1) {
                    this.viewInfoItemView = (TextView) view.findViewById(R.id.infoItem);
                    this.viewInfoItemView.setVisibility(View.VISIBLE);
                } else {
                    this.viewnoNetworkItemLayoutView = (RelativeLayout) view.findViewById(R.id.noNetworkItem_RL);
                    this.viewnoNetworkItemLayoutView.setVisibility(View.VISIBLE);
                    this.viewNoNetworkItemView = (TextView) view.findViewById(R.id.noNetworkItem);
                }
                // Text-only rows span the whole width
                this.viewPictureView.setVisibility(View.GONE);
                this.titleView.setVisibility(View.GONE);
                this.cardView.setCardElevation(0.0f);
                // -2 is WRAP_CONTENT and -1 MATCH_PARENT, so the row grows with its text and fills
                // the width.
                this.cardView.getLayoutParams().height = -2;
                this.cardView.getLayoutParams().width = -1;
            } else if (viewType == 6) {
                this.footerLayout = (LinearLayout) view.findViewById(R.id.footerLL);
                this.footerLayout.setVisibility(View.VISIBLE);
                this.footerView = (TextView) view.findViewById(R.id.footer);
                this.viewPictureView.setVisibility(View.GONE);
                this.titleView.setVisibility(View.GONE);
                this.cardView.setCardElevation(0.0f);
                this.cardView.getLayoutParams().height = -2;
                this.cardView.getLayoutParams().width = -1;
                // Only the footer area is clickable on this row; onClick tells it apart by the
                // view's string form.
                this.footerLayout.setOnClickListener(this);
            } else if (HotelPoiGridAdapter.this.ndLayout) {
                // Two cards per row
                int width = (HotelPoiGridAdapter.this.metrics.widthPixels - AGActionBarActivity.dpSizePixels * 2 * 3) / 2;
                // Example: 1080 px wide with dpSizePixels 24 gives (1080 - 144) / 2 = 468 px per
                // card and a 234 px height, a 2:1 card.
                this.cardView.getLayoutParams().width = width;
                this.cardView.getLayoutParams().height = (int) (width * 0.5f);
                this.cardView.setOnClickListener(this);
                this.cardView.setClickable(true);
            } else {
                int width = (int) gridMetrics.itemWidth;
                this.cardView.getLayoutParams().width = width;
                this.cardView.setOnClickListener(this);
                this.cardView.setClickable(true);
                if (viewType == 7) {
                    this.selectable = true;
                    // For type 7 the root view's height is set, not the card's: a 400 px column
                    // gives 92 px in layout mode 0 and 120 px otherwise.
                    view.getLayoutParams().height = (int) (((AGActionBarActivity) HotelPoiGridAdapter.this.activity).layoutMode == 0 ? width * 0.23f : width * 0.3f);
                } else if (!HotelPoiGridAdapter.this.online && !HotelPoiGridAdapter.this.gridMode) {
                    // Offline cards outside grid mode use the same short strip heights as type 7,
                    // so they appear as compact rows.
                    this.selectable = true;
                    if (((AGActionBarActivity) HotelPoiGridAdapter.this.activity).layoutMode == 0) {
                        this.cardView.getLayoutParams().height = (int) (gridMetrics.itemWidth * 0.23f);
                    } else {
                        this.cardView.getLayoutParams().height = (int) (gridMetrics.itemWidth * 0.3f);
                    }
                } else {
                    // Online or grid-mode cards are taller, 0.7 of the width, e.g. 280 px for a
                    // 400 px column.
                    this.cardView.getLayoutParams().height = (int) (gridMetrics.itemWidth * 0.7f);
                }
                Resources resources = HotelPoiGridAdapter.this.activity.getResources();
                // Clickable grid cards get a ripple foreground as touch feedback.
                this.cardView.setForeground(resources.getDrawable(com.stfalcon.chatkit.R.drawable.ripple_effect_4, null));
            }
            DisplayMetrics displayMetrics = HotelPoiGridAdapter.this.metrics;
            // Smaller titles when a column is narrower than 270dp
            if ((int) (displayMetrics.widthPixels / displayMetrics.density) / gridMetrics.columnCount < 270) {
                this.titleView.setTextSize(14.0f);
                // The sizer's base size follows the new pixel size so fitting starts from 14 sp
                // rather than the layout default.
                this.viewsizer.textSize = this.titleView.getTextSize();
            }
        }

        @Override
        public final void onClick(View view) {
            // The hosting context must implement OnChatItemClickListener for regular clicks or the
            // cast throws; the id reported is that of the item last bound to this holder.
            Context context = view.getContext();
            // Other views, or a footer whose context is not HotelInfoPOIStaticGridActivity, fall
            // through to the item click at the end.
            if (view.toString().contains("footer")) {
                TextView footer = this.footerView;
                if (footer != null && context instanceof HotelInfoPOIStaticGridActivity) {
                    // The footer is recolored on every tap before the network check, so it changes
                    // color even when the link cannot open.
                    footer.setTextColor(HotelPoiGridAdapter.this.activity.getResources().getColor(R.color.color_violet));
                    HotelInfoPOIStaticGridActivity gridActivity = (HotelInfoPOIStaticGridActivity) context;
                    if (NetworkUtils.isNetworkAvailable()) {
                        Intent intent;
                        // AppData decides per link whether it opens in the in-app WebActivity,
                        // which reads the URL from the "key_url" extra, or goes to another app
                        // through an ACTION_VIEW intent.
                        if (AppData.useEmbededBrowser(gridActivity.hotelData.getMoreInfoLink())) {
                            intent = new Intent(gridActivity, WebActivity.class);
                            intent.putExtra("key_url", gridActivity.hotelData.getMoreInfoLink());
                        } else {
                            intent = new Intent("android.intent.action.VIEW", BitmapDecoder.toUri(gridActivity.hotelData.getMoreInfoLink()));
                        }
                        gridActivity.startActivity(intent);
                        gridActivity.overridePendingTransition(R.anim.move_in, R.anim.move_out);
                        return;
                    }
                    // Offline taps only show a toast; nothing is started.
                    AGActionBarActivity.showToast(gridActivity.getResources().getString(R.string.network_unavailable));
                    return;
                }
            }
            ((OnChatItemClickListener) context).onItemClick(view, this.item.getId());
        }
    }

    /**
     * Stores the arguments and derives flags; the list is kept by reference, so callers that
     * change it must notify the adapter as RecyclerView requires.
     */
    public HotelPoiGridAdapter(Activity activity, List<PoiItem> items, AGActionBarActivity.ColumnConfig layoutConfig, int layoutResId, Map<String, String> distances, int gridSpacing, int itemHeight, String filterMode) {
        this.activity = activity;
        this.items = items;
        this.layoutConfig = layoutConfig;
        this.layoutResId = layoutResId;
        this.distances = distances;
        this.gridSpacing = gridSpacing;
        this.itemHeight = itemHeight;
        this.filterMode = filterMode;
        this.online = NetworkUtils.isNetworkAvailable();
        boolean z = false;
        this.gridMode = false;
        String destinationId = AppPreferences.instance.getDestinationId();
        HashMap<String, String> stringMap = (HashMap) AppPreferences.instance.getStringMap("citiesViewMode");
        if (stringMap.get(destinationId) != null) {
            String str = stringMap.get(destinationId);
            Objects.requireNonNull(str);
            // Only the exact stored value "100" turns grid mode on; a missing entry or any other
            // value leaves it false.
            if (str.equals("100")) {
                this.gridMode = true;
            }
        }
        this.addressBuilder = new StringBuilder();
        this.metrics = activity.getResources().getDisplayMetrics();
        if (layoutResId == R.layout.grid_item_nd_mgc) {
            z = true;
        }
        this.ndLayout = z;
        // -1 marks that no regular item has been bound yet; onBindViewHolder records the first one
        // here.
        this.noNetworkIndex = -1;
    }

    @Override
    public final int getItemCount() {
        // Notice, info and footer rows count as items because they travel in the same list as the
        // points.
        return this.items.size();
    }

    @Override
    public final int getItemViewType(int i) {
        // The item's own type is the view type, so onCreateViewHolder and the holder constructor
        // branch on these same numbers.
        return this.items.get(i).getType();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater from;
        int i2;
        // Type 5 uses its own mosaic layout in both layout styles.
        if (i == 5) {
            from = LayoutInflater.from(viewGroup.getContext());
            i2 = R.layout.poi_grid_item_mosaic_no_money_2;
        } else {
            boolean z = false;
            // Type 7 takes the web mosaic layout only outside the two-up layout.
            if (i == 7) {
                if (!this.ndLayout) {
                    z = true;
                }
            } else if (!this.ndLayout && i != 8 && i != 6 && !this.online && !this.gridMode) {
                // Any other type except the notice (8) and footer (6), info rows included, gets
                // the web mosaic when offline outside grid mode and the two-up layout; e.g. type 3
                // offline with gridMode false inflates poi_grid_item_mosaic_web.
                z = true;
            }
            if (z) {
                from = LayoutInflater.from(viewGroup.getContext());
                i2 = R.layout.poi_grid_item_mosaic_web;
            } else {
                from = LayoutInflater.from(viewGroup.getContext());
                // Everything else, including every type but 5 in the two-up layout, inflates the
                // layout given to the constructor.
                i2 = this.layoutResId;
            }
        }
        // The parent is passed so layout params are created, but attachToRoot is false because
        // RecyclerView attaches the view itself.
        View inflate = from.inflate(i2, viewGroup, false);
        return new PoiViewHolder(inflate, i, this.layoutConfig);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        PoiViewHolder poiViewHolder = (PoiViewHolder) viewHolder;
        PoiItem poiItem = this.items.get(i);
        Objects.requireNonNull(poiViewHolder);
        try {
            // Holders are recycled, so the previous item's picture is cleared through all three
            // setters before anything else is bound.
            ImageView imageView = poiViewHolder.viewPictureView;
            if (imageView != null) {
                imageView.setImageResource(0);
                poiViewHolder.viewPictureView.setImageDrawable(null);
                poiViewHolder.viewPictureView.setImageURI(null);
            }
            // Margins are reset on every bind because later branches change them per item, e.g. a
            // hidden notice zeroes its bottom margin; with dpSizePixels 24 the two-up layout gets
            // 24 px sides and 48 px below, the grid 12 px sides and 24 px below.
            ViewGroup.LayoutParams layoutParams = poiViewHolder.cardView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                if (this.ndLayout) {
                    ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = AGActionBarActivity.dpSizePixels;
                    ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = 0;
                    ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = AGActionBarActivity.dpSizePixels;
                    ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = AGActionBarActivity.dpSizePixels * 2;
                } else {
                    ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = AGActionBarActivity.dpSizePixels / 2;
                    ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = 0;
                    ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = AGActionBarActivity.dpSizePixels / 2;
                    ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = AGActionBarActivity.dpSizePixels;
                }
                poiViewHolder.cardView.requestLayout();
            }
            poiViewHolder.item = poiItem;
            if (poiItem.getType() == 1) {
                // An info row whose information is "search_no_results" gets extra spacing; in the
                // grid layout that is 12 px sides and 24 px above and below with dpSizePixels 24.
                if (poiViewHolder.item.getInformation() != null && poiViewHolder.item.getInformation().equals("search_no_results")) {
                    ViewGroup.LayoutParams layoutParams2 = poiViewHolder.cardView.getLayoutParams();
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        if (ndLayout) {
                            ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = AGActionBarActivity.dpSizePixels;
                            ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = AGActionBarActivity.dpSizePixels;
                        } else {
                            ((ViewGroup.MarginLayoutParams) layoutParams2).leftMargin = AGActionBarActivity.dpSizePixels / 2;
                            ((ViewGroup.MarginLayoutParams) layoutParams2).topMargin = AGActionBarActivity.dpSizePixels;
                            ((ViewGroup.MarginLayoutParams) layoutParams2).rightMargin = AGActionBarActivity.dpSizePixels / 2;
                            ((ViewGroup.MarginLayoutParams) layoutParams2).bottomMargin = AGActionBarActivity.dpSizePixels;
                        }
                        poiViewHolder.cardView.requestLayout();
                    }
                }
                // Info rows show only the title text, since the holder hid the picture and title
                // views.
                poiViewHolder.viewInfoItemView.setText(poiItem.getTitle());
            } else if (poiItem.getType() == 8) {
                // The notice row keeps half-step side margins in both layout styles.
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = AGActionBarActivity.dpSizePixels / 2;
                    ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = 0;
                    ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = AGActionBarActivity.dpSizePixels / 2;
                }
                // Only the first row shows the "no internet" notice
                if (i == 0 && !online && !gridMode) {
                    // The notice text comes from resources with a black shadow, and the card
                    // height wraps it.
                    poiViewHolder.cardView.setVisibility(View.VISIBLE);
                    poiViewHolder.viewnoNetworkItemLayoutView.setVisibility(View.VISIBLE);
                    poiViewHolder.viewNoNetworkItemView.setText(activity.getResources().getString(R.string.no_internet));
                    poiViewHolder.viewNoNetworkItemView.setShadowLayer(10.0f, 5.0f, 5.0f, activity.getResources().getColor(R.color.color_black));
                    poiViewHolder.cardView.getLayoutParams().height = -2;
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        if (!ndLayout) {
                            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = AGActionBarActivity.dpSizePixels * 2;
                        }
                        ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = AGActionBarActivity.dpSizePixels * 2;
                    }
                } else {
                    // In every other case the row collapses: hidden, zero height and no bottom
                    // margin, so it takes no space.
                    poiViewHolder.cardView.setVisibility(View.GONE);
                    poiViewHolder.viewnoNetworkItemLayoutView.setVisibility(View.GONE);
                    poiViewHolder.cardView.getLayoutParams().height = 0;
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = 0;
                    }
                }
                poiViewHolder.cardView.requestLayout();
            } else if (poiItem.getType() == 6) {
                // The footer title is underlined along its whole length; in the two-up layout it
                // is also colored light blue.
                SpannableString spannableString = new SpannableString(poiItem.getTitle());
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                poiViewHolder.footerView.setText(spannableString);
                if (this.ndLayout) {
                    poiViewHolder.footerView.setTextColor(this.activity.getResources().getColor(R.color.color_light_blue));
                }
            } else {
                // Stays true only while a distance label is shown
                boolean z = true;
                // Grid layout only: cards in the first row after the first bound regular item get
                // a top margin, e.g. notice at 0, first point at 1 and 3 columns give positions 1
                // to 3 a top margin of dpSizePixels.
                if (!this.ndLayout) {
                    // Set once and never reset, so it stays with whichever regular position was
                    // bound first.
                    if (this.noNetworkIndex == -1) {
                        this.noNetworkIndex = i;
                    }
                    int i2 = this.noNetworkIndex;
                    // The margin is added only online or in grid mode, which are exactly the cases
                    // where the notice row is collapsed.
                    if (i2 > -1 && i < i2 + this.layoutConfig.columnCount && (layoutParams instanceof ViewGroup.MarginLayoutParams) && (this.online || this.gridMode)) {
                        ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = AGActionBarActivity.dpSizePixels;
                    }
                } else {
                    // Two-up cards get a fixed 30 px inner padding on every side.
                    poiViewHolder.cardView.setPadding(30, 30, 30, 30);
                }
                Map<String, String> map = this.distances;
                if (map != null) {
                    // Items with no entry, an empty value or type 5 hide the distance view.
                    String str = map.get(poiItem.getId());
                    TextView distanceView;
                    if (this.ndLayout) {
                        if (poiViewHolder.item.getType() != 5 && str != null && !str.isEmpty() && (distanceView = poiViewHolder.distanceView) != null) {
                            distanceView.setVisibility(View.VISIBLE);
                            // The two-up layout shows the bare trimmed value with no caption.
                            String trim = str.trim();
                            poiViewHolder.distanceView.setText(trim);
                        } else {
                            TextView textView = poiViewHolder.distanceView;
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                            z = false;
                        }
                    } else {
                        if (poiViewHolder.item.getType() != 5 && str != null && !str.isEmpty() && (distanceView = poiViewHolder.distanceView) != null) {
                            distanceView.setVisibility(View.VISIBLE);
                            String trim2 = str.trim();
                            // The grid layout puts the localized caption on its own line above the
                            // value.
                            StringBuilder sb = new StringBuilder();
                            sb.append(this.activity.getString(R.string.distance_caption));
                            sb.append("\n");
                            sb.append(trim2);
                            poiViewHolder.distanceView.setText(sb.toString());
                            int mode = ((AGActionBarActivity) this.activity).layoutMode;
                            // In layout modes 1 and 2 a selectable card puts value and unit on
                            // separate lines, e.g. "1.2 km" becomes "1.2" and "km" under the
                            // caption; values that do not split into exactly two words keep the
                            // one-line form.
                            if ((mode == 1 || mode == 2) && poiViewHolder.selectable) {
                                // Put the value and its unit on separate lines
                                String[] split = str.trim().split(" ");
                                if (split.length == 2) {
                                    String twoLines = split[0] + "\n" + split[1];
                                    poiViewHolder.distanceView.setText(this.activity.getString(R.string.distance_caption) + "\n" + twoLines);
                                }
                            }
                        } else {
                            TextView textView2 = poiViewHolder.distanceView;
                            if (textView2 != null) {
                                textView2.setVisibility(View.GONE);
                            }
                            z = false;
                        }
                    }
                } else {
                    // Without a distance map every card counts as having no distance.
                    z = false;
                }
                String title = poiItem.getTitle();
                // Map-only items are titled by their address when one is known
                if (poiViewHolder.selectable && this.filterMode != null && this.filterMode.equals("MAPONLY")) {
                    try {
                        // The builder lives on the adapter across binds, so it is emptied before
                        // each use.
                        this.addressBuilder.delete(0, this.addressBuilder.length());
                        // A null city or street is appended as the text "null", which the check
                        // below rejects so the item title stays; a missing contact throws and is
                        // swallowed with the same result.
                        this.addressBuilder.append(poiItem.getContact().getCity());
                        this.addressBuilder.append(", ");
                        this.addressBuilder.append(poiItem.getContact().getStreet());
                        if (!this.addressBuilder.toString().trim().isEmpty() && !this.addressBuilder.toString().trim().contains("null")) {
                            title = this.addressBuilder.toString();
                        }
                    } catch (Exception unused) {
                    }
                }
                // Escape sequences written into the title text, such as a backslash followed by n,
                // become the characters they stand for before display.
                String unescapeJava = StringEscapeUtils.unescapeJava(title.trim());
                poiViewHolder.titleView.setText(unescapeJava);
                // The sizer is attached after the text is set, so fitting works on the final
                // string.
                poiViewHolder.viewsizer.attach(poiViewHolder.titleView);
                TextAutoSizer textAutoSizer = poiViewHolder.viewsizer;
                TextView textView3 = poiViewHolder.titleView;
                textAutoSizer.fitText(textView3, textView3.getText().toString());
                if (!this.ndLayout) {
                    // In the grid layout the gridSpacing value is applied as the title background
                    // color and itemHeight as its text color.
                    poiViewHolder.titleView.setBackgroundColor(this.gridSpacing);
                    poiViewHolder.titleView.setTextColor(this.itemHeight);
                } else {
                    // Two-up titles are white (-1 as an ARGB int) with a black shadow.
                    poiViewHolder.titleView.setTextColor(-1);
                    poiViewHolder.titleView.setShadowLayer(5.0f, 2.0f, 2.0f, this.activity.getResources().getColor(R.color.color_black));
                }
                if (!z && poiViewHolder.selectable) {
                    // Selectable cards without a distance label pad the title by
                    // services_pad_start on both sides.
                    int dimensionPixelSize = activity.getResources().getDimensionPixelSize(R.dimen.services_pad_start);
                    poiViewHolder.titleView.setPadding(dimensionPixelSize, 0, dimensionPixelSize, 0);
                }
                ImageView imageView2 = poiViewHolder.videoIconView;
                if (imageView2 != null) {
                    // The video icon shows only when the point has a video.
                    imageView2.setVisibility(poiItem.getVideos().isEmpty() ? View.GONE : View.VISIBLE);
                    // A new listener is set on every bind so the icon refers to the current item,
                    // not one from an earlier bind.
                    poiViewHolder.videoIconView.setOnClickListener(new PoiVideoClickListener(poiViewHolder, poiItem, 2));
                    Drawable videoDrawable = PlaceholderDrawable.getDrawable(activity.getResources(), R.drawable.video_2);
                    // A missing video drawable throws here, which the catch at the end of the
                    // method logs.
                    Objects.requireNonNull(videoDrawable);
                    poiViewHolder.videoIconView.setImageDrawable(videoDrawable);
                }
                poiViewHolder.idView.setText(poiItem.getId());
                // The tag is "Pos" plus the id, e.g. "Pos42" for id 42.
                poiViewHolder.idView.setTag("Pos" + poiItem.getId());
                String str3 = null;
                AppDataContainer container = AppData.getInstance().getContainer();
                // The preferred picture comes from the first photo entry when it has exactly three
                // parts: its third part is looked up in the container's city media map, and the
                // mapped prefix plus that key form the path.
                if (container != null && !poiItem.getPhotos().isEmpty()) {
                    String[] mainPhotos = poiItem.getPhotos().get(0);
                    Map<String, String> cityMediaUrls;
                    if (mainPhotos != null && mainPhotos.length == 3 && (cityMediaUrls = container.cityMediaUrls) != null && cityMediaUrls.containsKey(mainPhotos[2])) {
                        str3 = container.cityMediaUrls.get(mainPhotos[2]) + mainPhotos[2];
                    }
                }
                if (str3 == null) {
                    // Otherwise the item's own image URL is used, which may also be null.
                    str3 = poiItem.getImageUrl();
                }
                // Keep the path relative to the "city" folder
                if (str3 != null && str3.contains("city")) {
                    // Everything before the first "city" is cut off, e.g. "media/city/12.jpg"
                    // becomes "city/12.jpg"; paths without it stay whole.
                    str3 = str3.substring(str3.indexOf("city"));
                }
                if (str3 != null) {
                    ImageView imageView3 = poiViewHolder.viewPictureView;
                    if (imageView3 != null) {
                        // Three sources by state: grid mode asks AppData for the image by this
                        // path, online loads it with Glide from the media base address, and
                        // offline sets a background color and the empty drawable.
                        if (this.gridMode) {
                            Drawable placeholder = PlaceholderDrawable.getDrawable(this.activity.getResources(), R.drawable.empty);
                            AppData appData = AppData.getInstance();
                            Activity activity2 = this.activity;
                            // The result is only set when non-null; otherwise the view keeps what
                            // AppData did with it.
                            Drawable imageByName = appData.getImageByName(str3, imageView3, activity2, placeholder, false);
                            if (imageByName != null) {
                                poiViewHolder.viewPictureView.setImageDrawable(imageByName);
                            }
                        } else if (this.online) {
                            // The path is routed through HttpRequestHelper, centre-cropped into
                            // the card, with a spinner frame shown until the request finishes.
                            Glide.with(this.activity).load(com.cyrotia.utils.hotels.HttpRequestHelper.route("https://media.example/pub/" + str3)).centerCrop().placeholder(R.drawable.spinner_frame_transparent).into(poiViewHolder.viewPictureView);
                        } else {
                            imageView3.setBackgroundColor(this.activity.getResources().getColor(com.stfalcon.chatkit.R.color.color_light_gray_transparent));
                            poiViewHolder.viewPictureView.setImageResource(R.drawable.empty);
                        }
                    }
                    TextView textView4 = poiViewHolder.viewinfoView;
                    if (textView4 != null) {
                        // The info label is hidden by default and shown, with a link click
                        // listener, only when AppData has info for this image path.
                        textView4.setVisibility(View.GONE);
                        String imageInfoByName = AppData.getInstance().getImageInfoByName(str3);
                        if (imageInfoByName != null) {
                            poiViewHolder.viewinfoView.setVisibility(View.VISIBLE);
                            poiViewHolder.viewinfoView.setOnClickListener(new LinkClickListener(poiViewHolder, imageInfoByName));
                        }
                    }
                } else if (poiViewHolder.viewPictureView != null) {
                    // Without any picture path, two-up type 7 cards get a flat background color
                    // and all others the spinner frame image.
                    if (this.ndLayout && poiViewHolder.item.getType() == 7) {
                        poiViewHolder.viewPictureView.setBackgroundColor(-7829368);
                    } else {
                        poiViewHolder.viewPictureView.setImageResource(R.drawable.spinner_frame_transparent);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while binding is logged and swallowed, leaving the holder with
            // whatever was set before the failure.
            Logger.error("HotelInfoPoiStaticGridAdapterND", "Exception!!!", e);
        }
    }
}
