/*
 * Adapts a list of hotel or city service items into cards for a RecyclerView grid, where each
 * item's node type selects either a special full-width row (top tile, embedded web header,
 * more-info link, no-network notice, trailing spacer) or an ordinary picture card. getItemViewType
 * turns the node type into a numeric code, onCreateViewHolder inflates one layout and the view
 * holder constructor sizes its card for that code and for layoutMode, and onBindViewHolder fills
 * text, margins, pictures and badges. The constructor fixes layoutMode from the layout resource.
 * Binding sets the hasTopTile, hasHeader and hasNoNetworkItem flags, which later binds read to
 * shift column alternation. Creating a no-network holder sets the adapter-wide offline flag read
 * when binding pictures and badges. The static fitTitle splits and scales the destination name
 * shown on the top tile.
 */
package adapters;

import static com.cyrotia.audioguide.ui.activities.AGActionBarActivity.displayMetrics;
import static com.cyrotia.audioguide.ui.activities.AGActionBarActivity.dpSizePixels;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.ObjectEstimation;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;

import utils.BitmapDecoder;
import app.ui.listeners.BooleanHolder;
import logging.Logger;
import utils.NetworkUtils;
import app.prefs.AppPreferences;
import text.TextAutoSizer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The adapter is raw-typed, so every holder it receives is cast back to HotelServiceViewHolder
 * when binding.
 */
public final class HotelServicesAdapter extends RecyclerView.Adapter {
    public final Activity activity;
    public final List<HotelInfoServicesActivity.HotelServiceItem> items;
    public final WebView webView;
    public final Map<String, Drawable> drawableCache;
    /**
     * Holds the column count and the card width used to size ordinary cards; for layoutMode 1 the
     * constructor writes itemWidth itself, while for other non-negative modes the caller's value
     * is used as given.
     */
    public final AGActionBarActivity.ColumnConfig gridMetrics;
    /**
     * Not final because onCreateViewHolder substitutes a default layout when it is 0.
     */
    public int layoutRes;
    /**
     * Indexes the three-entry size arrays in fitTitle, so it must be 0, 1 or 2 whenever a top tile
     * is bound; the value 2 also switches ordinary titles to a plain 24sp face.
     */
    public final int displayType;
    public final int backgroundColor;
    public final int textColor;
    public final boolean showUnavailableText;
    public final String moreInfoText;
    /**
     * These three flags become true once the matching full-width row is bound and are never
     * cleared; the two-column mgc layout counts them to find where alternating columns begin.
     */
    public boolean hasHeader;
    public boolean hasTopTile;
    public boolean hasNoNetworkItem;
    /**
     * Set by the holder constructor when a no-network row is created and never cleared in this
     * class; while true, pictures that are not downloaded show a grey empty tile instead of a
     * remote load, and the offline badge can appear.
     */
    public boolean offline;
    public final boolean hotelMode;
    /**
     * Both download flags are fixed at construction from stored progress, so content finishing its
     * download while the adapter lives does not change how pictures load.
     */
    public boolean hotelsDownloaded;
    public boolean citiesDownloaded;
    public final String cityId;
    /**
     * Taken once at construction; showWebLink relies on this snapshot and not on the live
     * connection.
     */
    public final boolean hasNetwork;
    /**
     * -1 for the mgc first-page layout, 1 to 4 for the numbered first-page layouts, and 0 for any
     * other resource, including 0 itself.
     */
    public int layoutMode;

