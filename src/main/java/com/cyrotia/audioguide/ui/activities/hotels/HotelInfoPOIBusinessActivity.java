/*
 * Shows the detail screen for one point of interest, found from the "poiId" extra. onCreate fills
 * in a header, an HTML description, a strip of images and videos with page dots, a row of tag
 * icons, contact details, PDF attachments, and offer banners with coupons. onResume rebuilds the
 * coupons, contact and attachments and restarts the image auto-scroll; isUserTouching stops that
 * scroll until the next resume. A connection listener, registered in onCreate and removed in
 * onDestroy, refreshes the details. The download button resets the shared AppData, rewrites the
 * hotel preferences, starts a background sync and relaunches the hotel entry screen.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.ServiceListFragment;
import com.cyrotia.audioguide.ui.components.hotels.CouponView;
import com.cyrotia.audioguide.ui.components.hotels.DetailsView;
import com.cyrotia.audioguide.ui.components.hotels.LoadPartnerButtonView;
import com.cyrotia.audioguide.ui.components.hotels.PdfAttachmentsView;
import com.cyrotia.audioguide.workers.SubscribeWorkerHotelSystemMessages;
import com.cyrotia.model.VideoFile;
import com.cyrotia.model.ads.AdsAction;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.NamedList;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.contact.Contact;

import adapters.ContentAdapter;
import promotions.ContentItem;
import promotions.CouponManager;
import repository.ItemRepository;
import bus.EventBus;
import events.ConnectionEvent;
import events.EventListener;
import app.ui.listeners.InternalLinkMovementMethod;
import app.listeners.ActivityNavigator;
import app.listeners.DrawableProvider;
import logging.Logger;
import utils.NetworkUtils;
import poi.PoiItem;
import app.prefs.AppPreferences;
import app.tasks.ActionRunnable;
import utils.ActionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HotelInfoPOIBusinessActivity extends AGActionBarActivity implements View.OnTouchListener, OnChatItemClickListener, ActivityNavigator, DrawableProvider {

    /**
     * Id read from the "poiId" extra. It is used for lookups, favorites, offers, the map extras
     * and the last-page id saved in onDestroy.
     */
    public String poiId;
    /**
     * Set true in onStart. It is set false just before the download flow finishes the activity, so
     * onDestroy does not store this POI as the last page in that case.
     */
    public boolean isStarted;
    public LinearLayout iconsPanel;
    public FrameLayout webContainer;
    public TextView descriptionView;
    /**
     * Width one tag icon takes, including both side margins. It is written only by the non-tablet
     * branch of getIconLayoutParams and read by layoutIconArrows.
     */
    public int iconSpace;
    /**
     * True while an arrow is held down. It stops a second ACTION_DOWN from starting another
     * animator before ACTION_UP cancels the first.
     */
    public boolean isScrollAnimating;
    /**
     * Shared by scrollImagesAuto and onTouch, so whichever runs last owns the running animation.
     * onTouch's ACTION_UP cancels whatever animator is stored here.
     */
    public ObjectAnimator scrollAnimator;
    /**
     * Offers linked to this POI, taken from ItemRepository in onCreate. It stays null when the POI
     * is missing, and onResume rebuilds the coupon list from it.
     */
    public ArrayList<ContentItem> offers;
    public RecyclerView bannersRecycler;
    public DetailsView detailsView;
    public LoadPartnerButtonView partnerButton;
    public PdfAttachmentsView pdfView;
    public CouponView couponView;
    public LinearLayout imagesList;
    public ImageButton favoriteButton;
    /**
     * Set when the description text matches the URL, hash-tag or at-tag patterns, or when the
     * contact has a non-empty web address. onStart binds the music service only when it is true.
     */
    public boolean hasLinks;
    /**
     * Set to true unconditionally in onCreate. Every branch below that tests it therefore takes
     * the tablet path unless that assignment is changed.
     */
    public boolean isTabletLayout;
    public HorizontalScrollView imagesScroll;
    public LinearLayout llPoiButtons;
    public ScrollView descriptionScroll;
    /**
     * Starts with any coupons for the "adId" extra, then gets each offer's coupons appended.
     * onResume clears it and refills it only from offers.
     */
    public ArrayList coupons = new ArrayList<>();
    public PoiItem poi = null;
    public String activityTitle = "";

    /**
     * Runs on every ConnectionEvent. It re-reads the network state and dims the partner load
     * button to half alpha while offline.
     */
    public final EventListener eventListener = event -> {
        ConnectionEvent connectionEvent = (ConnectionEvent) event;
        detailsView.refresh();
        boolean online = NetworkUtils.isNetworkAvailable();
        partnerButton.loadButton.setAlpha(!online ? 0.5F : 1.0F);
    };

    /**
     * Copied from the "special" extra. POIs of type 5 count as registered, and keep their contact
     * email, web, images and offers, only when this is true.
     */
    public boolean special = false;
    /**
     * While true, scrollImagesAuto returns at once, which ends the auto-scroll loop. Touching the
     * strip or an arrow sets it, and so does onPause; only onResume clears it.
     */
    public boolean isUserTouching = false;
    /**
     * Index of the image-strip child that the next auto-scroll step moves to. It wraps back to 0
     * after the last child.
     */
    public int scrollIndex = 0;

    /**
     * Sizes each tag icon from the slider_image_height dimension. Tablet icons are a fraction of
     * it with a right margin only; other layouts use square icons with equal side margins and also
     * record iconSpace and top-margin the icon panel wrapper.
     */
    public final LinearLayout.LayoutParams getIconLayoutParams() {
        LinearLayout.LayoutParams layoutParams = null;
        if (isTabletLayout) {
            int marginRight = 0;
            int size = 0;
            // Tablet example, with slider_image_height at 480px and density 3: size class 0 gives
            // 60px icons with a 36px right margin; other classes give 80px icons with a 60px
            // margin.
            if (deviceSizeClass == 0) {
                size = (int) ((AGApplication.instance.getResources().getDimension(R.dimen.slider_image_height) / 8));
                marginRight = (int) (12 * displayMetrics.density);
                layoutParams = new LinearLayout.LayoutParams(size, size);
            } else {
                size = (int) ((AGApplication.instance.getResources().getDimension(R.dimen.slider_image_height) / 6));
                marginRight = (int) (20 * displayMetrics.density);
                layoutParams = new LinearLayout.LayoutParams(size, size);

            }
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = marginRight;
        } else {
            // Non-tablet example, with slider_image_height at 480px: size class 0 gives 96px icons
            // with a 12px margin on each side, so iconSpace is 96 + 24 = 120.
            int thumbnailHeight;
            int iconOffset;
            if(deviceSizeClass == 0) {
                thumbnailHeight = (int) (AGApplication.instance.getResources().getDimension(R.dimen.slider_image_height) / 5);
                iconOffset = thumbnailHeight / 8;
                layoutParams = new LinearLayout.LayoutParams(thumbnailHeight, thumbnailHeight);
                layoutParams.leftMargin = iconOffset;
                layoutParams.rightMargin = iconOffset;
            } else {
                // For the larger classes the offset is a sixth of the icon, but each side gets
                // only half of it. With 120px icons that means 20px offset and 10px margins, yet
                // iconSpace still adds the full 2 × 20, giving 160.
                thumbnailHeight = (int) (AGApplication.instance.getResources().getDimension(R.dimen.slider_image_height) / 4);
                iconOffset = thumbnailHeight / 6;
                layoutParams = new LinearLayout.LayoutParams(thumbnailHeight, thumbnailHeight);
                layoutParams.rightMargin = layoutParams.leftMargin = iconOffset / 2;
            }
            iconSpace = thumbnailHeight + 2 * iconOffset;
            View linearLayout1 = (RelativeLayout) findViewById(R.id.iconsLLPanelWrapper);
            if (linearLayout1 != null) {
                // add margin above the icons panel
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = 2 * iconOffset;
                linearLayout1.setLayoutParams(params);
            }
        }

        return layoutParams;
    }

    /**
     * Opens the information screen in image mode at the tapped index. It reads poi, so it must not
     * be called before onCreate has found the POI.
     */
    public final void openImageGallery(int tag) {
        Intent intent = new Intent(HotelInfoPOIBusinessActivity.this, HotelInfoInformationActivity.class);
        Bundle b = new Bundle();
        b.putString("poiId", poi.getId());
        b.putInt("node_image_index", tag);
        b.putString("documentNumber", "images_from_poi");
        b.putString("activityTitle", poi.getTitle());

        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Background for the action-bar activity. The tablet layout gets a fully transparent color.
     * Otherwise the result is null unless the background ImageView exists and cacheEnabled is set;
     * in that case the city logo comes first, then the destination image, then a semi-transparent
     * grey.
     */
    @Override
    public final Drawable getDrawable2() {

        if (isTabletLayout) {
            return new ColorDrawable(0x00FFFFFF);

        } else {
            ImageView backgrImag = (ImageView) findViewById(R.id.activityBackground);
            if (backgrImag != null && cacheEnabled) {
                backgrImag.setAlpha(1.0f);

                // A city logo returns at once, so from here on logo is null until bgDrawable or
                // the grey fallback replaces it.
                Drawable logo = loadCityLogo();
                if (logo != null) return logo;

                String bg = null;
                // The first logo entry of the current destination is preferred. The stored
                // destination image is used only when there is no destination or it has no logo
                // array.
                if (!(AppData.getInstance().getDestination() == null) && !(AppData.getInstance().getDestination().getLogo() == null)) {
                    String[] images = AppData.getInstance().getDestination().getLogo();
                    if (images != null && images.length > 0) {
                        bg = images[0];
                    }
                } else {
                    bg = AppPreferences.instance.getDestinationImage();
                }

                Drawable bgDrawable = null;
                // Skips null, empty and the literal text "null", any of which can come from stored
                // preferences. The name is then switched from its mobile variant to the tablet
                // variant before it is loaded.
                if (bg != null && !bg.isEmpty() && !bg.equals("null")) {
                    bg = bg.replace("mobile", "tablet");
                    bgDrawable = AppData.getInstance().getBackgroundImageByName(bg, null, null, true, true, true, false);
                }

                if (bgDrawable != null)
                    logo = bgDrawable;

                if (logo == null)
                    logo = new ColorDrawable(0xBB606060);
                return logo;

            } else {
                return null;
            }
        }
    }


    /**
     * Handles a chat item tap. If the id belongs to any ad action of any repository item, it opens
     * coupon activation for that id. Otherwise, if the id names a content item tied to this POI,
     * it marks the offers root node with "isOffersNode" and pushes the node back to the
     * repository.
     */
    @Override
    public final void onItemClick(View v, String couponId) {
        CouponManager.getInstance();
        List<CharSequence> allCouponIds = new ArrayList<CharSequence>();

        ItemRepository.getInstance();
        // Builds the full set of ad-action ids on each tap, so the cost grows with items ×
        // actions. An empty repository always falls through to the item lookup.
        for (ContentItem item : ItemRepository.items) {
            for (AdsAction action : item.adsActions) {
                allCouponIds.add(action.getId());
            }
        }

        if (allCouponIds.contains(couponId)) {
            HashMap<String, Object> argsMap = new HashMap<String, Object>();
            argsMap.put("couponId", couponId);
            openActivity(".hotels.HotelInfoCouponActivationActivity", argsMap);
        } else {
            ContentItem item = ItemRepository.getInstance().getItem(couponId);
            if (null != item) {
                // The item counts as tied to this POI when it is owned by it or lists it among its
                // linked ids.
                if (item.poiId.equals(poiId) || item.getLinkedIds().contains(poiId)) {
                    Node offersNode = null;
                    String offersNodeId = AppData.getInstance().getOffersRootNodeId();
                    if (offersNodeId != null && !offersNodeId.isEmpty()) {
                        offersNode = AppData.getInstance().getNodeById(offersNodeId);
                        if (null != offersNode) {
                            // Params may be null on a node, so a map is created before the flag is
                            // written into it.
                            if (null == offersNode.getParams()) {
                                offersNode.setParams(new HashMap<String, Object>());
                            }
                            offersNode.getParams().put("isOffersNode", Boolean.TRUE);
                            ItemRepository.getInstance().update(offersNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the whole screen in one pass. The steps that follow the poi null check run only for a
     * found POI, and the steps after the offers check run only when this POI has offers.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final LayoutInflater inflater = LayoutInflater.from(this);

        isTabletLayout = true;

        setContentView(R.layout.activity_hotel_info_poi_business_mgc);
        // Locks to portrait, so the landscape branches further down only apply where this request
        // is not honored.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View buttonShowOnMap = findViewById(R.id.buttonShowOnMapCV);
        couponView = (CouponView) findViewById(R.id.couponsView);

        TextView textHeader = (TextView) findViewById(R.id.textHeader);

        View downloadHotelButton = findViewById(R.id.downloadHotelButtonCV);
        TextView downloadHotelView = (TextView) findViewById(R.id.downloadHotelButtonTV);
        llPoiButtons = (LinearLayout) findViewById(R.id.dots_LL);

        favoriteButton = (ImageButton) findViewById(R.id.favoriteButton);
        favoriteButton.setVisibility(View.VISIBLE);

        descriptionScroll = (ScrollView) findViewById(R.id.descriptionScrollView);

        Bundle b = getIntent().getExtras();

        if (b != null) {

            poiId = b.getString("poiId");
            activityTitle = b.getString("activityTitle");
            // Looks in the loaded AppData first and falls back to the search databases, wrapping
            // the first row found. If neither has the id, poi stays null and onCreate returns
            // early further down.
            poi = AppData.getInstance().getPoiById(poiId);
            if (poi == null) {
                ArrayList poiList = GlobalSearchHelper.getFromDbsByIds(java.util.Collections.singletonList(poiId));
                if (!poiList.isEmpty()) {
                    poi = new PoiItem((Poi) poiList.get(0));
                }
            }
            if (poi != null) {
                // The map button is hidden for POIs that report themselves as not displayable. It
                // stays visible when poi is null.
                if (!poi.isDisplayable()) {
                    buttonShowOnMap.setVisibility(View.GONE);
                }
            }
            special = b.getBoolean("special");

            // Coupons for an ad are loaded only when that ad exists in ItemRepository. The list
            // assigned here is appended to later when offers exist.
            String couponAdId = b.getString("adId");
            if (couponAdId != null) {
                ContentItem couponAd = ItemRepository.getInstance().getItem(couponAdId);
                if (couponAd != null) {
                    coupons = (ArrayList) CouponManager.getInstance().getCoupons(couponAdId);
                }
            }
        }

        showPlay = AppData.getInstance().isShowPlay();

        // On a first creation the service-list fragment is added only when a non-empty cache file
        // exists or the device is online; otherwise hasServiceList is turned off. Because && binds
        // tighter than ||, the test reads (exists and non-empty) or online.
        if (savedInstanceState == null) {
            File servicesCacheFile =
                    new File(
                            NetworkUtils.getStoragePath() + File.separator + "servicesCache.json"
                    );
            if (servicesCacheFile.exists() && servicesCacheFile.length() != 0 || NetworkUtils.isNetworkAvailable()) {
                this.serviceListFragment = new ServiceListFragment();
                this.serviceListFragment.activity = this;
                // The fragment is retained across recreation. When the activity is rebuilt it is
                // found again by the tag "777" and its activity reference is pointed at the new
                // instance.
                this.serviceListFragment.setRetainInstance(true);
                this.serviceListFragment.cacheFile = servicesCacheFile;

                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().add(R.id.serviceListContainer, this.serviceListFragment, "777").commit();
            } else {
                hasServiceList = false;
            }
        } else {
            try {
                this.serviceListFragment = (ServiceListFragment) getSupportFragmentManager().findFragmentByTag("777");
                if (null != this.serviceListFragment) {
                    this.serviceListFragment.activity = this;
                }
            } catch (Exception e) {

            }
        }

        updateToolbar(activityTitle);

        // The star shows the stored state, and a click toggles it. The toast uses the activity
        // title when poi is null.
        favoriteButton.setImageResource(FavoritesHelper.isFavorite(poiId) ?
                R.drawable.ic_star_24px_wrapper : R.drawable.ic_star_border_24px_wrapper);

        // The star is read again from FavoritesHelper on each click, not from the drawable, so it
        // stays right even when another screen changed the favorite.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FavoritesHelper.isFavorite(poiId)) {
                    FavoritesHelper.removeFavorite(poiId);
                    favoriteButton.setImageResource(R.drawable.ic_star_border_24px_wrapper);
                    Toast.makeText(HotelInfoPOIBusinessActivity.this,

                            (poi != null ? poi.getTitle() : activityTitle)
                                    + " " + getString(R.string.favorites_toast_text_removed),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(HotelInfoPOIBusinessActivity.this,

                            (poi != null ? poi.getTitle() : activityTitle)
                                    + " " + getString(R.string.favorites_toast_text),
                            Toast.LENGTH_LONG).show();
                    FavoritesHelper.addFavorite(poiId);
                    favoriteButton.setImageResource(R.drawable.ic_star_24px_wrapper);
                }
            }
        });

        // The download button starts hidden. The block below shows it only for a hotel POI that
        // differs from the stored hotel.
        if (downloadHotelButton != null) {
            downloadHotelButton.setVisibility(View.GONE);
        }

        String description = "";

        if (poi != null) {
            // Header size starts at 22. In the tablet layout only size class 2 changes it, to 28;
            // the other branch also sets padding per class.
            int resultTextView = 22;
            if (!isTabletLayout) {
                textHeader.setPadding((int) (16 * displayMetrics.density), (int) (12 * displayMetrics.density)
                        , (int) (16 * displayMetrics.density), (int) (12 * displayMetrics.density));
                if (deviceSizeClass == 2) {
                    textHeader.setPadding((int) (20 * displayMetrics.density), (int) (22 * displayMetrics.density)
                            , (int) (20 * displayMetrics.density), (int) (26 * displayMetrics.density));
                    resultTextView = 26;
                } else if (deviceSizeClass == 1) {
                    textHeader.setPadding((int) (18 * displayMetrics.density), (int) (14 * displayMetrics.density)
                            , (int) (18 * displayMetrics.density), (int) (14 * displayMetrics.density));
                    resultTextView = 24;
                }
            } else {
                if (deviceSizeClass == 2) {
                    resultTextView = 28;
                }
            }
            textHeader.setTextSize(resultTextView);

            textHeader.setText(poi.getTitle());
            description = poi.getDescription();

            // Requires a network, a hotel with an id, and either no stored hotel id or a different
            // one. Downloading the hotel that is already active therefore never shows the button.
            if (NetworkUtils.isNetworkAvailable() && downloadHotelButton != null && downloadHotelView != null && poi.getHotel() != null
                    && poi.getHotel().getHotelId() != null && (AppPreferences.instance.getHotelId()==null || !AppPreferences.instance.getHotelId().equals(poi.getHotel().getHotelId()))) {
                downloadHotelButton.setVisibility(View.VISIBLE);

                // Landscape sizes from heightPixels. Portrait example at 1080px wide and density
                // 3: class 0 gives 1080 − 72 = 1008px, class 1 gives 648px and class 2 gives
                // 540px.
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if(deviceSizeClass == 0)
                        downloadHotelButton.getLayoutParams().width = (int) ((float) displayMetrics.heightPixels - 40 * displayMetrics.density);
                    else if(deviceSizeClass == 1)
                        downloadHotelButton.getLayoutParams().width = (int) ((float) displayMetrics.heightPixels * 0.6f);
                    else if(deviceSizeClass == 2)
                        downloadHotelButton.getLayoutParams().width = (int) ((float) displayMetrics.heightPixels * 0.5f);
                } else {
                    if(deviceSizeClass == 0)
                        downloadHotelButton.getLayoutParams().width = (int) ((float) displayMetrics.widthPixels - 24 * displayMetrics.density);
                    else if(deviceSizeClass == 1)
                        downloadHotelButton.getLayoutParams().width = (int) ((float) displayMetrics.widthPixels * 0.6f);
                    else if(deviceSizeClass == 2)
                        downloadHotelButton.getLayoutParams().width = (int) ((float) displayMetrics.widthPixels * 0.5f);
                }

                int downloadHotelButtonTextSize = 14;
                if (deviceSizeClass == 0) {
                    downloadHotelView.setPadding((int) (16 * displayMetrics.density), (int) (14 * displayMetrics.density)
                            , (int) (16 * displayMetrics.density), (int) (14 * displayMetrics.density));
                } else if (deviceSizeClass == 1) {
                    downloadHotelButtonTextSize = 17;
                    downloadHotelView.setPadding((int) (18 * displayMetrics.density), (int) (14 * displayMetrics.density)
                            , (int) (18 * displayMetrics.density), (int) (14 * displayMetrics.density));
                } else if (deviceSizeClass == 2) {
                    downloadHotelButtonTextSize = 20;
                    downloadHotelView.setPadding((int) (20 * displayMetrics.density), (int) (16 * displayMetrics.density)
                            , (int) (20 * displayMetrics.density), (int) (16 * displayMetrics.density));
                }

                downloadHotelView.setTextSize(downloadHotelButtonTextSize);
            }
        }

        webContainer = (FrameLayout) findViewById(R.id.web_container);
        // The description is a plain TextView created in code and placed in web_container.
        // onDestroy removes it again by clearing that container.
        descriptionView = new TextView(this);

        // Black text suits the tablet layout's light background; other layouts use white text.
        descriptionView.setTextColor(isTabletLayout ? Color.BLACK : Color.WHITE);
        descriptionView.setLinkTextColor(getResources().getColor(R.color.color_blue_true));
        descriptionView.setTextIsSelectable(true);
        descriptionView.setFocusable(true);
        descriptionView.setLongClickable(true);
        webContainer.addView(descriptionView);

        iconsPanel = (LinearLayout) findViewById(R.id.iconsLLPanel);

        LinearLayout offersLayout = (LinearLayout) findViewById(R.id.hotelInfoBusinessOffersLayout);
        bannersRecycler = (RecyclerView) findViewById(R.id.hotelInfoBannersRecyclerView);

        detailsView = (DetailsView) findViewById(R.id.details);
        if (detailsView != null) {
            detailsView.setContext(this);
        }
        partnerButton = (LoadPartnerButtonView) findViewById(R.id.loadPartner);

        pdfView = (PdfAttachmentsView) findViewById(R.id.pdfView);

        CheckBox dropdown = (CheckBox) findViewById(R.id.hotelInfoDropdownCheckBox);
        imagesScroll = (HorizontalScrollView) findViewById(R.id.imagesScrollView);
        imagesList = (LinearLayout) findViewById(R.id.imagesList);

        // Any touch on the image strip stops the auto-scroll until the next onResume. Returning
        // false lets the scroll view still handle the gesture.
        imagesScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isUserTouching = true;
                return false;
            }
        });

        // The banner list follows the dropdown checkbox, both at start and on every toggle.
        bannersRecycler.setVisibility(dropdown.isChecked() ? View.VISIBLE : View.GONE);

        dropdown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bannersRecycler.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Without a POI found in AppData or in the search database the screen stays empty. Type 5
        // counts as registered only when the "special" extra is set.
        if (poi == null) return;
        isRegistered = poi.getType() != 5 || (poi.getType() == 5 && special);

        // Images are hidden only when offline and the current destination has no view mode or one
        // equal to "online". For example, offline with mode "100" keeps the images, while offline
        // with no stored mode hides them.
        Map<String, String> citiesViewMode = AppPreferences.instance.getStringMap("citiesViewMode");
        // images are hidden offline unless the destination has a non-online view mode
        boolean hideImages;
        if (!NetworkUtils.isNetworkAvailable()) {
            hideImages = true;
            String destinationId = AppPreferences.instance.getDestinationId();
            if (citiesViewMode.get(destinationId) != null && !citiesViewMode.get(AppPreferences.instance.getDestinationId()).equals("online")) {
                hideImages = false;
            }
        } else {
            hideImages = false;
        }

        if (hideImages) {
            imagesScroll.setVisibility(View.GONE);
        } else {
            imagesScroll.setVisibility(View.VISIBLE);
        }

        // Running index shared by the images and then the videos. It is used as the view tag and
        // the click index, so video indices follow the last image index: three images take 0–2 and
        // two videos take 3 and 4.
        int toShow = 0;

        List<Drawable> videoThumbnails = new LinkedList<Drawable>();
        List<String[]> names = new ArrayList<String[]>();
        List<String> nameInfos = new ArrayList<String>();
        if (!hideImages) {
            // Takes up to 20 image names with the MOBILE filter. nameInfos is read at the same
            // index as names, so it must hold at least as many entries.
            names = AppData.getInstance().getImagesNames(poi, AppData.ImageFilter.MOBILE, 20);
            nameInfos = AppData.getInstance().getImageInfos(poi);
            for (VideoFile video : poi.getVideos())
                videoThumbnails.add(AppData.getInstance().getVideoThumbnail(video.getThumbnail()));
        }

        HotelClickHandler hotelClickHandler = new HotelClickHandler(this, 0);
        // Empties the strip before refilling it, so a repeated build does not stack duplicate
        // images.
        clearImageViews();
        imagesScroll.scrollTo(0, 0);
        if (names != null) {
            for (String[] images : names) {
                View view;
                ImageView imageViewThumbnail = null;
                if (isTabletLayout) {
                    view = inflater.inflate(R.layout.poi_image_list_item_mgc, null);
                    imageViewThumbnail = (ImageView) view.findViewById(R.id.zoomIcon);
                    // The zoom icon is twice slider_image_height_2, and the info icon sits to its
                    // left. Example with 30px and density 3: zoom 60px with a 24px margin, info
                    // 42px with a right margin of 48 + 60 = 108 and a bottom margin of 9.
                    int zoomViewSize = (int) this.getResources().getDimension(R.dimen.slider_image_height_2) * 2;
                    FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(zoomViewSize, zoomViewSize);
                    int rightMargin = (int) (8 * displayMetrics.density);
                    if (deviceSizeClass == 2) {
                        rightMargin = (int) (16 * displayMetrics.density);
                    }
                    layoutParams1.rightMargin = rightMargin;
                    layoutParams1.gravity = Gravity.BOTTOM | Gravity.END;
                    imageViewThumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageViewThumbnail.setLayoutParams(layoutParams1);

                    ImageView infoViewThumbnail = (ImageView) view.findViewById(R.id.infoIcon);
                    // A null info leaves the info icon hidden, so that image gets no info popup.
                    final String info = nameInfos.get(toShow);
                    if (infoViewThumbnail != null && info!=null) {
                        infoViewThumbnail.setVisibility(View.VISIBLE);
                        int infoViewSize = (int) (this.getResources().getDimension(R.dimen.slider_image_height_2) * 1.4f);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(infoViewSize, infoViewSize);
                        layoutParams.rightMargin = 2 * layoutParams1.rightMargin + zoomViewSize;
                        layoutParams.bottomMargin = (int) (infoViewSize * 0.22f);
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
                        infoViewThumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                        infoViewThumbnail.setLayoutParams(layoutParams);

                        infoViewThumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActionUtils.showInfo(HotelInfoPOIBusinessActivity.this, info);
                            }

                        });
                    }


                    final ImageView viewsImage = (ImageView) view.findViewById(R.id.picture);
                    // A single portrait image is stretched to the full screen width, along with
                    // its scroll view, list and frame. Its height is slider_image_height_3, and a
                    // bottom margin of slider_image_height_2 leaves room below it.
                    if (names.size() == 1 && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(displayMetrics.widthPixels,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        imagesScroll.setLayoutParams(layoutParams4);
                        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(displayMetrics.widthPixels,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        imagesList.setLayoutParams(layoutParams5);

                        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(displayMetrics.widthPixels,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        FrameLayout imageViewFL = (FrameLayout) view.findViewById(R.id.pictureFL);
                        imageViewFL.setPadding(0, 0, 0, 0);
                        imageViewFL.setLayoutParams(layoutParams6);

                        FrameLayout.LayoutParams layoutParams7 = new FrameLayout.LayoutParams(displayMetrics.widthPixels,
                                (int) (this.getResources().getDimension(R.dimen.slider_image_height_3)));
                        layoutParams7.bottomMargin = (int) this.getResources().getDimension(R.dimen.slider_image_height_2);
                        viewsImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        viewsImage.setLayoutParams(layoutParams7);
                    } else if (names.size() > 1 && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        FrameLayout.LayoutParams layoutParams7 = new FrameLayout.LayoutParams(displayMetrics.widthPixels,
                                (int) (this.getResources().getDimension(R.dimen.slider_image_height_3)));
                        layoutParams7.bottomMargin = (int) this.getResources().getDimension(R.dimen.slider_image_height_2);
                        viewsImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        viewsImage.setLayoutParams(layoutParams7);
                        ImageView imageViewShadow = (ImageView) view.findViewById(R.id.shadow_IV);
                        if (imageViewShadow != null) {
                            FrameLayout.LayoutParams layoutParams8 = new FrameLayout.LayoutParams(displayMetrics.widthPixels,
                                    (int) (100 * displayMetrics.density));
                            layoutParams8.gravity = Gravity.BOTTOM;
                            layoutParams8.bottomMargin = (int) this.getResources().getDimension(R.dimen.slider_image_height_2);
                            imageViewShadow.setAdjustViewBounds(true);
                            imageViewShadow.setLayoutParams(layoutParams8);
                            imageViewShadow.setVisibility(View.VISIBLE);
                        }
                    }

                    // Picks the MOBILE variant by the filter's ordinal from the name array. The
                    // ImageView is passed so the loader can target it; a returned drawable is set
                    // at once.
                    Drawable d = AppData.getInstance().getImageByName(
                            images[AppData.ImageFilter.MOBILE.ordinal()], viewsImage);

                    if(null != d)
                        viewsImage.setImageDrawable(d);

                    viewsImage.setClickable(true);
                    viewsImage.setFocusable(true);
                    viewsImage.setForeground(AGApplication.instance.getResources().getDrawable(R.drawable.ripple_effect_4, null));

                    // zoom icon
                    imageViewThumbnail.setClickable(true);
                    imageViewThumbnail.setFocusable(true);
                    imageViewThumbnail.setForeground(AGApplication.instance.getResources().getDrawable(R.drawable.ripple_effect_5, null));


                    // The picture and the zoom icon carry the same index but use different
                    // listeners, so tapping the image and tapping the zoom icon can lead to
                    // different actions.
                    viewsImage.setTag(toShow);
                    viewsImage.setOnClickListener(new ActionClickListener(this, toShow, 1));
                    imageViewThumbnail.setOnClickListener(new PoiBusinessClickListener(this, toShow));

                    imagesList.addView(view);
                } else {
                    // Non-tablet row: an optional info text opens the same info popup. A single
                    // portrait image is widened to the screen only for size class 0.
                    view = inflater.inflate(R.layout.poi_image_list_item, null);

                    TextView informationView = (TextView) view.findViewById(R.id.information);
                    final String info = nameInfos.get(toShow);
                    if (informationView != null && info!=null) {
                        informationView.setVisibility(View.VISIBLE);
                        informationView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActionUtils.showInfo(HotelInfoPOIBusinessActivity.this,
                                        info
                                );
                            }
                        });
                    }
                    final ImageView viewsImage = (ImageView) view.findViewById(R.id.picture);
                    if ((deviceSizeClass == 0 &&
                            names.size() == 1 &&
                            getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayMetrics.widthPixels,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        imagesScroll.setLayoutParams(layoutParams);
                        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(displayMetrics.widthPixels,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        imagesList.setLayoutParams(layoutParams2);
                        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(displayMetrics.widthPixels,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        FrameLayout imageViewFL = (FrameLayout) view.findViewById(R.id.pictureFL);
                        imageViewFL.setPadding(0, 0, 0, 0);
                        imageViewFL.setLayoutParams(layoutParams3);
                        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(displayMetrics.widthPixels,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        viewsImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        viewsImage.setLayoutParams(layoutParams4);
                    }

                    Drawable drawable = AppData.getInstance().getImageByName(
                            images[AppData.ImageFilter.MOBILE.ordinal()], viewsImage);

                    if(null != drawable)
                        viewsImage.setImageDrawable(drawable);

                    viewsImage.setClickable(true);
                    viewsImage.setFocusable(true);
                    viewsImage.setForeground(AGApplication.instance.getResources().getDrawable(R.drawable.ripple_effect_4, null));

                    viewsImage.setTag(toShow);
                    viewsImage.setOnClickListener(new PoiBusinessIndexClickListener(this, toShow));
                    view.findViewById(R.id.videoIcon).setVisibility(View.GONE);
                    imagesList.addView(view);
                }

                toShow++;
            }

            // One dot is added per image (not per video), only when there are two or more images.
            // The first dot starts highlighted in red.
            if (isTabletLayout) {
                if ((llPoiButtons != null) && (names.size() > 1)) {
                    llPoiButtons.setVisibility(View.VISIBLE);

                    // The dots get bottom padding of 1.3 × slider_image_height_2 and a size of 0.6
                    // × slider_image_height_2. With 30px that means 39px of padding and 18px dots.
                    float dp5 = this.getResources().getDimension(R.dimen.slider_image_height_2);
                    int dpmargin = (int) (1.3f * dp5);
                    llPoiButtons.setPadding(0, 0, 0, dpmargin);

                    // Loads the dot images
                    llPoiButtons.removeAllViews();
                    int dpSize = (int) (dp5 * 0.6f);
                    for (int i = 0; i < names.size(); i++) {
                        // Creates the image view to represent the dot
                        ImageView dot = new ImageView(this);
                        // Loads the normal dot image
                        dot.setImageResource(R.drawable.inactive_dot);

                        LinearLayout.LayoutParams paramsDot = new LinearLayout.LayoutParams(dpSize, dpSize);

                        dot.setLayoutParams(paramsDot);

                        // Set the tag of the dot
                        dot.setTag("" + i);

                        // Adds the dot to the layout
                        llPoiButtons.addView(dot, i);
                    }

                    llPoiButtons.requestLayout();
                    final int screenWidth = displayMetrics.widthPixels;

                    // Highlight current image dot
                    ImageView dot = (ImageView) llPoiButtons.getChildAt(0);
                    dot.setColorFilter(Color.argb(255, 220, 56, 65));

                    // Maps the scroll offset to a page by dividing by the screen width, with 20px
                    // of slack. At 1080px wide, scrollX 1070 gives (1070 + 20) / 1080 = 1, so the
                    // dot turns early. Out-of-range indices, such as video pages with no dot, are
                    // skipped.
                    imagesScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        public int lastPage = 0;

                        @Override
                        public void onScrollChanged() {
                            // Set the current image
                            int currentImage = (imagesScroll.getScrollX() + 20) / screenWidth;
                            if (currentImage != this.lastPage) {
                                //Reset last selected page
                                if (this.lastPage > -1 && this.lastPage < llPoiButtons.getChildCount()) {
                                    ((ImageView) llPoiButtons.getChildAt(this.lastPage)).setColorFilter(Color.argb(255, 255, 255, 255));
                                }

                                //Select new page
                                if (currentImage > -1 && currentImage < llPoiButtons.getChildCount()) {
                                    ((ImageView) llPoiButtons.getChildAt(currentImage)).setColorFilter(Color.argb(255, 220, 56, 65));
                                }
                            }
                            this.lastPage = currentImage;
                        }
                    });
                }
            }

            // The name list is no longer needed once the views are built.
            names.clear();
        }

        // video thumbnails
        for (Drawable drawable : videoThumbnails) {
            View view = inflater.inflate(R.layout.poi_image_list_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.picture);
            imageView.setImageDrawable(drawable);
            imageView.setTag(toShow);
            imageView.setOnClickListener(hotelClickHandler);
            view.findViewById(R.id.videoIcon).setVisibility(View.VISIBLE);
            imagesList.addView(view);
            toShow++;
        }
        videoThumbnails.clear();

        if (descriptionScroll!=null) {
            // After the first layout pass, scrolls the description to the top once and removes
            // itself so later layouts do not reset the position.
            descriptionScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    descriptionScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    descriptionScroll.smoothScrollTo(0, 0);
                }
            });

        }
        // once the description has been measured, re-layout it once
        descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits for a real measured height before acting, then removes itself so the reset
                // runs once. Collapsing the view to height 0 and GONE, then restoring WRAP_CONTENT
                // and VISIBLE, forces a fresh measure of the HTML text.
                if (descriptionView.getMeasuredHeight() > 0) {
                    descriptionView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    ((Activity) descriptionView.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            descriptionView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
                            descriptionView.setVisibility(View.GONE);
                            descriptionView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converted to dp. The text becomes 20sp only when both sides exceed 500dp, for example
        // 600 × 960dp; otherwise it stays at 16sp.
        float screenWidth = dm.widthPixels / dm.density;
        float screenHeight = dm.heightPixels / dm.density;

        if (description != null && !description.isEmpty()) {
            float textS = 16;
            if (screenWidth > 500 && screenHeight > 500) {
                textS = 20;
            }

            descriptionView.setTextSize(textS);

            // Wraps the description in a transparent HTML body. On API 24 and above, the legacy
            // parse mode is passed explicitly.
            String descrHtml = "<html><body style='margin:0;padding:0;background-color:transparent' >" + description + "</body></html>";
            Spanned result = null;
            if (Build.VERSION.SDK_INT >= 24) {
                result = Html.fromHtml(
                        descrHtml, Html.FROM_HTML_MODE_LEGACY);
            } else {
                result = Html.fromHtml(descrHtml);
            }

            // links, hash tags and at tags
            String[] regxs = {"([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])",
                    "#[\\w]+",
                    "@[\\w]+"};
            // Scans the raw description, not the parsed text, for a web link, a hash tag or an at
            // tag. The first match in any pattern sets hasLinks and stops the scan.
            for (String regx : regxs) {
                Pattern p = Pattern.compile(regx);
                Matcher m = p.matcher(description);

                if (m.find()) {
                    hasLinks = true;
                    break;
                }
            }

            descriptionView.setLinksClickable(true);
            // The movement method is a shared singleton. Its hotelItem and linkSourceId are reset
            // here so state left by another screen does not carry into this description.
            descriptionView.setMovementMethod(InternalLinkMovementMethod.getInstance());
            InternalLinkMovementMethod.getInstance().hotelItem = false;
            InternalLinkMovementMethod.getInstance().linkSourceId = null;

            descriptionView.setText(result);
        }


        RelativeLayout linearLayout1 = (RelativeLayout) findViewById(R.id.iconsLLPanelWrapper);
        HorizontalScrollView llPanelHorScrollView = (HorizontalScrollView) findViewById(R.id.iconsHorScrollView);


        // The tag icon panel follows the same offline rule as the image strip.
        if (hideImages) {
            if (linearLayout1 != null)
                linearLayout1.setVisibility(View.GONE);
            if (llPanelHorScrollView != null)
                llPanelHorScrollView.setVisibility(View.GONE);

        } else {
            if (linearLayout1 != null)
                linearLayout1.setVisibility(View.VISIBLE);
            if (llPanelHorScrollView!=null)
                llPanelHorScrollView.setVisibility(View.VISIBLE);

            try {
                iconsPanel.removeAllViews();


                // Loads one labelled image per POI tag from the current database. Any failure
                // while building the icons is logged and leaves the panel with whatever was added.
                List<ILabelledImage> labelledImageList = GlobalSearchHelper.getFromCurrentDbByIds(poi.poi.getTags());
                LinearLayout.LayoutParams layoutParams = getIconLayoutParams();
                List<ImageView> thumbnailViews =
                        createThumbnailViews(
                                layoutParams,
                                labelledImageList);
                for (int i = 0; i < thumbnailViews.size(); i++) {
                    iconsPanel.addView(thumbnailViews.get(i));
                }
                ImageView llPanelLeftArrow = (ImageView) findViewById(R.id.iconsLLPanelLeftArrow); // left arrow
                ImageView llPanelRightArrow = (ImageView) findViewById(R.id.iconsLLPanelRightArrow); // right arrow
                if (null != llPanelLeftArrow) {
                    llPanelLeftArrow.setOnTouchListener(this);
                }
                if (null != llPanelRightArrow) {
                    llPanelRightArrow.setOnTouchListener(this);
                }

                if (!isTabletLayout) {
                    // Arrow layout runs only outside the tablet layout, because iconSpace is
                    // computed only on that path of getIconLayoutParams.
                    layoutIconArrows(thumbnailViews.size(), layoutParams);
                }
            } catch (Exception e) {
                Logger.error("HotelInfoPOIBusinessActivity", "Exception!!!", e);
            }
        }

        // isRegistered comes from the type-5/special rule above.
        if (isRegistered && !isTabletLayout) {
            adjustShowOnMapButton();
        }

        // Attaches the arrow listeners again so they also exist when the images are hidden and the
        // block above was skipped. Setting the same listener twice has no extra effect.
        ImageView llPanelLeftArrow = (ImageView) findViewById(R.id.iconsLLPanelLeftArrow); // left arrow
        ImageView llPanelRightArrow = (ImageView) findViewById(R.id.iconsLLPanelRightArrow); // right arrow
        if (null != llPanelLeftArrow) {
            llPanelLeftArrow.setOnTouchListener(this);
        }
        if (null != llPanelRightArrow) {
            llPanelRightArrow.setOnTouchListener(this);
        }

        // For a type-5 POI without the special flag, the email and web address are cleared on the
        // contact object itself before any view shows it. In every other case a non-empty web
        // address counts as a link.
        if (poi.getContact() != null && poi.getType() == 5 && !special) {
            poi.getContact().setEmail(null);
            poi.getContact().setWeb(null);
        } else {
            if (poi.getContact() != null && poi.getContact().getWeb() != null && !poi.getContact().getWeb().isEmpty()) {
                hasLinks = true;
            }
        }

        // Contact and attachments are also refreshed in onResume. Setting them here fills the
        // screen before the first resume.
        setContactInfo(poi.getContact());
        partnerButton.setInfo(poi.getContact());
        setAttachments(poi.poi.getAttachments());

        // Paired with the unregister in onDestroy. Registration happens only for a found POI,
        // because onCreate returns earlier without one.
        EventBus.getInstance().register(ConnectionEvent.class, eventListener);

        // Grid columns by width in dp: 2 up to 500, 3 above 500, 4 above 900 and 5 above 1300. For
        // example, a 600dp screen gives 3 and a 1000dp screen gives 4.
        int span = 2;
        if (screenWidth > 500f) {

            span = 3;
        }
        if (screenWidth > 900f) {

            span = 4;
        }
        if (screenWidth > 1300f) {

            span = 5;
        }

        offers = new ArrayList<>();
        offers.addAll(ItemRepository.getInstance().getItemsForPoi(poiId));
        // With no offers the section is hidden and onCreate ends here, so the padding, coupons and
        // type-5 hiding below run only when offers exist.
        if (offers.isEmpty()) {
            offersLayout.setVisibility(View.GONE);
            return;
        }

        // dpSizePixels is inherited. The top padding of the images applies only outside the tablet
        // layout; the left padding of the banners always applies.
        if (isTabletLayout == false) {
            imagesScroll.setPadding(0, dpSizePixels, 0, 0);
        }
        bannersRecycler.setPadding(dpSizePixels, 0, 0, 0);

        for (ContentItem item : offers) {
            // rowType is written on the repository's own item objects, not on copies made
            // here.
            item.rowType = 9;
        }
        bannersRecycler.setLayoutManager(new GridLayoutManager(this, span));
        bannersRecycler.setAdapter(new ContentAdapter(offers));
        // Appends each offer's coupons after any coupons loaded for the "adId" extra.
        for (ContentItem offer : offers) {
            coupons.addAll(CouponManager.getInstance().getCoupons(offer));
        }
        couponView.setCoupons(coupons);


        // A non-special type-5 POI keeps only its header and details. Images, description,
        // banners, offers and the icon panel are all hidden.
        if(poi.getType() == 5 && !special) {
            imagesScroll.setVisibility(View.GONE);
            webContainer.setVisibility(View.GONE);
            bannersRecycler.setVisibility(View.GONE);
            offersLayout.setVisibility(View.GONE);
            linearLayout1.setVisibility(View.GONE);
        }
    }

    /**
     * Releases what onCreate and onStart set up: the connection listener, the description view and
     * the music service binding.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(ConnectionEvent.class, eventListener);
        if (null != webContainer && null != descriptionView) {
            webContainer.removeAllViews();
        }

        // The last page is recorded only when the screen was started and was not left through the
        // hotel download, which clears isStarted first.
        if (isStarted && poiId != null) {
            AppPreferences.instance.setLastPageId("poi:" + poiId);
        }

        unbindMusicService();
    }

    /**
     * Switches the app to this POI's hotel. It shows a toast and stops when offline, and does
     * nothing when the POI has no hotel id. Otherwise it clears cached destination data, stores
     * the hotel settings and its partner record, starts a background sync and the subscription,
     * then restarts at the hotel entry screen in a fresh task.
     */
    public void onDownloadHotelButtonPressed(View v) {

        String oldHotelId = null;
        if (!NetworkUtils.isNetworkAvailable()) {
            AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
            return;
        }

        if (poi != null && poi.getHotel() != null && poi.getHotel().getHotelId() != null && !poi.getHotel().getHotelId().isEmpty()) {

            if (AppPreferences.instance.getHotelId() != null) {

                oldHotelId = AppPreferences.instance.getHotelId();
            }

            // Clears the loaded container, destination, filters and timers, then stops the update
            // cycle, so data of the previous destination is not reused for the hotel.
            AppData.getInstance().setContainer(null);
            AppData.getInstance().setDestination(null);
            AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);
            AppData.getInstance().setMapOfNodeFilters(null);
            AppData.getInstance().setMapFilter(null);
            AppData.getInstance().setTimeOfLastCheckOfDbTimestamp(0);
            AppData.getInstance().setTimeOfLastCycle(0);
            AppData.getInstance().setCurrentSubdestinationId(null);

            AppPreferences.instance.setLastPageId(null);

            AppData.getInstance().clearAppDataUpdateHandler();
            AppData.getInstance().stopAppDataUpdate();

            AppPreferences.instance.setHotelId(poi.getHotel().getHotelId());

            // A failure while queueing the subscription worker is caught, so the download
            // continues without it.
            try {
                FirebaseService.enqueueWorker(SubscribeWorkerHotelSystemMessages.class);
            } catch (Exception e) {
                String mesage = e.toString();
            }

            // Language falls back to "en" and the password to a fixed default when the hotel has
            // none.
            if (poi.getHotel().getHotelLanguage() != null && !poi.getHotel().getHotelLanguage().toString().isEmpty()) {
                AppPreferences.instance.setHotelLanguage(poi.getHotel().getHotelLanguage().toString());
            } else {
                AppPreferences.instance.setHotelLanguage("en");
            }

            if (poi.getHotel().getHotelPassword() != null && !poi.getHotel().getHotelPassword().isEmpty()) {
                AppPreferences.instance.setHotelPassword(poi.getHotel().getHotelPassword());
            } else {
                AppPreferences.instance.setHotelPassword("000");
            }

            AppPreferences.instance.setHotelName(poi.getHotel().getHotelName());
            AppPreferences.instance.setHotelImage(poi.getHotel().getHotelImage());

            // The hotel is bound to the destination that is current at the moment of download.
            AppPreferences.instance.setHotelCityId(AppPreferences.instance.getDestinationId());

            // The two content types default to "halfpage" and "cover". An existing partner record
            // overrides them with its fields 7 and 8.
            String contentType1 = "halfpage";
            Map<String, String> partnersMap = AppPreferences.instance.getStringMap("partnersData");
            String hotelId = AppPreferences.instance.getHotelId();
            String partnerInfo = partnersMap.get(hotelId);
            String contentType2 = "cover";
            if (partnerInfo != null) {
                try {
                    // A record of the same hotel has nine "@@"-separated fields. A shorter record
                    // throws here, the exception is logged and the defaults are kept.
                    String [] sA = partnerInfo.split("@@");
                    contentType1 = sA[7];
                    contentType2 = sA[8];
                } catch (Exception e3) {
                    Logger.error("HotelInfoPOIBusinessActivity", "Exception!!!", e3);
                }
            }
            // Reads the values back from preferences after storing them, so the record holds
            // exactly what was saved. The password is read by its raw key "hotel_password".
            String s1, s2, s3, s4, s6, s8;

            s1 = AppPreferences.instance.getHotelName(); //hotelName
            s2 = AppPreferences.instance.getHotelLanguage(); //hotel language
            s3 = AppPreferences.instance.preferences.getString("hotel_password", ""); //password
            s4 = AppPreferences.instance.getHotelImage(); //image
            long l1 = System.currentTimeMillis();
            s6 = AppPreferences.instance.getDestinationId(); //destinationId (city or village)
            s8 = AppPreferences.instance.getCurrentLanguage();

            partnersMap = AppPreferences.instance.getStringMap("partnersData");
            hotelId = AppPreferences.instance.getHotelId();
            // Field order: name, language, password, image, time in milliseconds, destination id,
            // current language, then the two content types. That puts the content types at indices
            // 7 and 8, where the code above reads them on the next download.
            String value = s1 + "@@" + s2 + "@@" + s3 + "@@" + s4 + "@@" + l1 + "@@" + s6 + "@@" + s8 + "@@" + contentType1 + "@@" + contentType2;
            partnersMap.put(hotelId, value);

            // The hotel is removed from the removed-partners map, so it is listed as an active
            // partner again.
            Map<String, String> partnersMapRemoved = AppPreferences.instance.getStringMap("removedPartners");
            hotelId = AppPreferences.instance.getHotelId();
            partnersMapRemoved.remove( hotelId );
            AppPreferences.instance.setMap(partnersMapRemoved,
                    "removedPartners");


            AppPreferences.instance.setMap(partnersMap, "partnersData");

            if (oldHotelId != null) {
                oldHotelId.equals(AppPreferences.instance.getHotelId());
            }
            // A second download partner is recorded only when a first exists and is a different
            // hotel.
            String firstDownload = AppPreferences.instance.getFirstDownloadPartner();
            if (firstDownload != null && !poi.getHotel().getHotelId().equals(firstDownload)) {
                AppPreferences.instance.setSecondDownloadPartner(poi.getHotel().getHotelId());
            }

            AppPreferences.instance.setObbUriPath("https://content.example/static/mtg/output//" + AppPreferences.instance.getHotelId() + "/");

            // Marks the container as not updated and drops any hotel DAO it still holds, so the
            // sync has to rebuild them.
            AppData.getInstance().setWasContainerUpdated(false);
            if (AppData.getInstance().getContainer() != null) {
                AppData.getInstance().getContainer().hotelDAO = null;
            }

            // Builds a random ten-letter thread name: each step maps nextFloat's [0, 1) onto the
            // 26 letters, so 0.5 gives 'a' + 13 = 'n'.
            Random ran = new Random();
            StringBuilder name = new StringBuilder(10);
            for (int i = 0; i < 10; i++) {
                name.append((char) ('a' + ran.nextFloat() * ('z' - 'a' + 1)));
            }
            String hotelInfoTask = name.toString();
            // The sync task runs on its own HandlerThread's looper and receives the thread itself.
            HandlerThread handlerThread = new HandlerThread(hotelInfoTask);
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            new Handler(looper).post(new HotelInfoSyncTask(handlerThread));

            // The pending sync is set before subscribe() is called.
            FirebaseService.pendingSync.set(1);
            FirebaseService.subscribe();

            AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());

            // Cleared so onDestroy does not save this POI as the last page. The new task replaces
            // the whole back stack, and the transition animation is turned off.
            HotelInfoPOIBusinessActivity.this.isStarted = false;
            Intent intent = new Intent(HotelInfoPOIBusinessActivity.this, HotelInfoHotelAndCityEnterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle b = new Bundle();
            b.putBoolean("startGetFullCouchJson", true);
            b.putBoolean("hotelContentAutoStart", true);
            intent.putExtras(b);

            startActivity(intent);
            HotelInfoPOIBusinessActivity.this.finish();
            overridePendingTransition(0, 0);

        }
    }

    /**
     * Rebuilds the coupons from the offers alone, so coupons added in onCreate from the "adId"
     * extra are not shown after this. It then refreshes the contact and attachments, restarts the
     * image auto-scroll and, outside the tablet layout, places the map button.
     */
    @Override
    public final void onResume() {
        super.onResume();
        coupons.clear();
        if(offers!=null && couponView!=null) {
            for (ContentItem offer : offers) {
                coupons.addAll(CouponManager.getInstance().getCoupons(offer));
            }
            couponView.setCoupons(coupons);
        }

        if (poi == null) return;
        setContactInfo(poi.getContact());
        partnerButton.setInfo(poi.getContact());
        setAttachments(poi.poi.getAttachments());
        // Clearing the flag lets scrollImagesAuto start its loop; a touch or onPause ends it
        // again.
        isUserTouching = false;
        scrollImagesAuto();
        // adjustShowOnMapButton is posted to the main looper, so it runs after the work of this
        // message, once the views have been handled.
        if (isTabletLayout == false) {
            new Handler(Looper.getMainLooper())
                    .post(() -> adjustShowOnMapButton());
        }
    }


    /**
     * Opens the map zoomed to this POI. Offline, it continues only when no destination is set or
     * the destination's view mode is "100"; otherwise it shows the network toast.
     */
    @Override
    public void showOnMap(View v) {

        if (!NetworkUtils.isNetworkAvailable()) {
            String destinationIdTmp = AppPreferences.instance.getDestinationIdOrNull();
            Map<String, String> _instance = AppPreferences.instance.getStringMap("citiesViewMode");
            if (destinationIdTmp != null && (_instance.get(destinationIdTmp) == null || !_instance.get(destinationIdTmp).equals("100"))) {

                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;

            }
        }
        Intent resultIntent = new Intent(this, FastMapActivity.class);

        Bundle b = new Bundle();
        if (isSearchItem)
            b.putBoolean("search_item", true);
        b.putBoolean("zoomToPoi", true);
        b.putInt("key_route_id", 0);
        b.putString("poiId", poiId);
        resultIntent.putExtras(b);
        startActivity(resultIntent);
    }


    /**
     * Each strip child must contain a view with id picture. Its drawable and drawing cache are
     * released before all children are removed.
     */
    public final void clearImageViews() {
        for (int i = 0; i < imagesList.getChildCount(); i++) {
            ImageView imageView = (ImageView) imagesList.getChildAt(i).findViewById(R.id.picture);
            imageView.setImageDrawable(null);
            imageView.destroyDrawingCache();
        }
        imagesList.removeAllViews();
    }

    /**
     * Decides whether the tag icons fit without scrolling. With 1080px width and iconSpace 120,
     * room is 1080 − 240 = 840: seven icons (840) do not fit because the test is strict, so the
     * arrows show and the panel aligns to the end; six icons (720) fit and stay centered.
     */
    @SuppressLint("InlinedApi")
    public final void layoutIconArrows(int taggedPOICount, LinearLayout.LayoutParams layoutParams) {
        // left and right arrows control the horizontal scrolling of the icons panel
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int duplex = metrics.widthPixels - iconSpace * 2;

        // if there is enough screen space for all icons, hide both arrows
        ImageView leftArrow = (ImageView) findViewById(R.id.iconsLLPanelLeftArrow);
        ImageView rightArrow = (ImageView) findViewById(R.id.iconsLLPanelRightArrow);

        int width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(width, height);

        int servicesGravity = Gravity.CENTER_HORIZONTAL; // content is centered unless it has to scroll
        if (duplex > iconSpace * taggedPOICount) {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);

            int width2 = iconSpace;
            int height2 = iconSpace;
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(width2, height2);

            // Both arrows get iconSpace squares with the icon margins and vertical centering. The
            // right arrow is then given its own params so it can also be pinned to the end.
            layoutParams2.setMargins(layoutParams.leftMargin,
                    layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);


            leftArrow.setLayoutParams(layoutParams2);

            rightArrow.setLayoutParams(layoutParams2);


            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(width2,
                    height2);
            layoutParams3.setMargins(layoutParams.leftMargin,
                    layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);

            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
            rightArrow.setLayoutParams(layoutParams3);

            servicesGravity = Gravity.END;
        }

        frameLayoutParams.gravity = servicesGravity;
        iconsPanel.setLayoutParams(frameLayoutParams);
    }

    /**
     * One auto-scroll step. It schedules ActionRunnable(this, 8) on the main looper, after 300ms
     * when at index 0 and 7000ms otherwise, then animates the strip to the left edge of the child
     * at scrollIndex.
     */
    public final void scrollImagesAuto() {

        if(isUserTouching)
            return;

        final Handler handler = new Handler(Looper.getMainLooper());
        final int threshhold = (scrollIndex == 0 ? 300: 7000);
        handler.postDelayed(new ActionRunnable(this, 8), threshhold);
        HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.imagesScrollView);
        if (sv == null)
            return;
        final LinearLayout ll = this.imagesList;
        if (ll == null)
            return;


        // After the last child it animates back to 0 and resets the index. With three children,
        // steps go to children 0, 1 and 2, then back to 0, after which the index becomes 1.
        if (scrollIndex >= ll.getChildCount()) {
            scrollAnimator = ObjectAnimator.ofInt(sv, "scrollX" , 0);
            scrollIndex = 0;
        } else {
            scrollAnimator = ObjectAnimator.ofInt(sv, "scrollX" , ll.getChildAt(scrollIndex).getLeft());
        }


        // A move to index 0 takes 200ms; every other move takes 5000ms.
        scrollAnimator.setDuration(scrollIndex == 0 ? 200: 5000);
        scrollAnimator.start();

        scrollIndex++;
    }

    /**
     * Hides the PDF section for null or empty lists. Otherwise poi must be non-null, because its
     * id is passed along with the attachments.
     */
    public final void setAttachments(List<NamedList> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            pdfView.setVisibility(View.GONE);
            return;
        }

        pdfView.setVisibility(View.VISIBLE);
        pdfView.setAttachments(attachments, poi.getId());
    }

    /**
     * A null contact hides the details view. The grey address and phone colors apply only to the
     * tablet layout, after setInfo has filled the text.
     */
    public final void setContactInfo(Contact contact) {
        if (contact == null || detailsView == null) {
            if (detailsView != null) {
                detailsView.setVisibility(View.GONE);
            }
            return;
        }

        detailsView.setVisibility(View.VISIBLE);
        detailsView.setInfo(contact);
        // fix address, phone textview colors
        if (isTabletLayout == true) {
            TextView addressTv = (TextView) findViewById(R.id.detailAddress);
            if (addressTv != null) {
                addressTv.setTextColor(getResources().getColor(R.color.color_grey));
            }
            TextView phoneTv = (TextView) findViewById(R.id.detailPhone);
            if (phoneTv != null) {
                phoneTv.setTextColor(getResources().getColor(R.color.color_grey));
            }
        }
    }

    /**
     * Back first closes a visible service list; only when none is shown does it leave the screen
     * with the backward animation.
     */
    @Override
    public final void onBackPressed() {
        FrameLayout layoutView = (FrameLayout) findViewById(R.id.serviceListContainer);
        if (this.serviceListFragment != null && this.serviceListFragment.getView() != null &&
                this.serviceListFragment.getView().getVisibility() == View.VISIBLE &&
                layoutView != null
        ) {
            this.hideServiceList();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
        }
    }

    /**
     * Setting the touch flag makes the next scheduled auto-scroll step return at once, so
     * scrolling stops while paused.
     */
    @Override
    public final void onPause() {
        super.onPause();
        isUserTouching = true;
    }

    @Override
    public final void onStart() {
        super.onStart();
        isStarted = true;
        // The music service is bound at most once, and only when the description or contact has
        // links.
        if (!isServiceBound && hasLinks) {

            bindMusicService();
            isServiceBound = true;
        }
    }
    @Override
    public final void onStop() {

        super.onStop();

    }

    /**
     * Drives the tag icons from the two arrows, told apart by their tags "ipla" and "ipra".
     * Pressing an arrow starts a 3000ms scroll toward a target far past that edge; releasing it
     * cancels the scroll. Returning true consumes every event, so the arrows get no click
     * handling.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        HorizontalScrollView svLLPanel = (HorizontalScrollView) findViewById(R.id.iconsHorScrollView);
        isUserTouching = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!isScrollAnimating) {
                    if (v.getTag().equals("ipla")) { // left arrow
                        // The left target of −3000 and the right target of content width + 3000
                        // overshoot the content, so the panel keeps moving until it reaches the
                        // edge.
                        scrollAnimator = ObjectAnimator.ofInt(svLLPanel, "scrollX", -3000);
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    } else if (v.getTag().equals("ipra")) { // right arrow
                        // If the panel has no child, getChildAt(0) returns null and the call
                        // throws; the catch then falls back to a plain 3000 target.
                        try {
                            scrollAnimator = ObjectAnimator.ofInt(svLLPanel, "scrollX", svLLPanel.getChildAt(0).getWidth() + 3000);
                        } catch (Exception e) {
                            scrollAnimator = ObjectAnimator.ofInt(svLLPanel, "scrollX", 3000);
                        }
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    }
                    isScrollAnimating = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                    scrollAnimator = null;
                }
                v.invalidate();
                isScrollAnimating = false;
                break;
        }

        return true;

    }

    /**
     * A null view is ignored. Otherwise the shared alpha animation plays on the view and the map
     * opens, subject to the same offline check as showOnMap.
     */
    public void showOnMapOrAnimation(View v) {
        if (v == null) { return;}
        v.startAnimation(AGActionBarActivity.alphaAnimation);
        showOnMap(v);
    }

}