    /**
     * Stores the arguments, reads the download state of the current hotel and destination from
     * preferences, derives layoutMode from layoutRes, and in mode 1 computes the square card
     * width. AppPreferences.instance must already exist, and getStringMap must return a HashMap or
     * the casts fail.
     */
    public HotelServicesAdapter(Activity activity, List<HotelInfoServicesActivity.HotelServiceItem> items, WebView webView, AGActionBarActivity.ColumnConfig gridMetrics, int layoutRes, int displayType, String moreInfoText, int backgroundColor, int textColor, boolean showUnavailableText, boolean hotelMode, String cityId) {
        this.activity = activity;
        this.items = items;
        this.webView = webView;
        this.drawableCache = null;
        this.gridMetrics = gridMetrics;
        this.layoutRes = layoutRes;
        this.displayType = displayType;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.showUnavailableText = showUnavailableText;
        this.moreInfoText = moreInfoText;
        this.hotelMode = hotelMode;
        this.cityId = cityId;
        // Network availability is sampled only here; later connectivity changes reach the cards
        // only through a new adapter.
        this.hasNetwork = NetworkUtils.isNetworkAvailable();
        this.hotelsDownloaded = false;
        // A hotel counts as downloaded only when its entry in the stored "hotelsLoad" map is
        // exactly "100"; a missing entry or any other value leaves the flag false, so hotel
        // pictures are fetched remotely.
        String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId != null){
            HashMap<String, String> hotelsLoadMap = (HashMap<String, String>) AppPreferences.instance.getStringMap("hotelsLoad");
            if (hotelsLoadMap.get(hotelId) != null && Objects.requireNonNull(hotelsLoadMap.get(hotelId)).equals("100"))
                hotelsDownloaded = true;
        }
        this.citiesDownloaded = false;
        // The destination is looked up by the id stored in preferences, not by the cityId
        // argument, and its entry in "citiesViewMode" must also equal "100".
        String cityId2 = AppPreferences.instance.getDestinationId();
        HashMap<String, String> citiesDownloadMap = (HashMap<String, String>) AppPreferences.instance.getStringMap("citiesViewMode");
        if (citiesDownloadMap.get(cityId2) != null && Objects.requireNonNull(citiesDownloadMap.get(cityId2)).equals("100"))
            this.citiesDownloaded = true;
        this.layoutMode = 0;
        // Each numbered first-page layout gets its own mode so binding and the holder constructor
        // can pick margins and card heights; unknown layouts fall back to mode 0.
        if (layoutRes == R.layout.grid_item_first_page_p_1)
            this.layoutMode = 1;
        else if (layoutRes == R.layout.grid_item_first_page_p_2)
            this.layoutMode = 2;
        else if (layoutRes == R.layout.grid_item_first_page_p_3)
            this.layoutMode = 3;
        else if (layoutRes == R.layout.grid_item_first_page_p_4)
            this.layoutMode = 4;
        else if (layoutRes == R.layout.grid_item_first_page_mgc)
            this.layoutMode = -1;
        // Mode 1 fills the screen width with square cards separated by 2dp gaps; gridMetrics must
        // be non-null here, and requireNonNull fails fast otherwise.
        if (this.layoutMode == 1) {
            Objects.requireNonNull(gridMetrics);
            DisplayMetrics metrics = AGActionBarActivity.displayMetrics;
            // The gap is truncated to whole pixels before subtracting: at width 1080, density 3.0
            // and 3 columns, the gap is 6 and 1080 - 2 * 6 = 1068 pixels are left for cards.
            float width = (float) metrics.widthPixels - (gridMetrics.columnCount - 1) * (int) (2.0F * metrics.density);
            // Continuing the example, 1068 / 3 gives an itemWidth of 356 pixels, read later by the
            // view holder constructor for width and height.
            gridMetrics.itemWidth = width / (float) gridMetrics.columnCount;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The default layout is chosen after layoutMode was fixed, so a 0 resource always binds in
        // mode 0.
        if (layoutRes == 0)
            layoutRes = R.layout.poi_grid_item_mosaic;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // The view type is passed through so the holder constructor can size the card for its row
        // kind before the first bind.
        return new HotelServiceViewHolder(view, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HotelServiceViewHolder holder2 = (HotelServiceViewHolder) holder;
        HotelInfoServicesActivity.HotelServiceItem item = items.get(position);
        holder2.node = item.node;
        // Recycled holders still show the previous item's picture and badge; clearing through
        // resource, drawable and URI keeps an old image from flashing while the new one loads.
        holder2.pictureView.setImageResource(0);
        holder2.pictureView.setImageDrawable(null);
        holder2.pictureView.setImageURI(null);

        holder2.webAvailabilityIcon.setImageResource(0);
        holder2.webAvailabilityIcon.setImageDrawable(null);
        holder2.webAvailabilityIcon.setImageURI(null);
        ViewGroup.LayoutParams layoutParams = holder2.cardView.getLayoutParams();
        ViewGroup.MarginLayoutParams margLayoutParams;
        // Base margins before type-specific handling: in mode 0 with a spacing unit of 24 pixels,
        // left and right become 12 and top 24; mode 1 uses 2dp top and right gaps to match the
        // constructor's width calculation.
        if (layoutMode > -1) {
            if (layoutMode == 0) {
                if (layoutParams instanceof ViewGroup.MarginLayoutParams){
                    margLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    margLayoutParams.leftMargin = dpSizePixels / 2;
                    margLayoutParams.topMargin = dpSizePixels;
                    margLayoutParams.rightMargin = dpSizePixels / 2;
                }
            } else if (layoutMode == 1){
                if (layoutParams instanceof ViewGroup.MarginLayoutParams){
                    margLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    margLayoutParams.topMargin = (int)(2.0F * displayMetrics.density);
                    margLayoutParams.rightMargin = (int)(2.0F * displayMetrics.density);
                }
            }
        }
        // Some layouts lack this overlay, so every later use checks it for null.
        LinearLayout cardShadowLayout2 = holder2.itemView.findViewById(R.id.shadow_LL_2);
        // A top tile is drawn only in the mgc layout and only when the inflated layout contains
        // the tile section; a "topTile" node in any other layout falls through to the ordinary
        // card branch.
        if (layoutMode == -1 &&
                holder2.node.getType() != null && holder2.node.getType().equals("topTile") &&
                holder2.topTileLayout != null) {
            holder2.mainContent.setVisibility(View.GONE);
            holder2.noNetworkLayout.setVisibility(View.GONE);
            holder2.moreInfoText.setVisibility(View.GONE);
            String image = null;
            // The first destination logo is used when a destination is loaded and logos exist;
            // otherwise the image stored in preferences is used, which may be null.
            if (AppData.getInstance().getDestination() != null && app.prefs.PreferenceReadHelper.getDestinationLogos() != null){
                String[] imageArray = app.prefs.PreferenceReadHelper.getDestinationLogos();
                if (imageArray != null && imageArray.length > 0)
                    image =  imageArray[0];
            } else {
                image = AppPreferences.instance.getDestinationImage();
            }
            Drawable imgDrawable = null;
            BooleanHolder isScaledDownHolder = new BooleanHolder();
            // A missing image, an empty one or the literal text "null" leaves the drawable null,
            // which hides the tile below.
            if (image != null && !image.isEmpty() && !image.equals("null")){
                // A bare file name with no slash and no "city" is placed under the destination's
                // folder: "logo.png" for destination 7 becomes "/city/1/7/logo.png", since the
                // separator is "/" on Android.
                if (image.lastIndexOf("/") < 0 && !image.contains("city")){
                    image = "/city/1/" + AppPreferences.instance.getDestinationId() + File.separator + image;
                }
                // Every occurrence of "mobile" in the path becomes "tablet", selecting the larger
                // variant of the picture.
                image = image.replace("mobile", "tablet");
                imgDrawable = AppData.getInstance().getBackgroundImageByName2(image, null, holder2.topTileImage,
                        true,true, true, isScaledDownHolder);
            }
            // The tile is shown only when a drawable came back; hasTopTile is set so the
            // two-column offset counts this row.
            if (imgDrawable != null) {
                holder2.topTileLayout.setVisibility(View.VISIBLE);
                holder2.topTileImage.setImageDrawable(imgDrawable);
                fitTitle(this, holder2.topTileText, holder2.showOnMapCard);
                hasTopTile = true;
            } else
                holder2.topTileLayout.setVisibility(View.GONE);
            return;
        } else if (holder2.node.getType() != null && holder2.node.getType().equals("header")) {
            holder2.mainContent.setVisibility(View.GONE);
            holder2.noNetworkLayout.setVisibility(View.GONE);
            holder2.moreInfoText.setVisibility(View.GONE);
            if (webView != null){
                holder2.webContainer.setVisibility(View.VISIBLE);
                this.hasHeader = true;
                // The WebView is added only to an empty container, so rebinding the same holder
                // does not attach it twice.
                if (holder2.webContainer.getChildCount() == 0)
                    holder2.webContainer.addView(webView);
                if (layoutMode > -1) {
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams && layoutMode != 1) {
                        // Modes 2 to 4 use double spacing and mode 0 single: with a unit of 24
                        // pixels in mode 3, left and right become 24 and top 48.
                        int multiplier = layoutMode > 1 ? 2 : 1;
                        margLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                        margLayoutParams.leftMargin = dpSizePixels * multiplier / 2;
                        margLayoutParams.topMargin = dpSizePixels * multiplier;
                        margLayoutParams.rightMargin = dpSizePixels * multiplier / 2;
                    }
                }
            } else
                holder2.webContainer.setVisibility(View.GONE);
            return;
        } else if (holder2.node.getType() != null && holder2.node.getType().equals("hotelNewsMoreInfoLink") &&
                this.moreInfoText != null && !this.moreInfoText.isEmpty()){
            holder2.mainContent.setVisibility(View.GONE);
            holder2.noNetworkLayout.setVisibility(View.GONE);
            holder2.webContainer.setVisibility(View.GONE);
            holder2.moreInfoText.setVisibility(View.VISIBLE);
            // The configured text gets a trailing ellipsis; clicks are wired by the holder
            // constructor for view type 96.
            holder2.moreInfoText.setText(this.moreInfoText + "...");
            return;
        } else if (holder2.node.getType() != null && holder2.node.getType().equals("noNetworkItem")){
            holder2.noNetworkLayout.setVisibility(View.VISIBLE);
            this.hasNoNetworkItem = true;
            holder2.mainContent.setVisibility(View.GONE);
            holder2.webContainer.setVisibility(View.GONE);
            holder2.moreInfoText.setVisibility(View.GONE);
            if (this.layoutMode > -1) {
                if (layoutParams instanceof ViewGroup.MarginLayoutParams && this.layoutMode != 1) {
                    int multiplier = this.layoutMode > 1 ? 2 : 1;
                    margLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    margLayoutParams.leftMargin = dpSizePixels * multiplier / 2;
                    margLayoutParams.topMargin = dpSizePixels * multiplier;
                    margLayoutParams.rightMargin = dpSizePixels * multiplier / 2;
                }
            }
            // The default message is replaced by the network-unavailable string when
            // showUnavailableText is set; the black shadow uses radius 10 and a 5,5 offset.
            holder2.noNetworkText.setText(activity.getResources().getString(R.string.no_internet));
            holder2.noNetworkText.setShadowLayer(10, 5, 5, activity.getResources().getColor(R.color.color_black));
            if (showUnavailableText){
                holder2.noNetworkText.setText(activity.getResources().getString(R.string.network_unavailable));
            }
            return;
        } else if (holder2.node.getType() == null || !holder2.node.getType().equals("emptyAuxiliaryItem")){
            holder2.mainContent.setVisibility(View.VISIBLE);
            holder2.noNetworkLayout.setVisibility(View.GONE);
            holder2.webContainer.setVisibility(View.GONE);
            holder2.moreInfoText.setVisibility(View.GONE);
            if (layoutMode > -1) {
                if (layoutParams instanceof ViewGroup.MarginLayoutParams && layoutMode != 1) {
                    int multiplier = layoutMode > 1 ? 2 : 1;
                    margLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    margLayoutParams.leftMargin = dpSizePixels * multiplier / 2;
                    margLayoutParams.topMargin = dpSizePixels * multiplier;
                    margLayoutParams.rightMargin = dpSizePixels * multiplier / 2;
                }
            } else if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                // Two-column grid: items after the full-width ones alternate their outer margins
                int offset = 0;
                if (this.hasTopTile)
                    offset++;
                if (this.hasHeader)
                    offset++;
                if (this.hasNoNetworkItem)
                    offset++;
                if (position >= offset) {
                    // Left-column cards get a double left and single right margin and right-column
                    // cards the reverse, so two single margins meet in the middle and the outer
                    // edges get double spacing.
                    if ((position - offset) % 2 == 0){
                        margLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
                        margLayoutParams.leftMargin = dpSizePixels * 2;
                        margLayoutParams.rightMargin = dpSizePixels;
                    } else {
                        margLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                        margLayoutParams.leftMargin = dpSizePixels;
                        margLayoutParams.rightMargin = dpSizePixels * 2;
                    }
                }
                margLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                // Every mgc card gets a double top margin, whichever column it is in.
                margLayoutParams.topMargin = dpSizePixels * 2;
            }
            // Locked items become disabled: the card stops taking clicks and the darkening overlay
            // shows. A listener left over from an earlier bind does no harm because onClick
            // returns early for disabled holders.
            holder2.disabled = item.locked;
            LinearLayout shadowLayout = holder2.itemView.findViewById(R.id.shadow_LL);
            ImageView shadowImage = holder2.itemView.findViewById(R.id.shadow_IV);
            if (holder2.disabled) {
                holder2.cardView.setClickable(false);
                holder2.cardView.setFocusable(false);
            } else {
                // Only enabled cards get the ripple foreground and the holder as click listener,
                // which forwards the click to the hosting activity.
                holder2.cardView.setForeground(activity.getResources().getDrawable(R.drawable.ripple_effect_4));
                holder2.cardView.setClickable(true);
                holder2.cardView.setFocusable(true);
                holder2.cardView.setOnClickListener(holder2);
            }
            // The two shadow views mark a locked card, while the second overlay, used as a tinted
            // title backdrop in modes 1 and 4, is hidden for it.
            if (holder2.disabled) {
                if (shadowLayout != null)
                    shadowLayout.setVisibility(View.VISIBLE);
                if (shadowImage != null)
                    shadowImage.setVisibility(View.VISIBLE);
                if (cardShadowLayout2 != null)
                    cardShadowLayout2.setVisibility(View.GONE);
            } else {
                if (shadowLayout != null)
                    shadowLayout.setVisibility(View.GONE);
                if (shadowImage != null)
                    shadowImage.setVisibility(View.GONE);
                if (cardShadowLayout2 != null)
                    cardShadowLayout2.setVisibility(View.VISIBLE);
            }
        }
        // Margin fields were changed in place on the existing params, so a new layout pass is
        // needed for them to take effect.
        holder2.cardView.requestLayout();
        Drawable drawable = null;
        AppDataContainer appDataContainer = AppData.getInstance().getContainer();
        String imageFilename = null;
        // The "show_on_map" node takes its picture from the hotel info document instead of from
        // its own images.
        if (appDataContainer != null && holder2.node.getId() != null &&
                holder2.node.getId().equals("show_on_map"))
            imageFilename = appDataContainer.hotelInfoDoc.mapNodeImage;
        String imgUrl = null;
        if (imageFilename != null && !imageFilename.isEmpty()) {
            // A media URL is the base stored for the file name followed by the file name; without
            // a stored base the map node falls to the next branches.
            if (appDataContainer.hotelMediaUrls != null &&
                    appDataContainer.hotelMediaUrls.containsKey(imageFilename))
                imgUrl = appDataContainer.hotelMediaUrls.get(imageFilename) + imageFilename;
        }
        // A local lookup is tried with an empty default; when it yields nothing, the node's own
        // resource id is used, or the empty drawable when that id is 0.
        if (imgUrl != null){
            Drawable defaultImage = this.activity.getResources().getDrawable(R.drawable.empty);
            drawable = AppData.getInstance().getImageByName(imgUrl, holder2.pictureView, activity, defaultImage, false);
            if (drawable != null)
                holder2.pictureView.setImageDrawable(drawable);
            else {
                int imgId = holder2.node.getImageId();
                if (imgId == 0)
                    holder2.pictureView.setImageResource(R.drawable.empty);
                else
                    holder2.pictureView.setImageResource(imgId);
            }
        } else if (AppData.getInstance().checkNodeImage(holder2.node) ||
                AppData.getInstance().checkNodeMainImage(holder2.node) ||
                drawableCache != null) {
            if (drawableCache != null && drawableCache.get(holder2.node.getId()) != null) {
                drawable = drawableCache.get(holder2.node.getId());
                if (drawable != null)
                    holder2.pictureView.setImageDrawable(drawable);
            }
            String imageUrl = null;
            if (drawable == null) {
                if (appDataContainer != null) {
                    String imageFile;
                    try {
                        // The picture file is entry 2 of the main image array, or of the first
                        // image array when there are no main images; a missing list or a shorter
                        // array throws, is logged, and leaves imageUrl null.
                        if (holder2.node.getMainImages() != null)
                            imageFile = holder2.node.getMainImages()[2];
                        else {
                            String[] imageArray = holder2.node.getImages().get(0);
                            imageFile = imageArray[2];
                        }
                        // Hotel screens resolve the file against hotel media bases, city screens
                        // against city media bases; a file with no base leaves imageUrl null.
                        if (hotelMode) {
                            if (appDataContainer.hotelMediaUrls != null && appDataContainer.hotelMediaUrls.containsKey(imageFile))
                                imageUrl = appDataContainer.hotelMediaUrls.get(imageFile) + imageFile;
                        } else {
                            if (appDataContainer.cityMediaUrls != null && appDataContainer.cityMediaUrls.containsKey(imageFile))
                                imageUrl = appDataContainer.cityMediaUrls.get(imageFile) + imageFile;
                        }
                    } catch (Exception e) {
                        Logger.error("HotelInfoRecyclerServicesAdapterFirstPage", "Exception!!!", e);
                    }
                }
                if (imageUrl != null){
                    if (hotelMode) {
                        // Content not yet downloaded is loaded remotely with Glide, center-cropped
                        // behind a spinner placeholder, unless the adapter is offline, in which
                        // case a grey empty tile is shown; downloaded content is read through
                        // AppData instead.
                        if (!hotelsDownloaded) {
                            if (!offline)
                                Glide.with(activity).
                                        load(HttpRequestHelper.route("https://media.example/pub" + imageUrl)).centerCrop().
                                        placeholder(R.drawable.spinner_frame_transparent).
                                        into(holder2.pictureView);
                            else {
                                holder2.pictureView.setBackgroundColor(activity.getResources().getColor(R.color.color_light_gray_transparent));
                                holder2.pictureView.setImageResource(R.drawable.empty);
                            }
                        } else {
                            Drawable defaultImage = activity.getResources().getDrawable(R.drawable.empty);
                            drawable = AppData.getInstance().getImageByName(imageUrl, holder2.pictureView, activity, defaultImage, false);
                            if (drawable != null)
                                holder2.pictureView.setImageDrawable(drawable);
                        }
                    } else {
                        // The city branch mirrors the hotel branch but checks citiesDownloaded.
                        if (!citiesDownloaded) {
                            if (!offline)
                                Glide.with(activity).
                                        load(HttpRequestHelper.route("https://media.example/pub" + imageUrl)).centerCrop().
                                        placeholder(R.drawable.spinner_frame_transparent).
                                        into(holder2.pictureView);
                            else {
                                holder2.pictureView.setBackgroundColor(activity.getResources().getColor(R.color.color_light_gray_transparent));
                                holder2.pictureView.setImageResource(R.drawable.empty);
                            }
                        } else {
                            Drawable defaultImage = activity.getResources().getDrawable(R.drawable.empty);
                            drawable = AppData.getInstance().getImageByName(imageUrl, holder2.pictureView, activity, defaultImage, false);
                            if (drawable != null)
                                holder2.pictureView.setImageDrawable(drawable);
                        }
                    }
                } else
                    holder2.pictureView.setImageResource(R.drawable.spinner_frame_transparent);
            }
            // The info label shows only when AppData has information for the picture's URL; if the
            // picture came from the cache, imageUrl is still null at this point.
            if (holder2.infoText != null) {
                holder2.infoText.setVisibility(View.GONE);
                String imgInfo = AppData.getInstance().getImageInfoByName(imageUrl);
                if (imgInfo != null) {
                    holder2.infoText.setVisibility(View.VISIBLE);
                    holder2.infoText.setOnClickListener(new LinkClickListener2(holder2, imgInfo));
                }
            }
        } else {
            // Nodes without image data show their bundled resource, or the empty drawable when the
            // id is 0.
            int imgId = holder2.node.getImageId();
            if (imgId == 0)
                holder2.pictureView.setImageResource(R.drawable.empty);
            else
                holder2.pictureView.setImageResource(imgId);
        }
        holder2.pictureView.setVisibility(View.VISIBLE);
        // The node name is fitted to the title width by the holder's sizer, which started from the
        // title's inflated text size.
        holder2.titleText.setText(holder2.node.getName());
        holder2.textSizer.fitText(holder2.titleText, holder2.titleText.getText().toString());
        if (this.layoutMode == -1)
            holder2.titleText.setShadowLayer(5.0F, 2.0F, 2.0F, this.activity.getResources().getColor(com.cyrotia.audioguide.spb.R.color.color_black));
        // The map node's title is replaced after fitting, so the replacement keeps the size
        // computed for the node name.
        if (holder2.node.getId() != null && holder2.node.getId().equals("show_on_map"))
            holder2.titleText.setText(this.activity.getResources().getString(R.string.where_we_are));
        // Text colour is applied only outside the mgc layout, where titles keep the layout's
        // colour with a shadow.
        if (this.layoutMode > -1)
            holder2.titleText.setTextColor(this.textColor);
        if (displayType == 2) {
            holder2.titleText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            holder2.titleText.setTextSize(24.0F);
        }
        // Modes 0, 2 and 3 tint the title itself; modes 1 and 4 tint the overlay behind it at 40%
        // opacity; the mgc layout gets no tint.
        if (layoutMode == 0 || layoutMode == 2 || layoutMode == 3) {
           holder2.titleText.setBackgroundColor(backgroundColor);
        } else if ((layoutMode == 1 || layoutMode == 4) && cardShadowLayout2 != null){
            cardShadowLayout2.setBackgroundColor(backgroundColor);
            cardShadowLayout2.setAlpha(0.4f);
        }
        // For link nodes the offline badge depends on the link target: HREF links with an href and
        // no mgc_href are checked by showWebLink unless a "weather" parameter other than "false"
        // is present, which hides the badge; any failure while reading or decoding the link also
        // hides it.
        if (holder2.node.getType() != null && holder2.node.getType().equals(IHotelNode.NODE_TYPE.LINK.name())) {
            if (holder2.node.getLink() != null && holder2.node.getLink().getActivity() != null) {
                if (holder2.node.getLink().getActivity().equals("HREF") &&
                        holder2.node.getLink().getParams() != null &&
                        holder2.node.getLink().getParams().get("href") != null &&
                        holder2.node.getLink().getParams().get("mgc_href") == null) {
                    if (holder2.node.getLink().getParams().get("weather") != null &&
                            !Objects.requireNonNull(holder2.node.getLink().getParams().get("weather")).equals("false"))
                        holder2.webAvailabilityIcon.setVisibility(View.GONE);
                    else {
                        try {
                            String weatherLink = Objects.requireNonNull(holder2.node.getLink().getParams().get("href")).toString();
                            weatherLink = BitmapDecoder.decodeUrl(weatherLink);
                            holder2.showWebLink(weatherLink);
                        } catch (Exception e) {
                            holder2.webAvailabilityIcon.setVisibility(View.GONE);
                        }
                    }
                } else
                    holder2.webAvailabilityIcon.setVisibility(View.GONE);
            } else {
                // Link nodes without a link activity fall back to the node's own href map; no href
                // means no badge.
                Map<String, Object> href = holder2.node.getHref();
                if (href != null && href.get("href") != null) {
                    String link = Objects.requireNonNull(href.get("href")).toString();
                    link = BitmapDecoder.decodeUrl(link);
                    holder2.showWebLink(link);
                } else
                    holder2.webAvailabilityIcon.setVisibility(View.GONE);
            }
        } else if ((this.hotelMode && this.hotelsDownloaded) || (!this.hotelMode && this.citiesDownloaded)){
            holder2.webAvailabilityIcon.setVisibility(View.GONE);
        } else if (!this.offline)
            holder2.webAvailabilityIcon.setVisibility(View.GONE);
        else {
            // The badge is the base height times 3 on device size class 1 and 4 otherwise, and 1.5
            // times as wide: a base of 16 pixels with ratio 4 gives 96 by 64.
            int maxHeight = this.activity.getResources().getDimensionPixelSize(R.dimen.wa_height);
            holder2.webAvailabilityIcon.setImageResource(R.drawable.network_off_white_msg);
            int resizeRatio = 4;
            if (AGActionBarActivity.deviceSizeClass == 1)
                resizeRatio = 3;
            if (layoutMode == 1) {
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) ((float) maxHeight * (float) resizeRatio * 1.5F), maxHeight * resizeRatio);
                holder2.webAvailabilityIcon.setLayoutParams(iconParams);
            } else {
                // FrameLayout params extend MarginLayoutParams, so the check below always passes
                // on this path and the badge gets a one-unit inset from the left and top.
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams((int) ((float) maxHeight * (float) resizeRatio * 1.5F), maxHeight * resizeRatio);
                holder2.webAvailabilityIcon.setLayoutParams(iconParams);
                ViewGroup.LayoutParams currentParams = holder2.webAvailabilityIcon.getLayoutParams();
                if (currentParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) currentParams;
                    marginParams.leftMargin = dpSizePixels;
                    marginParams.topMargin = dpSizePixels;
                    holder2.webAvailabilityIcon.requestLayout();
                }
            }
            holder2.webAvailabilityIcon.setVisibility(View.VISIBLE);
        }
        // The news badge counts news ids missing from the last-read set: 5 news ids with 3 of them
        // read show "2"; when all are read the badge is hidden.
        if (holder2.node.getType() != null && holder2.node.getType().equals(IHotelNode.NODE_TYPE.NEWS.name())) {
            Set<String> lastReadSet = AppData.getInstance().getLastReadNews();
            int newNews = 0;
            for (String id : AppData.getInstance().getAllNewsNodesIds())
                if (!lastReadSet.contains(id))
                    newNews++;
            if (newNews > 0) {
                holder2.newsFrame.setVisibility(View.VISIBLE);
                String newsStr = "" + newNews;
                holder2.newsCountText.setText(newsStr);
            } else
                holder2.newsFrame.setVisibility(View.GONE);
        } else
            holder2.newsFrame.setVisibility(View.GONE);
        // For feedback nodes with a current hotel, the icon is a question mark until any stored
        // estimation for that hotel is a non-empty value other than "0", then a check mark;
        // estimation values are cast to String.
        if (AppPreferences.instance.getHotelId() != null && holder2.node.getType() != null &&
                holder2.node.getType().equals(IHotelNode.NODE_TYPE.FEEDBACK.name())) {
            if (UserDb.getInstance(activity) != null){
                boolean noFeedbacks = true;
                ObjectEstimation objectEstimation = UserDb.getInstance(activity).getObjectEstimation(AppPreferences.instance.getHotelId());
                if (objectEstimation != null && objectEstimation.getEstimations() != null &&
                        !objectEstimation.getEstimations().isEmpty()){
                    for (String key : objectEstimation.getEstimations().keySet()){
                        String estim = (String) objectEstimation.getEstimations().get(key);
                        if (estim != null && !estim.isEmpty() && !estim.equals("0")) {
                            noFeedbacks = false;
                            break;
                        }
                    }
                }
                holder2.feedbackIcon.setImageResource(noFeedbacks ? R.drawable.question3 : R.drawable.check_green_small);
                holder2.feedbackIcon.setVisibility(View.VISIBLE);
                // The first time a feedback card is bound for a hotel, "1" is stored for it in the
                // feedback availability map.
                Map<String, String> feedbackAvailabilityMap = AppPreferences.instance.getStringMap("feedbackAvailabilityMap");
                if (feedbackAvailabilityMap.get(AppPreferences.instance.getHotelId()) == null){
                    feedbackAvailabilityMap.put(AppPreferences.instance.getHotelId(), "1");
                    AppPreferences.instance.setMap(feedbackAvailabilityMap, "feedbackAvailabilityMap");
                }
                // Returning here keeps the feedback icon visible; every other path reaches the
                // line that hides it.
                return;
            }
        }
        holder2.feedbackIcon.setVisibility(View.GONE);
    }

    @Override
    public final int getItemViewType(int position) {
        String itemType = this.items.get(position).node.getType();
        if (itemType != null) {
            if (itemType.equals("topTile"))
                return 94;
            if (this.webView != null && itemType.equals("header"))
                return 98;
            if (this.moreInfoText != null && !this.moreInfoText.trim().isEmpty() &&
                    itemType.equals("hotelNewsMoreInfoLink"))
                return 96;
            if (itemType.equals("noNetworkItem"))
                return 97;
            if (position == this.items.size() - 1) {
                if (itemType.equals("emptyAuxiliaryItem"))
                    return 95;
            }
        }
        return 99;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    // Splits a long destination name over several lines and scales the text to fit the title width
    public static void fitTitle(HotelServicesAdapter hotelServicesAdapter, TextView titleTextView, CardView showOnMapCard){
        String text = null;
        if (AppPreferences.instance.getRealDestinationName() != null){
            text = AppPreferences.instance.getRealDestinationName();
        } else {
            if (AppData.getInstance().getDestination() != null &&
                    AppData.getInstance().getDestination().getName() != null){
                text = AppData.getInstance().getDestination().getName();
            }
        }
        if (text == null || text.isEmpty())
            return;
        // The shadow and text are applied before the width check, so they stay even if sizing is
        // skipped.
        float shadow = 10.0f;
        int textColor = hotelServicesAdapter.activity.getResources().getColor(R.color.color_black);
        titleTextView.setShadowLayer(shadow, 5.0f, 5.0f, textColor);
        titleTextView.setText(text);
        int screenWidth = hotelServicesAdapter.activity.getResources().getDisplayMetrics().widthPixels;
        float textWidth;
        float[] maxSize = new float[3];
        float[] defSize = { 20, 30, 40 };
        if (showOnMapCard.getVisibility() == View.GONE)
            textWidth = (float) screenWidth / 12.0f;
        else
            textWidth = (float) screenWidth / 9;
        maxSize[0] = textWidth;
        maxSize[1] = textWidth;
        maxSize[2] = textWidth;
        // Base sizes are 20, 30 and 40 pixels for display types 0, 1 and 2.
        float textSize = defSize[hotelServicesAdapter.displayType];
        Paint titlePaint = titleTextView.getPaint();
        float viewWidth = (float) titleTextView.getLayoutParams().width;
        // Only a fixed pixel width can be measured against; MATCH_PARENT (-1) and WRAP_CONTENT
        // (-2) are not positive, so sizing stops at the inflated size.
        if (viewWidth <= 0) return;
        // The paint is reset to the base size before any measuring, so each measured width is at
        // base size and the scale factor below is linear.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defSize[hotelServicesAdapter.displayType]);
        String[] dashParts = text.split("-");
        String[] spaceParts = text.split(" ");
        float percent;
        float firstPartWidth;
        float lastPartWidth;
        float middlePartWidth;
        float firstPartWeight;
        float lastPartWeight;
        // Single words and names under 11 characters stay on one line. The size becomes base /
        // (1.1 * fraction), where fraction is the measured width over the view width, and only
        // when the fraction is at most 0.9, so text only grows: base 30 at fraction 0.5 gives 54.5
        // pixels, below a 120 cap.
        if ((dashParts.length == 1 && spaceParts.length == 1) || text.length() < 11){
            percent = titlePaint.measureText(titleTextView.getText().toString()) / viewWidth;
            if (percent <= 0.9f)
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(maxSize[hotelServicesAdapter.displayType], textSize / (1.1f * percent)));
        } else {
            // Dashes win over spaces when choosing where to break. Two dash parts break after the
            // dash and scale by the wider line; more than three parts keep the base size on one
            // line.
            if (dashParts.length > 1){
                if (dashParts.length == 2){
                    String twoDashText = dashParts[0].trim() + " -\n" + dashParts[1].trim();
                    titleTextView.setText(twoDashText);
                    float dashLineWidth = titlePaint.measureText(dashParts[0] + "-");
                    percent = titlePaint.measureText(dashParts[1]);
                    firstPartWidth = dashLineWidth / viewWidth;
                    lastPartWidth = percent / viewWidth;
                    middlePartWidth = Math.max(firstPartWidth, lastPartWidth);
                    if (middlePartWidth <= 0.9f)
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(maxSize[hotelServicesAdapter.displayType],
                                textSize / (1.1f * middlePartWidth)));
                }
                if (dashParts.length != 3)
                    return;
                // Three dash parts go on two lines for names up to 25 characters, or for any
                // length when display type is not 0; the split whose line lengths in characters
                // are closer to equal wins.
                if (text.length() <= 25 || hotelServicesAdapter.displayType != 0) {
                    String firstPart = dashParts[0].trim() + " - " + dashParts[1].trim();
                    String secondPart = "\n-" + dashParts[2].trim();
                    float weight1 = (float) firstPart.length() / (float) secondPart.length();
                    String secondPart2 = dashParts[0].trim() + " -\n";
                    String firstPart2 = dashParts[1].trim() + " - " + dashParts[2].trim();
                    float weight2 = (float) secondPart2.length() / (float) firstPart2.length();
                    // For "North-Bay-Town" the first split gives 11/6 = 1.83 and the second 8/10 =
                    // 0.8, so the second wins, giving "North -" over "Bay - Town".
                    if (Math.abs(weight1 - 1.0f) < Math.abs(weight2 - 1.0f)) {
                        titleTextView.setText(firstPart + secondPart);
                        firstPartWidth = titlePaint.measureText(firstPart);
                        lastPartWidth = titlePaint.measureText(secondPart);
                        firstPartWeight = firstPartWidth / viewWidth;
                        lastPartWeight = lastPartWidth / viewWidth;
                        percent = Math.max(firstPartWeight, lastPartWeight);
                        if (percent <= 0.9f)
                            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(maxSize[hotelServicesAdapter.displayType],
                                    textSize / (1.1f * percent)));
                    } else{
                        titleTextView.setText(secondPart2 + firstPart2);
                        middlePartWidth = titlePaint.measureText(secondPart2);
                        firstPartWidth = titlePaint.measureText(firstPart2);
                        lastPartWidth = middlePartWidth / viewWidth;
                        middlePartWidth = firstPartWidth / viewWidth;
                        firstPartWeight = Math.max(lastPartWidth, middlePartWidth);
                        if (firstPartWeight <= 0.9f)
                            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(maxSize[hotelServicesAdapter.displayType],
                                    textSize / (1.1f * firstPartWeight)));
                    }
                } else {
                    // Long three-part names in display type 0 get one line per part, and the
                    // widest of the three lines sets the scale.
                    String firstPart = dashParts[0].trim() + " - ";
                    String secondPart = "\n" + dashParts[1].trim() + " - ";
                    String firstPart2 = "\n" + dashParts[2].trim();
                    titleTextView.setText(firstPart + secondPart + firstPart2);
                    float secondWidth = titlePaint.measureText(firstPart);
                    float firstLastWeight = titlePaint.measureText(secondPart);
                    float thirdPartWidth = titlePaint.measureText(firstPart2);
                    percent = Math.max(thirdPartWidth / viewWidth, Math.max(secondWidth / viewWidth,
                            firstLastWeight / viewWidth));
                    if (percent <= 0.9f)
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(maxSize[hotelServicesAdapter.displayType],
                                textSize / (1.1f * percent)));
                }
            } else {
                // Names with no dashes break at spaces: two words go one per line, three words on
                // two lines chosen by balance, and more than three keep the base size.
                if (spaceParts.length <= 1)
                    return;
                if (spaceParts.length == 2){
                    String twoSpaceText = spaceParts[0] + "\n" + spaceParts[1];
                    titleTextView.setText(twoSpaceText);
                    float firstPartWidth2 = titlePaint.measureText(spaceParts[0]);
                    float lastPartWidth2 = titlePaint.measureText(spaceParts[1]);
                    float firstPartWeight2 = firstPartWidth2 / viewWidth;
                    float lastPartWeight2 = lastPartWidth2 / viewWidth;
                    float middlePartWeight2 = Math.max(firstPartWeight2, lastPartWeight2);
                    if (middlePartWeight2 <= 0.9f)
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(maxSize[hotelServicesAdapter.displayType],
                                textSize / (1.1f * middlePartWeight2)));
                }
                if (spaceParts.length != 3)
                    return;
                String firstPart = spaceParts[0] + " " + spaceParts[1];
                String secondPart = "\n" + spaceParts[2];
                float firstWeight = (float) firstPart.length() / (float) secondPart.length();
                String firstLine = spaceParts[0] + "\n";
                String secondLine = spaceParts[1] + " " + spaceParts[2];
                float secondWeight = (float) firstLine.length() / (float) secondLine.length();
                // For "Old Town Square" the ratios are 8/7 = 1.14 and 4/11 = 0.36; the first is
                // closer to 1, giving "Old Town" over "Square".
                if (Math.abs(firstWeight - 1.0F) < Math.abs(secondWeight - 1.0F)){
                    titleTextView.setText(firstPart + secondPart);
                    firstPartWidth = titlePaint.measureText(firstPart);
                    lastPartWidth = titlePaint.measureText(secondPart);
                    firstPartWeight = firstPartWidth / viewWidth;
                    lastPartWeight = lastPartWidth / viewWidth;
                    percent = Math.max(firstPartWeight, lastPartWeight);
                    if (percent <= 0.9f)
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(maxSize[hotelServicesAdapter.displayType], textSize / (percent * 1.1F)));
                } else {
                    titleTextView.setText(firstLine + secondLine);
                    firstPartWidth = titlePaint.measureText(firstLine);
                    lastPartWidth = titlePaint.measureText(secondLine);
                    firstPartWeight = firstPartWidth / viewWidth;
                    lastPartWeight = lastPartWidth / viewWidth;
                    percent = Math.max(firstPartWeight, lastPartWeight);
                    if (percent <= 0.9f)
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(maxSize[hotelServicesAdapter.displayType], textSize / (1.1f * percent)));
                }
            }
        }
    }

    /**
     * Looks up every view the row kinds might use and sizes the card for its view type; views
     * absent from the inflated layout stay null, which is why the top tile section is checked for
     * null before use.
     */
    public final class HotelServiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CardView cardView;
        public final FrameLayout webContainer;
        public final TextView titleText, newsCountText, noNetworkText, infoText, moreInfoText, topTileText;
        public final FrameLayout newsFrame, mainContent;
        public final ImageView pictureView, topTileImage, webAvailabilityIcon, feedbackIcon;
        public final RelativeLayout noNetworkLayout, topTileLayout;
        public Node node;
        public final TextAutoSizer textSizer;
        public final CardView showOnMapCard;
        public boolean disabled;
        /**
         * Keeps a reference to the owning adapter so the holder can reach its state and resources.
         */
        public final HotelServicesAdapter adapter = HotelServicesAdapter.this;

        public HotelServiceViewHolder(View itemView, int viewType) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.card_view_outer);
            this.webContainer = itemView.findViewById(R.id.web_container);
            this.titleText = itemView.findViewById(R.id.title);
            this.pictureView = itemView.findViewById(R.id.picture);
            this.infoText = itemView.findViewById(R.id.information);
            this.webAvailabilityIcon = itemView.findViewById(R.id.webAvailability);
            this.feedbackIcon = itemView.findViewById(R.id.feedback);
            this.newsFrame = itemView.findViewById(R.id.newsFL);
            this.newsCountText = itemView.findViewById(R.id.newNbrNewsText);
            this.mainContent = itemView.findViewById(R.id.mainContent);
            this.noNetworkText = itemView.findViewById(R.id.noNetworkItem);
            this.noNetworkLayout = itemView.findViewById(R.id.noNetworkItem_RL);
            this.moreInfoText = itemView.findViewById(R.id.hotelNewsMoreInfoLink_TV);
            this.topTileLayout = itemView.findViewById(R.id.topTileItem_RL);
            this.topTileImage = itemView.findViewById(R.id.topTileItem_IV);
            this.topTileText = itemView.findViewById(R.id.topTileItem_TV);
            this.showOnMapCard = itemView.findViewById(R.id.buttonShowOnMapCV);
            // The sizer starts from the title's inflated text size, so fitting in onBindViewHolder
            // works from the layout's own size.
            this.textSizer = new TextAutoSizer(this.titleText.getTextSize());
            // Ordinary cards in modes 0 to 4 take itemWidth as width; heights are square in modes
            // 1 and 4, 24% in mode 2, 120% with a 40% title in mode 3, and 60% in mode 0: an
            // itemWidth of 356 gives 85 pixels in mode 2 and 213 in mode 0.
            if (viewType == 99) {
                if (layoutMode > -1) {
                    this.cardView.getLayoutParams().width = (int)gridMetrics.itemWidth;
                    if (layoutMode == 1)
                        this.cardView.getLayoutParams().height = (int)gridMetrics.itemWidth;
                    else if (layoutMode == 2) {
                        this.cardView.getLayoutParams().height = (int)(gridMetrics.itemWidth * 0.24F);
                        // Only display type 2 overrides the mode 2 height: 18% of itemWidth in
                        // portrait (orientation value 1) and 22% otherwise.
                        if (displayType != 2)
                            return;
                        float density = 0.18F;
                        if (activity.getResources().getConfiguration().orientation != 1)
                            density = 0.22F;
                        this.cardView.getLayoutParams().height = (int)(gridMetrics.itemWidth * density);
                    } else if (layoutMode == 3) {
                        this.cardView.getLayoutParams().height = (int) (gridMetrics.itemWidth * 1.20f);
                        this.titleText.getLayoutParams().height = (int) (gridMetrics.itemWidth * 0.40f);
                    } else if (layoutMode == 4)
                        this.cardView.getLayoutParams().height = (int)gridMetrics.itemWidth;
                    else
                        this.cardView.getLayoutParams().height = (int)(gridMetrics.itemWidth * 0.6F);
                } else {
                    // In the mgc layout, two cards share the screen width less six spacing units,
                    // matching the double outer and single inner margins set when binding: 1080
                    // pixels with a unit of 24 gives 468-pixel cards 234 pixels tall.
                    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                    int cardWidth = (screenWidth - 2 * dpSizePixels * 3) / 2;
                    this.cardView.getLayoutParams().width = cardWidth;
                    this.cardView.getLayoutParams().height = (int)((float)cardWidth * 0.5F);
                }
            } else if (viewType == 98) {
                // Headers span the screen less the same side margins binding applies: one unit
                // each side in mode 0, two in modes 2 and up, and in mode 1 the screen plus a 2dp
                // overhang; height wraps content (-2).
                if (layoutMode > -1) {
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    int screenWidth = displayMetrics.widthPixels;
                    int cardWidth = screenWidth - 2 * dpSizePixels;
                    if (layoutMode == 1)
                        cardWidth = screenWidth + (int)(displayMetrics.density * 2.0F);
                    else if (layoutMode > 1)
                        cardWidth = screenWidth - 2 * dpSizePixels * 2;
                    this.cardView.setLayoutParams(new FrameLayout.LayoutParams(cardWidth, -2));
                } else {
                    // In the mgc layout the header is a transparent, square-cornered full-width
                    // strip so the web content shows without card chrome.
                    this.cardView.setBackgroundColor(AGApplication.instance.getResources().getColor(R.color.color_transparent));
                    this.cardView.setRadius(0.0F);
                    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                    this.cardView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, -2));
                }
            } else if (viewType == 97) {
                if (layoutMode > -1) {
                    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                    int cardWidth = screenWidth - 2 * dpSizePixels;
                    if (layoutMode == 1)
                        cardWidth = (int)((float)screenWidth);
                    else if (layoutMode > 1)
                        cardWidth = screenWidth - 2 * dpSizePixels * 2;
                    this.cardView.setLayoutParams(new FrameLayout.LayoutParams(cardWidth, -2));
                } else {
                    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                    this.cardView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, -2));
                }
                // Creating a no-network holder switches the whole adapter to offline, so only rows
                // bound after this creation use the offline picture and badge paths.
                offline = true;
            } else if (viewType == 96) {
                // The more-info row is a transparent full-width link whose clicks are wired here
                // rather than in onBindViewHolder.
                this.cardView.setBackgroundColor(AGApplication.instance.getResources().getColor(R.color.color_transparent));
                this.mainContent.setVisibility(View.GONE);
                this.cardView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                this.cardView.setClickable(true);
                this.cardView.setFocusable(true);
                this.cardView.setOnClickListener(this);
            } else if (viewType == 95) {
                this.cardView.setBackgroundColor(AGApplication.instance.getResources().getColor(R.color.color_transparent));
                this.cardView.setRadius(0.0F);
                this.mainContent.setVisibility(View.GONE);
                // The trailing spacer is half a unit tall in mode 0 and two units in modes 2 and
                // up; modes 1 and -1 keep the inflated size.
                if (layoutMode == 0) {
                    this.cardView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpSizePixels / 2));
                } else if (layoutMode > 1) {
                    this.cardView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpSizePixels * 2));
                }
            } else if (viewType == 94) {
                this.cardView.setBackgroundColor(AGApplication.instance.getResources().getColor(R.color.color_transparent));
                this.cardView.setRadius(0.0f);
                this.mainContent.setVisibility(View.GONE);
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                this.cardView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, -2));
                if (this.topTileLayout != null) {
                    // The stored destination id must be non-null here. When it matches this
                    // adapter's city, the map card shows and the title takes 40% of the width;
                    // otherwise the title takes 80%. In both cases the tile is 37.5% of the screen
                    // width tall, 405 pixels on a 1080-pixel screen.
                    if (AppPreferences.instance.getDestinationId().equals(cityId)) {
                        this.showOnMapCard.setVisibility(View.VISIBLE);
                        this.topTileText.getLayoutParams().width = (int)((float)screenWidth * 0.40f);
                        this.showOnMapCard.getLayoutParams().width = (int)((float)screenWidth * 0.45f);
                        this.topTileLayout.getLayoutParams().height = (int)((float)screenWidth * 0.375f);
                    } else {
                        this.showOnMapCard.setVisibility(View.GONE);
                        this.topTileText.getLayoutParams().width = (int)((float)screenWidth * 0.80f);
                        this.topTileLayout.getLayoutParams().height = (int)((float)screenWidth * 0.375f);
                    }
                }
            }
        }

        @Override
        public final void onClick(View view) {
            if (this.disabled)
                return;
            if (this.node != null && this.node.getId() != null && this.node.getId().equals("hotelNewsMoreInfoLink")) {
                // This is the holder's TextView, which shadows the adapter's more-info string of
                // the same name.
                if (this.moreInfoText != null) {
                    this.moreInfoText.setTextColor(activity.getResources().getColor(R.color.color_violet));
                    this.moreInfoText.invalidate();
                }
            }
            ((HotelInfoServicesActivity) view.getContext()).openItem(view, this.node.getId(), this.node.getType());
        }

        // Shows the "network off" badge for web links while there is no connection
        public final void showWebLink(String webLink){
            // Only http and https links get the badge, and only when the adapter was created
            // without a network; it is sized like the offline badge in onBindViewHolder and also
            // shows the darkening overlay. Other links, or a connected adapter, hide the badge.
            if (webLink.startsWith("https://") || webLink.startsWith("http://")) {
                if (!hasNetwork) {
                    int iconHeight = activity.getResources().getDimensionPixelSize(R.dimen.wa_height);
                    this.webAvailabilityIcon.setImageResource(R.drawable.network_off_white_msg);
                    // Device size class 1 scales the base height by 3 and others by 4, with width
                    // 1.5 times the height.
                    int resizeRatio = AGActionBarActivity.deviceSizeClass == 1 ? 3 : 4;
                    if (layoutMode == 1) {
                        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) ((float) iconHeight * (float) resizeRatio * 1.5F), iconHeight * resizeRatio);
                        this.webAvailabilityIcon.setLayoutParams(iconParams);
                    } else {
                        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams((int) ((float) iconHeight * (float) resizeRatio * 1.5F), iconHeight * resizeRatio);
                        this.webAvailabilityIcon.setLayoutParams(iconParams);
                        ViewGroup.LayoutParams currentParams = this.webAvailabilityIcon.getLayoutParams();
                        if (currentParams instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) currentParams;
                            marginParams.leftMargin = dpSizePixels;
                            marginParams.topMargin = dpSizePixels;
                            this.webAvailabilityIcon.requestLayout();
                        }
                    }
                    this.webAvailabilityIcon.setVisibility(View.VISIBLE);
                    LinearLayout shadowLayout = this.itemView.findViewById(R.id.shadow_LL);
                    if (shadowLayout != null)
                        shadowLayout.setVisibility(View.VISIBLE);
                    return;
                }
            }
            this.webAvailabilityIcon.setVisibility(View.GONE);
        }
    }

}
