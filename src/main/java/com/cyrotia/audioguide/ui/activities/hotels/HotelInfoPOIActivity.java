/*
 * Shows one point of interest: its header, short and long HTML descriptions, contact details, PDF
 * attachments, an image slider with page dots, a strip of related tag icons and an audio or TTS
 * player. onCreate finds the POI in memory or in the search databases, builds a PoiActivityHandler
 * over the inflated layout and calls bindPoi, which fills the views and sets hasLinks; onStart
 * then reads hasLinks to decide whether to bind the music service. The handler registers bus
 * listeners and a playback callback when it is constructed, and onDestroy removes them again.
 * Image auto-scrolling is driven by startAutoScroll through the shared autoScrollStep and
 * autoScrollPaused fields, which onPause, onResume and arrow touches change.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import bus.EventBus;
import bus.PlayerModeSwitcher;
import events.AudioPlayerEvent;
import events.BusEvent;
import events.EventListener;
import events.NavigationEvent;
import events.TtsPlayerEvent;
import app.ui.listeners.InternalLinkMovementMethod;
import app.listeners.ActivityNavigator;
import app.listeners.DrawableProvider;
import logging.Logger;
import utils.NetworkUtils;
import playback.PlaybackManager;
import poi.PoiItem;
import app.prefs.AppPreferences;
import app.tasks.ActionRunnable;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.ServiceListFragment;
import com.cyrotia.audioguide.ui.components.AudioPlayerView;
import com.cyrotia.audioguide.ui.components.TTSPlayerView;
import com.cyrotia.audioguide.ui.components.hotels.DetailsView;
import com.cyrotia.audioguide.ui.components.hotels.InfoView;
import com.cyrotia.audioguide.ui.components.hotels.PdfAttachmentsView;
import com.cyrotia.mtg.model.misc.NamedList;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.contact.Contact;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HotelInfoPOIActivity
        extends AGActionBarActivity implements View.OnTouchListener, ActivityNavigator,
        DrawableProvider {
    /**
     * Route id that openMap passes to the map screen under key_route_id.
     */
    public static final int DEFAULT_ROUTE_ID = 0;
    /**
     * Set in onCreate and null when the extras lack poiId or no POI matches that id. In that case
     * no handler is created either, so a non-null poiItem means a handler exists.
     */
    public PoiItem poiItem;
    /**
     * Created in onCreate only after the POI has been found, and set back to null in onDestroy.
     * onResume, toggleFavorite and startAutoScroll check it for null; showOnMap, play1, play2 and
     * showOnMapOrAnimation use it directly.
     */
    public PoiActivityHandler handler;
    public LinearLayout iconsPanel;
    public TextView headerText; // Early saved reference to the text view in header
    /**
     * bindPoi sets this to true when the short description, the long description, the information
     * text or the contact's web address contains a link. onStart binds the music service only when
     * it is true. The code here only ever sets it to true and never clears it.
     */
    public boolean hasLinks;
    public String poiId;
    public String activityTitle;
    public ImageView audioPlayButton;
    /**
     * Width of one icon plus both side margins. It is computed only in the non-light icon layout,
     * where it decides whether the icon strip fits the screen and sizes the arrow boxes.
     */
    public int iconSlotWidth;
    /**
     * True while an arrow is held down, so further ACTION_DOWN events do not restart the arrow
     * animation until ACTION_UP clears the flag.
     */
    public boolean arrowScrolling;
    /**
     * Shared by the image auto-scroll and the arrow scrolling. ACTION_UP cancels whichever
     * animation is current at that moment, which can also be an auto-scroll step.
     */
    public ObjectAnimator scrollAnimator;
    /**
     * When true, onPause does not post a NavigationEvent. onRestart resets it to false.
     */
    public boolean skipPauseEvent;
    public boolean lightTheme;
    public boolean autoScrollPaused = false; // pause scroll icons on resume/pause
    /**
     * Index of the image the next auto-scroll step moves to. startAutoScroll resets it to 0 after
     * it passes the last image.
     */
    public int autoScrollStep = 0;
    public boolean itemSelected;

    /**
     * Builds the screen in a fixed order: find the POI, create the handler (which needs the views
     * of the layout set just before), then bind the POI and build the icon strip. An early return
     * at any point leaves handler null, so the lifecycle methods and buttons that check it do
     * nothing for such a screen.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before every theme-dependent branch below and before bindPoi reads it.
        lightTheme = true;
        setContentView(R.layout.activity_hotel_poi_mgc);
        // Locks the screen to portrait; the image slider code in bindPoi also tests for portrait
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle params = getIntent().getExtras();

        if (null == params) return;

        poiId = params.getString("poiId", null);
        if (poiId == null) return;
        activityTitle = params.getString("activityTitle");

        // The in-memory data is tried first. If it has no POI with this id, the search databases
        // are queried for the single id and the first result is wrapped in a PoiItem.
        poiItem = AppData.getInstance().getPoiById(poiId);
        if (poiItem == null) {
            List<Poi> poiList = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(poiId));
            if (!poiList.isEmpty()) {
                poiItem = new PoiItem(poiList.get(0));
            }
        }
        // Without a POI nothing else is set up: no handler, no toolbar title and no icon strip.
        if (poiItem == null) return;

        CardView cardview = findViewById(R.id.buttonShowOnMapCV);

            if(cardview != null) {
                // POIs that cannot be shown on a map get no show-on-map card. Otherwise the label
                // size follows deviceSizeClass: 0 gives 18, 1 gives 24 and 2 gives 26 sp. Any
                // other value keeps the size from the layout.
                if(!poiItem.isDisplayable()) {
                    cardview.setVisibility(View.GONE);
                }
                else{
                    TextView tw = findViewById(R.id.buttonShowOnMapTV);
                    if(deviceSizeClass == 0){
                        tw.setTextSize(18);
                    }
                    if(deviceSizeClass == 1){
                        tw.setTextSize(24);
                    }
                    if(deviceSizeClass == 2){
                        tw.setTextSize(26);
                    }
                }
            }

        ViewGroup rootView = findViewById(R.id.poi_layout);

        // The handler's constructor registers bus listeners and a playback callback, which
        // onDestroy must remove.
        handler = new PoiActivityHandler(this, rootView, poiId, poiItem);

        audioPlayButton = findViewById(R.id.audioPlay);
        headerText = findViewById(R.id.textHeader);


        isRegistered = true;

        PoiViewType viewType = poiItem.getViewType();
        // The play button stays only for POIs of the audio view type, and an Arabic destination
        // language turns it off as well. For example, an audio POI with destination language en
        // keeps the button, while the same POI with ar hides it. A POI with no view type also
        // hides it.
        isFirstRun = viewType != null && viewType.equals(PoiViewType.audio);
        if (AppPreferences.instance.getDestinationLanguage().equals("ar")) {
            isFirstRun = false;
        }
        if (audioPlayButton != null && !isFirstRun) {
            audioPlayButton.setVisibility(View.GONE);
        }

        showPlay = AppData.getInstance().isShowPlay();

        // On first creation a new service-list fragment is added under tag 777. On recreation the
        // fragment kept by the fragment manager is looked up by that same tag instead, so the tag
        // must match in both places.
        if (savedInstanceState == null) {
            File serviceCacheFile = new File(
                    NetworkUtils.getStoragePath() + File.separator + "servicesCache" +
                            ".json");
            // The service list is shown only when a non-empty cache file exists or a network is
            // available. Otherwise hasServiceList is turned off and no fragment is added.
            if (serviceCacheFile.exists() && serviceCacheFile.length() != 0 ||
                    NetworkUtils.isNetworkAvailable()) {
                serviceListFragment = new ServiceListFragment();
                serviceListFragment.activity = this;
                // The retained fragment outlives the activity, which is why the recreate branch
                // below points its activity field at the new instance.
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = serviceCacheFile;
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.serviceListContainer,
                        serviceListFragment, "777");
                fragmentTransaction.commit();
            } else {
                hasServiceList = false;
            }
        } else {
            try {
                // An exception from the lookup or the cast is ignored; serviceListFragment then
                // keeps its previous value.
                serviceListFragment =
                        (ServiceListFragment) getSupportFragmentManager().findFragmentByTag("777");
                if (serviceListFragment != null) {
                    serviceListFragment.activity = this;
                }
            } catch (Exception ignore) {
            }
        }

        parentActivity = this;


        // A missing or blank title from the intent falls back to the POI title, which bindPoi then
        // also shows in the tag view.
        if (activityTitle == null || activityTitle.trim().isEmpty()) {
            activityTitle = poiItem.getTitle();
        }
        updateToolbar(activityTitle);

        // bindPoi fills the text, images and info views and sets hasLinks, so it has to run before
        // onStart.
        PoiActivityHandler.bindPoi(handler, poiItem);
        Map<String, String> map =
                AppPreferences.instance.getStringMap("citiesViewMode");

        // true when there is no network and the destination is viewed online only
        boolean onlineVersion = !NetworkUtils.isNetworkAvailable();
        // With no network, the destination's entry in citiesViewMode decides: the value online
        // keeps the flag true, any other value clears it, and a destination without an entry keeps
        // it true. With a network the flag stays false. For example, offline with mode 100 gives
        // false and the icon strip is shown. The handler applies the same rule to hideImages.
        if (onlineVersion) {

            if (map.get(
                    AppPreferences.instance.getDestinationId()) != null) {
                String mapString = map.get(
                        AppPreferences.instance.getDestinationId());
                switch (mapString) {
                    case "online":
                        onlineVersion = true;
                        break;
                    default:
                        onlineVersion = false;
                }
            } else {
                onlineVersion =
                        true;
            }
        }


            // icons panel.
            RelativeLayout relativeLayout = findViewById(R.id.iconsLLPanelWrapper);
            HorizontalScrollView hsv = findViewById(R.id.iconsHorScrollView);

            // Runs when at least one of the two containers exists. A true flag hides both, while a
            // false flag shows them and fills the icon strip.
            if (relativeLayout != null || hsv != null) {

                if (!onlineVersion) {

                    if (relativeLayout != null)
                        relativeLayout.setVisibility(View.VISIBLE);
                    if (hsv != null)
                        hsv.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams layoutParams;

                    iconsPanel = findViewById(R.id.iconsLLPanel);
                    // Old icons are removed before refilling, so running this setup again does not
                    // duplicate them.
                    iconsPanel.removeAllViews();

                    int imageWidth;
                    // The icons are built from the POIs whose ids are in this POI's tag list,
                    // looked up in the current database.
                    List<String> tags = poiItem.poi.getTags();
                    List<ImageView> imageViewList;


                    // In the light theme the icons are squares at a fraction of
                    // slider_image_height, with only a right margin. For example, a 400 px
                    // dimension on a size class 0 device with density 2 gives 50 px icons and 24
                    // px spacing. On other size classes it gives 66 px icons and 40 px spacing.
                    if (lightTheme) {
                        int spacing;
                        if (deviceSizeClass == 0) {
                            imageWidth = (int) (AGApplication.instance.getResources().getDimension(R.dimen.slider_image_height) / 8.0F);
                            spacing = (int) (displayMetrics.density * 12.0F);
                            layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                        } else {
                            imageWidth = (int) (AGApplication.instance.getResources().getDimension(R.dimen.slider_image_height) / 6.0F);
                            spacing = (int) (displayMetrics.density * 20.0F);
                            layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                        }

                        layoutParams.leftMargin = 0;
                        layoutParams.rightMargin = spacing;

                    } else {

                        // Other themes use larger icons with margins on both sides, and
                        // iconSlotWidth counts the full margin twice. For example, 400 px on size
                        // class 0 gives 80 px icons, 10 px margins on each side and a slot of 80 +
                        // 2 × 10 = 100 px. On other classes it gives 100 px icons, margin 16
                        // applied as 8 px per side, and a slot of 100 + 2 × 16 = 132 px.
                        int margin;
                        if (deviceSizeClass == 0) {
                            imageWidth = (int) (AGApplication.instance.getResources().getDimension(R.dimen.slider_image_height) / 5.0F);
                            margin = imageWidth / 8;
                            layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                            layoutParams.leftMargin = margin;
                            layoutParams.rightMargin = margin;
                        } else {
                            imageWidth = (int) (AGApplication.instance.getResources().getDimension(R.dimen.slider_image_height) / 4.0F);
                            margin = imageWidth / 6;
                            layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                            layoutParams.leftMargin = margin / 2;
                            layoutParams.rightMargin = margin / 2;
                        }

                        // Compute real size of the square that contains an icon

                        iconSlotWidth = imageWidth + margin * 2;

                        RelativeLayout rl = findViewById(R.id.iconsLLPanelWrapper);
                        if (rl != null) {
                            LinearLayout.LayoutParams llp =
                                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                            // The wrapper's top margin is twice the icon margin: 20 px in the
                            // first example above, 32 px in the second.
                            llp.topMargin = margin * 2;
                            rl.setLayoutParams(llp);
                        }
                    }

                    // Fill icons panel
                    imageViewList = createThumbnailViews(layoutParams, GlobalSearchHelper.getFromCurrentDbByIds(tags));


                        // The views returned by the inherited createThumbnailViews are added in
                        // list order, so the strip shows them in the order that list holds.
                        for (int i = 0; i < imageViewList.size(); i++) {
                           iconsPanel.addView(imageViewList.get(i));
                    }

                    // Find arrows and set them a touch listener
                    ImageView leftArrow = findViewById(R.id.iconsLLPanelLeftArrow);
                    ImageView rightArrow = findViewById(R.id.iconsLLPanelRightArrow);
                    // The activity itself handles arrow touches in onTouch, which tells the two
                    // arrows apart by their tags.
                    if (leftArrow != null)
                        leftArrow.setOnTouchListener(this);
                    if (rightArrow != null)
                        rightArrow.setOnTouchListener(this);

                    if (!lightTheme) {

                        // Move icons to the center if all icons do fit the screen
                        int numberOfIcons = imageViewList.size();
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int widthWeHaveForIcons = metrics.widthPixels - (2 * iconSlotWidth);// we should leave some space from border
                        ImageView leftArrowIcon = findViewById(R.id.iconsLLPanelLeftArrow);
                        ImageView rightArrowIcon = findViewById(R.id.iconsLLPanelRightArrow);

                        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);


                        // The strip is centered and the arrows are hidden when every slot fits
                        // into the screen width minus one slot per side. For example, a 1080 px
                        // screen with 100 px slots leaves 880 px, so 8 icons (800 px) are
                        // centered. 9 icons (900 px) show both arrows, and the strip is aligned to
                        // the end.
                        if (widthWeHaveForIcons > numberOfIcons * iconSlotWidth) {
                            leftArrowIcon.setVisibility(View.GONE);
                            rightArrowIcon.setVisibility(View.GONE);
                            fllp.gravity = Gravity.CENTER_HORIZONTAL;
                        } else {
                            leftArrowIcon.setVisibility(View.VISIBLE);
                            rightArrowIcon.setVisibility(View.VISIBLE);

                            // Both arrows get a slot-sized square box that is centered vertically.
                            // The right arrow then gets its own params that also align it to the
                            // parent end; adding that rule to the shared object would move the
                            // left arrow too.
                            RelativeLayout.LayoutParams rlp =
                                    new RelativeLayout.LayoutParams(iconSlotWidth, iconSlotWidth);
                            rlp.setMargins(layoutParams.leftMargin,
                                    layoutParams.topMargin, layoutParams.rightMargin,
                                    layoutParams.bottomMargin);
                            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                            leftArrowIcon.setLayoutParams(rlp);
                            rightArrowIcon.setLayoutParams(rlp);



                            RelativeLayout.LayoutParams rlp2 =
                                    new RelativeLayout.LayoutParams(iconSlotWidth, iconSlotWidth);
                            rlp2.setMargins(layoutParams.leftMargin,
                                    layoutParams.topMargin, layoutParams.rightMargin,
                                    layoutParams.bottomMargin);
                            rlp2.addRule(RelativeLayout.ALIGN_PARENT_END);
                            rlp2.addRule(RelativeLayout.CENTER_VERTICAL);

                            rightArrowIcon.setLayoutParams(rlp2);

                            fllp.gravity = Gravity.END;
                        }

                        iconsPanel.setLayoutParams(fllp);
                    }
                } else {

                    // Offline with an online-only or unlisted destination, the whole icon strip is
                    // hidden and no icons are built.
                    if (relativeLayout != null)
                        relativeLayout.setVisibility(View.GONE);
                    if (hsv != null)
                        hsv.setVisibility(View.GONE);
                }
            }

        // adjustShowOnMapButton is inherited. It runs here only outside the light theme, and
        // onResume runs it again through a posted call.
        if (!lightTheme)
            adjustShowOnMapButton();

        // Matches the play button to playback that is already running when the screen opens. The
        // button must exist in the layout, because updatePlayIcon does not check for null.
        updatePlayIcon();

    }

    /**
     * Undoes what the handler set up: its bus listeners and playback callback are removed before
     * the players are released and the handler is dropped. After that, EventBus and
     * PlaybackManager hold none of this screen's listeners.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (iconsPanel != null) {
            iconsPanel.removeAllViews();
        }
        if (handler != null) {
            EventBus.getInstance().unregister(TtsPlayerEvent.class,
                    handler.ttsEventListener);
            EventBus.getInstance().unregister(AudioPlayerEvent.class,
                    handler.audioEventListener);
            PlaybackManager.instance.getCallbacks().remove(handler.playbackCallback);
            handler.audioPlayer.release();
            handler.ttsPlayer.release();
            handler.clearImageViews();
            handler = null;
        }
        // PlaybackManager is released even when no handler was ever created.
        PlaybackManager.instance.release();
        if (poiId != null)
            AppPreferences.instance.setLastPageId("poi:" + poiId);
        unbindMusicService();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The posted event carries no POI id, unlike the one from onPlayClicked. It is sent only
        // while playback runs, NetworkUtils says to stop on pause and skipPauseEvent is false.
        // onRestart clears skipPauseEvent again.
        if (PlaybackManager.instance.isPlaying() && !skipPauseEvent &&
                NetworkUtils.shouldStopOnPause()) {
            EventBus.getInstance().post(new NavigationEvent());
        }
        // Stops the auto-scroll chain, because startAutoScroll returns at once while this flag is
        // set.
        autoScrollPaused = true;
    }

    /**
     * Each time the screen returns, the contacts and attachments are shown again and the
     * auto-scroll restarts from the current autoScrollStep. With no handler the screen never got a
     * POI, so nothing is refreshed and the auto-scroll stays off.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (handler == null) return;
        handler.showContactDetails(poiItem.getContact());
        handler.showAttachments(poiItem.poi.getAttachments());
        autoScrollPaused = false;
        startAutoScroll();

        if (!lightTheme) {
            // Posted instead of called directly, so it runs only after the current main-thread
            // message has finished.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> adjustShowOnMapButton());
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Binds at most once per activity: isServiceBound stays true after binding. Binding also
        // needs hasLinks, which bindPoi set during onCreate.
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
     * Supplies the background drawable. The light theme returns a ColorDrawable whose int 0xFFFFFF
     * has a zero alpha byte, so it draws as transparent. Other themes return null unless the
     * activityBackground view exists and caching is enabled. In that case the city logo, a
     * destination image and finally a translucent grey are tried in that order.
     */
    @Override
    public final Drawable getDrawable2() {
        if (lightTheme) {
            return new ColorDrawable(0xFFFFFF);
        } else {
            ImageView imv = findViewById(R.id.activityBackground);
            if (imv != null && cacheEnabled) {
                imv.setAlpha(1f);

                Drawable logoDrawable = loadCityLogo();
                if (logoDrawable != null) {
                    return logoDrawable;
                }

                String imageName = null;
                String[] destinationImages = null;

                // When a destination is loaded, the first entry of its logo list is used.
                // Otherwise the stored destination image name is used.
                if (AppData.getInstance().getDestination() != null
                        && AppData.getInstance().getDestination().getLogo() != null) {
                    destinationImages = AppData.getInstance().getDestination().getLogo();
                    if (destinationImages != null && destinationImages.length > 0) {
                        imageName = destinationImages[0];
                    }
                } else {
                    imageName =
                            AppPreferences.instance.getDestinationImage();
                }

                Drawable defaultDrawable = null;

                if (imageName != null && !imageName.isEmpty() &&
                        !imageName.equals("null")) {
                    // The literal text null is treated like a missing name. The tablet variant is
                    // looked up by replacing mobile in the name, so city_mobile.jpg becomes
                    // city_tablet.jpg.
                    imageName = imageName.replace("mobile", "tablet");
                    defaultDrawable = AppData.getInstance().getBackgroundImageByName(
                            imageName, null, null, true, true, true, false);
                }

                if (defaultDrawable != null) {
                    logoDrawable = defaultDrawable;
                }

                if (logoDrawable != null) {
                    return logoDrawable;
                }

                // 0xBB606060 is a mid grey with alpha 0xBB, about 73 percent opaque.
                defaultDrawable =
                        new ColorDrawable(0xBB606060);
                return defaultDrawable;
            } else {
                return null;
            }
        }
    }

    /**
     * Binds the POI again so sizes and the image layout follow the new configuration, dismisses
     * the first dialog and refreshes the play icon. bindPoi clears the old image views before
     * adding new ones, so rebinding does not duplicate them. A set poiItem means onCreate also
     * created the handler.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateToolbar(null);

        if (poiItem != null) {
            PoiActivityHandler.bindPoi(handler, poiItem);
        }
        if (firstDialog != null) {
            firstDialog.dialog.dismiss();
        }
        updatePlayIcon();
    }

    /**
     * Holds the POI's views and the playback listeners. onCreate creates one per activity. It
     * registers itself with EventBus and PlaybackManager during construction, and the activity's
     * onDestroy undoes this.
     */
    public final class PoiActivityHandler {
        public final HotelInfoPOIActivity activity = HotelInfoPOIActivity.this;
        public final PoiItem poiItem;
        public final String poiId;
        public LinearLayout imagesList;
        public final LayoutInflater inflater;
        public HorizontalScrollView imagesScroll;
        public final ScrollView descriptionScroll;
        public final ImageButton favoriteButton;
        public final TextView descriptionText;
        public final LinearLayout dotsLayout;
        public final TextView longDescriptionText;
        public final DetailsView detailsView;
        public final InfoView infoView;
        public final PdfAttachmentsView pdfView;
        public final AudioPlayerView audioPlayer;
        public final TTSPlayerView ttsPlayer;
        public final ImageButton toggleTtsButton;
        public final LinearLayout audioPanel;
        /**
         * Fixed at construction by the same offline and view-mode rule as the icon strip. When it
         * is true, the image slider is hidden and bindPoi loads no images.
         */
        public final boolean hideImages;

        public PoiActivityHandler(FragmentActivity context,
                                               ViewGroup rootView,
                                               String poiId, PoiItem poiItem) {
            inflater = LayoutInflater.from(context);
            this.poiId = poiId;
            this.poiItem = poiItem;

            //<editor-fold desc="favorite">
            favoriteButton = rootView.findViewById(R.id.favoriteButton);
            // A favorite the user created hides the star. The star otherwise shows filled or
            // outlined according to the current favorite state.
            if (FavoritesHelper.isUserFavorite(poiId)) {
                favoriteButton.setVisibility(View.GONE);
            }
            favoriteButton.setImageResource(FavoritesHelper.isFavorite(poiId) ? R.drawable.ic_star_24px_wrapper : R.drawable.ic_star_border_24px_wrapper);
            //</editor-fold>

            //<editor-fold desc="descriptionText">
            descriptionText = rootView.findViewById(R.id.htmlDescription);
            dotsLayout = rootView.findViewById(R.id.dots_LL);
            //</editor-fold>

            //<editor-fold desc="longDescriptionText">
            longDescriptionText = rootView.findViewById(R.id.htmlLongDescription);
            //</editor-fold>

            imagesScroll = rootView.findViewById(R.id.imagesScrollView);
            imagesList = rootView.findViewById(R.id.imagesList);

            // A fully transparent background, so whatever lies behind the text views shows
            // through.
            descriptionText.setBackgroundColor(0x00000000);
            longDescriptionText.setBackgroundColor(0x00000000);

            descriptionScroll = rootView.findViewById(R.id.descriptionScrollView);
            detailsView = rootView.findViewById(R.id.details);
            if (detailsView != null) {
                detailsView.setContext(HotelInfoPOIActivity.this);
            }
            pdfView = HotelInfoPOIActivity.this.findViewById(R.id.pdfView);
            infoView = rootView.findViewById(R.id.info);
            audioPanel = rootView.findViewById(R.id.audioPanel);
            audioPlayer = rootView.findViewById(R.id.audioPlayer);
            ttsPlayer = rootView.findViewById(R.id.ttsPlayer);
            toggleTtsButton = rootView.findViewById(R.id.toggleTts);
            // The player that is currently visible decides the direction of the switch. If neither
            // player is shown, the click does nothing.
            toggleTtsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (audioPlayer.isShown()) {
                        PlayerModeSwitcher.instance.switchToTts();
                    } else if (ttsPlayer.isShown()) {
                        PlayerModeSwitcher.instance.switchToAudio();
                    }
                }
            });
            imagesScroll.setOnTouchListener(new PoiTouchListener(this));

            // These calls use listener fields declared further down. Java runs field initializers
            // before the constructor body, so the listeners are already set here.
            EventBus.getInstance().register(AudioPlayerEvent.class, audioEventListener);
            EventBus.getInstance().register(TtsPlayerEvent.class, ttsEventListener);
            PlaybackManager.instance.getCallbacks().add(playbackCallback);

            // check destination
            Map<String, String> map =
                    AppPreferences.instance.getStringMap("citiesViewMode");

            // Same rule as in onCreate: only offline with no entry or with mode online hides the
            // images. Offline with mode 100, or any case with a network, shows them.
            boolean onlineVersion = !NetworkUtils.isNetworkAvailable();

            if (onlineVersion) {

                if (map.get(
                        AppPreferences.instance.getDestinationId()) != null) {
                    String mapString = map.get(
                            AppPreferences.instance.getDestinationId());

                    switch (mapString) {
                        case "online":
                            onlineVersion = true;
                            break;
                        default:
                            onlineVersion = false;
                    }

                } else {
                    onlineVersion =
                            true;
                }
            } else
                onlineVersion = false;

            hideImages = onlineVersion; // no network and the destination is online-only

            if (hideImages) {
                imagesScroll.setVisibility(View.GONE);
            } else {
                imagesScroll.setVisibility(View.VISIBLE);
            }

            // Playback that is already running shows the audio panel at once. playbackCallback
            // covers playback that starts later.
            if (PlaybackManager.instance.isPlaying()) {
                audioPanel.setVisibility(View.VISIBLE);
            }


            // Show TTS or voiceover
            try {
                // A POI with audio files gets the audio player, and any other POI gets the TTS
                // player. In both cases the toggle button is hidden. An exception while reading
                // the audio files is logged and leaves the players as the layout set them.
                if (poiItem.getAudioFiles() != null && poiItem.getAudioFiles().size() != 0) {
                    audioPlayer.setVisibility(View.VISIBLE);
                    ttsPlayer.setVisibility(View.GONE);
                    toggleTtsButton.setVisibility(View.GONE);
                    toggleTtsButton.setImageResource(R.drawable.ic_human);
                } else {
                    ttsPlayer.setVisibility(View.VISIBLE);
                    audioPlayer.setVisibility(View.GONE);
                    toggleTtsButton.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.error("HotelInfoPOIActivity", "Exception!!!", e);
            }


            // make selectable
            descriptionText.setTextIsSelectable(true);
            descriptionText.setFocusable(true);
            descriptionText.setLongClickable(true);
            longDescriptionText.setTextIsSelectable(true);
            longDescriptionText.setFocusable(true);
            longDescriptionText.setLongClickable(true);
        }

        /* Shows the audio panel once playback is running. */
        public final PlaybackManager.PlaybackCallback2 playbackCallback =
                new PlaybackManager.PlaybackCallback2() {
                    @Override
                    public void onStateChanged() {
                        if (PlaybackManager.instance.isPlaying()) {
                            PoiActivityHandler.this.audioPanel.setVisibility(View.VISIBLE);
                        }
                    }
                };

        /* Switches from the TTS player to the audio player. */
        public final EventListener audioEventListener =
                new EventListener() {
                    // The cast relies on EventBus delivering only AudioPlayerEvent to this
                    // listener, as registered in the constructor; any other event type would make
                    // it throw.
                    @Override
                    public void onEvent(BusEvent event2) {
                        AudioPlayerEvent event = (AudioPlayerEvent) event2;
                        PoiActivityHandler.this.ttsPlayer.setVisibility(View.GONE);
                        PoiActivityHandler.this.audioPlayer.setVisibility(View.VISIBLE);
                        PoiActivityHandler.this.toggleTtsButton.setImageResource(R.drawable.ic_human);
                    }
                };

        /* Switches from the audio player to the TTS player. */
        public final EventListener ttsEventListener =
                new EventListener() {
                    // The cast relies on this listener being registered only for TtsPlayerEvent in
                    // the constructor.
                    @Override
                    public void onEvent(BusEvent event2) {
                        TtsPlayerEvent event = (TtsPlayerEvent) event2;
                        PoiActivityHandler.this.audioPlayer.setVisibility(View.GONE);
                        PoiActivityHandler.this.ttsPlayer.setVisibility(View.VISIBLE);
                        PoiActivityHandler.this.toggleTtsButton.setImageResource(R.drawable.ic_robot);
                    }
                };

        /**
         * Sends a NavigationEvent for this POI and then waits one second, without blocking the
         * calling thread, before reading the playback state. Item 2 of the first dialog and the
         * play button are updated to match. If the state is none of playing, paused or stopped,
         * nothing is changed.
         */
        public final void onPlayClicked() {
            EventBus.getInstance().post(new NavigationEvent(poiId));
            // The delayed block runs on the main thread, so it may change views. It reads
            // firstDialog and audioPlayButton as they are when it runs, not as they were at the
            // click.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (PlaybackManager.instance.isPlaying()) {
                    if (firstDialog != null) {
                        firstDialog.setItemIcon(2,
                                R.drawable.pause_128_grey);
                        firstDialog.adapter.notifyDataSetChanged();
                        firstDialog.listView.setAdapter(firstDialog.adapter);
                    }
                    audioPlayButton.setImageResource(R.drawable.ic_pause_24px_wrapper);
                } else if (PlaybackManager.instance.isPaused() ||
                        PlaybackManager.instance.isStopped()) {
                    if (firstDialog != null) {
                        firstDialog.setItemIcon(2,
                                R.drawable.play_128_grey);
                        firstDialog.adapter.notifyDataSetChanged();
                        firstDialog.listView.setAdapter(firstDialog.adapter);
                    }
                    audioPlayButton.setImageResource(R.drawable.ic_play_arrow_24px_wrapper);
                }
            }, 1000);
        }

        /* Sets information about the POI displayed in the activity. */
        public static void bindPoi(PoiActivityHandler handler, PoiItem poiItem) {
            // The shared displayMetrics is refreshed first, because every size below is computed
            // from its density or width.
            displayMetrics = handler.outerActivity().getResources().getDisplayMetrics();
            handler.outerActivity().selectedTagsView.setText(handler.outerActivity().activityTitle);
            TextView headerText = handler.outerActivity().headerText;
            if (headerText != null) {

                // Outside the light theme the header gets 12 dp padding, and size classes 1 and 2
                // replace it with larger padding. For example, density 2 gives 24 px on every side
                // but the end, or 44, 44, 16 and 52 px on size class 2.
                int rad = 0;

                if (!handler.outerActivity().lightTheme) {
                    rad = (int) (12 * displayMetrics.density);
                    headerText.setPadding(rad, rad, 0, rad);

                    if (deviceSizeClass == 2) {
                        handler.outerActivity().headerText.setPadding((int) (22 * displayMetrics.density),
                                (int) (22 * displayMetrics.density),
                                (int) (8 * displayMetrics.density),
                                (int) (26 * displayMetrics.density));

                        handler.outerActivity().headerText.setTextSize(26);
                    } else if (deviceSizeClass == 1) {
                        handler.outerActivity().headerText.setPadding((int) (14 * displayMetrics.density),
                                (int) (14 * displayMetrics.density),
                                (int) (6 * displayMetrics.density),
                                (int) (14 * displayMetrics.density));

                        handler.outerActivity().headerText.setTextSize(24);
                    } else {
                        handler.outerActivity().headerText.setTextSize(22);
                    }
                } else {
                    // The light theme sets only the header size: 28 on size class 2, otherwise 22.
                    if (deviceSizeClass == 2)
                        handler.outerActivity().headerText.setTextSize(28);
                    else
                        handler.outerActivity().headerText.setTextSize(22);
                }

                handler.outerActivity().headerText.setText(poiItem.getTitle());


            }
            handler.outerActivity().updateTitleSize();

            // The short description is parsed from HTML and trimmed. A null or empty result hides
            // its view and clears its text.
            CharSequence description = poiItem.getDescription() == null ? null
                    : PoiItem.trimSpanned(Html.fromHtml(poiItem.getDescription()));
            if (description != null &&
                    !description.toString().isEmpty()) {
                // Size class 2 uses 22 sp with 24 dp side padding and 20 dp top padding. Size
                // class 1 uses 20 sp with 20 dp padding. Size class 0 keeps the values from the
                // layout.
                if (deviceSizeClass == 2) {
                    handler.descriptionText.setTextSize(22);
                    handler.descriptionText.setPadding((int) (24 * displayMetrics.density), (int) (20 * displayMetrics.density),
                            (int) (24 * displayMetrics.density), 0);
                } else if (deviceSizeClass == 1) {
                    handler.descriptionText.setTextSize(20);
                    handler.descriptionText.setPadding((int) (20 * displayMetrics.density), (int) (20 * displayMetrics.density),
                            (int) (20 * displayMetrics.density), 0);

                }
                handler.descriptionText.setVisibility(View.VISIBLE);
                handler.descriptionText.setLinksClickable(true);
                handler.descriptionText.setMovementMethod(
                        InternalLinkMovementMethod.getInstance());
                // The link movement method is one shared instance, so its hotelItem and
                // linkSourceId fields are reset on each bind before the text is set.
                InternalLinkMovementMethod.getInstance().hotelItem = false;
                InternalLinkMovementMethod.getInstance().linkSourceId = null;
                handler.descriptionText.setText(description);
                if (handler.outerActivity().lightTheme)
                    handler.descriptionText.setTextColor(0xFF000000);
                else
                    handler.descriptionText.setTextColor(0xFFFFFFFF);
                handler.descriptionText.setLinkTextColor(
                        handler.outerActivity().getResources().getColor(R.color.color_blue_true));
            } else {
                handler.descriptionText.setVisibility(View.GONE);
                handler.descriptionText.setText("");
            }


            // A null long description becomes an empty string, which takes the hide branch below.
            String tmpDescription = poiItem.getLongDescription();

            if (tmpDescription != null) {
                description = PoiItem.trimSpanned(Html.fromHtml(tmpDescription));
            } else {
                description = "";
            }

            if (description != null &&
                    !description.toString().isEmpty()) {

                if (deviceSizeClass == 2) {
                    handler.longDescriptionText.setTextSize(22);
                } else if (deviceSizeClass == 1) {
                    handler.longDescriptionText.setTextSize(20);
                }

                handler.longDescriptionText.setVisibility(View.VISIBLE);
                handler.longDescriptionText.setLinksClickable(true);
                handler.longDescriptionText.setMovementMethod(
                        InternalLinkMovementMethod.getInstance());
                InternalLinkMovementMethod.getInstance().hotelItem = false;
                InternalLinkMovementMethod.getInstance().linkSourceId = null;
                handler.longDescriptionText.setText(description);
                if (handler.outerActivity().lightTheme)
                    handler.longDescriptionText.setTextColor(0xFF000000);
                else
                    handler.longDescriptionText.setTextColor(0xFFFFFFFF);

                handler.longDescriptionText.setLinkTextColor(
                        handler.outerActivity().getResources().getColor(R.color.color_blue_true));
            } else {
                handler.longDescriptionText.setVisibility(View.GONE);
                handler.longDescriptionText.setText("");
            }

            // Contacts are shown here and again on every onResume.
            handler.showContactDetails(poiItem.getContact());

            // Link detection covers an http or https URL in any letter case that does not end in a
            // period, a # tag or an @ name. The short description, the long description and the
            // contact's web address are checked in that order, and checking stops once hasLinks is
            // true. For example, a description containing @museum sets hasLinks even without a
            // URL.
            String[] patterns = {"([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])", "#[\\w]+", "@[\\w]+"};

            // The raw HTML is searched, not the rendered text, so URLs inside href attributes
            // count as links too.
            String rawDescription = poiItem.getDescription();

            if (rawDescription != null) {

                for (String pattern : patterns) {
                    Pattern r = Pattern.compile(pattern);
                    Matcher matcher = r.matcher(rawDescription);
                    if (matcher.find()) {
                        handler.outerActivity().hasLinks = true;
                        break;
                    }
                }
            }

            if (!handler.outerActivity().hasLinks) {
                String tmpInfo = poiItem.getLongDescription();

                if (tmpInfo != null) {


                    for (String pattern : patterns) {
                        Pattern r = Pattern.compile(pattern);
                        Matcher matcher = r.matcher(tmpInfo);
                        if (matcher.find()) {
                            handler.outerActivity().hasLinks = true;
                            break;
                        }
                    }
                }
            }

            if (!handler.outerActivity().hasLinks && poiItem.getContact() != null &&
                    poiItem.getContact().getWeb() != null &&
                    !poiItem.getContact().getWeb().isEmpty()) {
                handler.outerActivity().hasLinks = true;

            }

            handler.showAttachments(poiItem.poi.getAttachments());


            // When images are hidden both lists stay empty, so the loop below adds no views and no
            // dots are made.
            List<String> infoList = new ArrayList<>();
            List<String[]> mediaList = new ArrayList<>();
            if(!handler.hideImages) {
                mediaList =
                        AppData.getInstance().getImagesNames(poiItem, AppData.ImageFilter.MOBILE,
                                20);
                infoList =
                        AppData.getInstance().getImageInfos(poiItem);
            }

            // Old image views are cleared and the slider is scrolled to its start before new views
            // are added, so a rebind starts again at the first image.
            handler.clearImageViews();
            handler.imagesScroll.scrollTo(0, 0);

            if (mediaList != null) {
                // imageCounter is the image's index in both mediaList and infoList, and it is also
                // the tag and index given to the listeners. infoList is read at the same index, so
                // it needs an entry for every image; a null entry means no info control.
                int imageCounter = 0;
                for (String[] imageSet : mediaList) {
                    LinearLayout.LayoutParams layoutParams;
                    ImageView zoomView;
                    View imageView;
                    RelativeLayout.LayoutParams layoutParamsContainer;
                    FrameLayout.LayoutParams layoutParams1;
                    FrameLayout.LayoutParams listParams;
                    if (handler.outerActivity().lightTheme) {
                        imageView =
                                handler.inflater.inflate(R.layout.poi_image_list_item_mgc, null);
                        zoomView = imageView.findViewById(R.id.zoomIcon);
                        // The zoom icon is twice slider_image_height_2 and is pinned to the bottom
                        // end. For example, 20 px and density 2 give a 40 px icon with a 16 px
                        // right margin, or 32 px on size class 2.
                        int zoomSize = (int) handler.outerActivity().getResources().getDimension(R.dimen.slider_image_height_2) * 2;

                        layoutParams1 =
                                new FrameLayout.LayoutParams(zoomSize, zoomSize);
                        layoutParams1.rightMargin =
                                (int) ((8 * displayMetrics.density));
                        if (deviceSizeClass == 2) {
                            layoutParams1.rightMargin =
                                    (int) ((16 * displayMetrics.density));
                        }

                        layoutParams1.gravity = Gravity.END | Gravity.BOTTOM;

                        zoomView.setScaleType(ImageView.ScaleType.FIT_XY);

                        zoomView.setLayoutParams(layoutParams1);

                        ImageView infoIcon = imageView.findViewById(R.id.infoIcon);
                        String infoText = infoList.get(imageCounter);

                        if (infoIcon != null && infoText != null) {
                            infoIcon.setVisibility(View.VISIBLE);
                            // The info icon is 1.4 times slider_image_height_2 and sits to the
                            // left of the zoom icon. With the numbers above it is 28 px, its right
                            // margin is 16 × 2 + 40 = 72 px and its bottom margin is 6 px.
                            int iconSize = (int) ((handler.outerActivity().getResources().getDimension(R.dimen.slider_image_height_2)) * 1.4F);

                            FrameLayout.LayoutParams infoParams =
                                    new FrameLayout.LayoutParams(iconSize, iconSize);
                            infoParams.rightMargin =
                                    layoutParams1.rightMargin * 2 + zoomSize;
                            infoParams.bottomMargin =
                                    (int) (iconSize * 0.22f);
                            infoParams.gravity = Gravity.END | Gravity.BOTTOM;

                            infoIcon.setScaleType(ImageView.ScaleType.FIT_XY);

                            infoIcon.setLayoutParams(infoParams);

                            infoIcon.setOnClickListener(new PoiTagClickListener(handler, infoText));
                        }


                        ImageView picture =
                                imageView.findViewById(R.id.picture);


                        // container
                        if (mediaList.size() == 1 && handler.outerActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // A single image in portrait stretches the scroll view, the list and
                            // the item frame to the screen width with no padding. The picture is
                            // then screen wide, slider_image_height_3 tall and center-cropped,
                            // with a bottom margin of slider_image_height_2.
                            layoutParamsContainer =
                                    new RelativeLayout.LayoutParams(
                                            displayMetrics.widthPixels,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                            handler.imagesScroll.setLayoutParams(layoutParamsContainer);

                            listParams =
                                    new FrameLayout.LayoutParams(
                                            displayMetrics.widthPixels,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                            handler.imagesList.setLayoutParams(listParams);


                            layoutParams = new LinearLayout.LayoutParams(
                                    displayMetrics.widthPixels,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

                            FrameLayout flImageView = imageView.findViewById(R.id.pictureFL);
                            flImageView.setPadding(0, 0, 0, 0);
                            flImageView.setLayoutParams(layoutParams);

                            layoutParams1 = new FrameLayout.LayoutParams(
                                    displayMetrics.widthPixels,
                                    (int) (handler.outerActivity().getResources().getDimension(R.dimen.slider_image_height_3)));
                            layoutParams1.bottomMargin =
                                    (int) handler.outerActivity().getResources().getDimension(R.dimen.slider_image_height_2);
                            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            picture.setLayoutParams(layoutParams1);
                        } else if (mediaList.size() > 1 && handler.outerActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // With several images in portrait each picture is as wide as the
                            // screen. When the item layout has a shadow view, a 100 dp shadow is
                            // laid over the bottom of the picture.
                            layoutParams1 = new FrameLayout.LayoutParams(
                                    displayMetrics.widthPixels,
                                    (int) (handler.outerActivity().getResources().getDimension(R.dimen.slider_image_height_3)));
                            layoutParams1.bottomMargin =
                                    (int) handler.outerActivity().getResources().getDimension(R.dimen.slider_image_height_2);
                            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            picture.setLayoutParams(layoutParams1);

                            ImageView shadowIv = imageView.findViewById(R.id.shadow_IV);
                            if (shadowIv != null) {
                                layoutParams1 = new FrameLayout.LayoutParams(
                                        displayMetrics.widthPixels,
                                        (int) (100 * displayMetrics.density));
                                layoutParams1.gravity = Gravity.BOTTOM;
                                layoutParams1.bottomMargin =
                                        (int) handler.outerActivity().getResources().getDimension(R.dimen.slider_image_height_2);
                                shadowIv.setAdjustViewBounds(true);
                                shadowIv.setLayoutParams(layoutParams1);
                                shadowIv.setVisibility(View.VISIBLE);
                            }
                        }

                        // The MOBILE ordinal picks the mobile-size name out of each image set, and
                        // getImageByName also receives the target view. A null drawable leaves the
                        // layout's image in place.
                        Drawable drawable = AppData.getInstance().getImageByName(imageSet[AppData.ImageFilter.MOBILE.ordinal()], picture);
                        if (drawable != null) {
                            picture.setImageDrawable(drawable);
                        }
                        picture.setClickable(true);
                        picture.setFocusable(true);


                        picture.setForeground(AGApplication.instance.getResources().getDrawable(R.drawable.ripple_effect_4, null));


                        zoomView.setClickable(true);
                        zoomView.setFocusable(true);
                        zoomView.setForeground(AGApplication.instance.getResources().getDrawable(R.drawable.ripple_effect_5, null));

                        // The tag and both click listeners carry the image index. The picture uses
                        // PoiItemClickListener and the zoom icon uses PoiLinkClickListener, both
                        // with the same index.
                        picture.setTag(imageCounter);
                        picture.setOnClickListener(new PoiItemClickListener(handler, imageCounter));

                        zoomView.setOnClickListener(new PoiLinkClickListener(handler, imageCounter));

                        handler.imagesList.addView(imageView);
                        imageCounter++;
                    }
                    else {
                        // Other themes inflate a simpler item, use a text info control with
                        // PoiTagOpenClickListener instead of an icon, and hide the video icon.
                        imageView =
                                handler.inflater.inflate(R.layout.poi_image_list_item, null);
                        TextView infoContainer = imageView.findViewById(R.id.information);
                        String infoText = infoList.get(imageCounter);

                        if (infoContainer != null && infoText != null) {
                            infoContainer.setVisibility(View.VISIBLE);
                            infoContainer.setOnClickListener(new PoiTagOpenClickListener(handler, infoText));
                        }

                        ImageView picture =
                                imageView.findViewById(R.id.picture);

                        // Only size class 0 in portrait with exactly one image gets the full-width
                        // layout here. Every other case keeps the item sizes from the layout.
                        if (deviceSizeClass == 0 && mediaList.size() == 1 && handler.outerActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // container
                            layoutParams =
                                    new LinearLayout.LayoutParams(
                                            displayMetrics.widthPixels,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                            handler.imagesScroll.setLayoutParams(layoutParams);

                            listParams =
                                    new FrameLayout.LayoutParams(
                                            displayMetrics.widthPixels,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                            handler.imagesList.setLayoutParams(listParams);


                            layoutParams = new LinearLayout.LayoutParams(
                                    displayMetrics.widthPixels,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

                            FrameLayout flImageView = imageView.findViewById(R.id.pictureFL);
                            flImageView.setPadding(0, 0, 0, 0);
                            flImageView.setLayoutParams(layoutParams);

                            layoutParams1 = new FrameLayout.LayoutParams(
                                    displayMetrics.widthPixels,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            picture.setLayoutParams(layoutParams1);
                        }

                        Drawable drawable =
                                AppData.getInstance()
                                        .getImageByName(
                                                imageSet[AppData.ImageFilter.MOBILE.ordinal()],
                                                picture);

                        if (drawable != null) {
                            picture.setImageDrawable(drawable);
                        }
                        picture.setClickable(true);
                        picture.setFocusable(true);

                        picture.setForeground(AGApplication.instance.getResources().getDrawable(R.drawable.ripple_effect_4, null));

                        picture.setTag(imageCounter);
                        picture.setOnClickListener(new PoiItemClickListener(handler, imageCounter));

                        imageView.findViewById(R.id.videoIcon).setVisibility(View.GONE);

                        handler.imagesList.addView(imageView);
                        imageCounter++;
                    }
                }

                // In the light theme with more than one image, one dot per image is added with
                // tags 0, 1, 2 and so on. The first dot is tinted red, and
                // PoiScrollIndicatorListener is given the screen width, which is also the width of
                // each picture above. For example, three images on a 1080 px screen give dots 0 to
                // 2 and pass 1080.
                if ((handler.outerActivity().lightTheme) && handler.dotsLayout != null) {
                    // show dots
                    if (mediaList.size() > 1) {
                        handler.dotsLayout.setVisibility(View.VISIBLE);
                        float dimension = handler.outerActivity().getResources().getDimension(R.dimen.slider_image_height_2);
                        // The bottom padding is 1.3 times slider_image_height_2 and the dot size
                        // 0.6 times it. A 20 px dimension gives 26 px padding and 12 px dots.
                        handler.dotsLayout.setPadding(0, 0, 0, (int) (1.3F * dimension));
                        handler.dotsLayout.removeAllViews();
                        int size = (int) (dimension * 0.6F);

                        for (int i = 0; i < mediaList.size(); i++) {
                            ImageView dot = new ImageView(handler.outerActivity());
                            dot.setImageResource(R.drawable.inactive_dot);
                            LinearLayout.LayoutParams mp =
                                    new LinearLayout.LayoutParams(size, size);
                            dot.setLayoutParams(mp);
                            dot.setTag("" + i);
                            handler.dotsLayout.addView(dot, i);
                        }

                        handler.dotsLayout.requestLayout();


                        // to keep track of which image we're looking at.
                        int srcIndex = displayMetrics.widthPixels;


                        ((ImageView) handler.dotsLayout.getChildAt(0)).setColorFilter(Color.argb(255, 220, 56, 65));

                        handler.imagesScroll.getViewTreeObserver().addOnScrollChangedListener(new PoiScrollIndicatorListener(handler, srcIndex));
                    }
                }
                // The image name list is emptied once the views exist; nothing below reads it.
                mediaList.clear();
            }


            // Non-blank information text is shown. <br /> is rewritten as <br/>, so the contains
            // check below catches both spellings. Text that matches an opening tag, content and
            // closing tag, or that contains <br/>, is parsed as HTML; <b>Open</b> daily is one
            // example. Other text, such as Open 9 to 18, is shown as is.
            if (poiItem.getInformation() != null &&
                    !poiItem.getInformation().trim().isEmpty()) {
                handler.infoView.setVisibility(View.VISIBLE);
                Pattern infoPattern =
                        Pattern.compile("<\\s*.+[^>]*>(.*?)<\\s*/\\s*.+>");

                String information = poiItem.getInformation().trim();
                information = information.replace("<br />", "<br/>");


                Matcher infoMatcher = infoPattern.matcher(information);

                if (infoMatcher.find() || information.contains("<br/>")) {
                    // FROM_HTML_MODE_LEGACY exists only from API 24 (N); older versions use the
                    // one-argument fromHtml.
                    if (android.os.Build.VERSION.SDK_INT >=
                            android.os.Build.VERSION_CODES.N) {
                        handler.infoView.setInfo(Html.fromHtml(information,
                                Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        handler.infoView.setInfo(Html.fromHtml(information));
                    }
                } else {
                    handler.infoView.setInfo(information);
                }

                if(handler.outerActivity().lightTheme){
                    handler.infoView.setTextColor(0xFF000000);
                }

                // The same link patterns run on the trimmed information text, and a match also
                // sets hasLinks.
                String[] infoPatterns = {"([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])", "#[\\w]+", "@[\\w]+"};

                for (String pattern : infoPatterns) {
                    Pattern r = Pattern.compile(pattern);
                    Matcher matcher = r.matcher(information);
                    if (matcher.find()) {
                        handler.outerActivity().hasLinks = true;
                        break;
                    }
                }


            } else {
                handler.infoView.setVisibility(View.GONE);
                handler.infoView.setInfo("");
            }
            // A ScrollToTopListener is added to the description scroll's layout observer on each
            // bind, including every rebind after a configuration change.
            handler.descriptionScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollToTopListener(handler));
        }

        /* Shows or hides details contact view depending on whether there is
         * information available to show. */
        public final void showContactDetails(Contact contact) {
            if (contact != null && detailsView != null) {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setInfo(contact);

                // In the light theme, the address and phone texts are looked up in the whole
                // activity rather than only in detailsView and turned grey after setInfo has
                // filled them.
                if(lightTheme) {
                    if (findViewById(R.id.detailAddress) != null) {
                        ((TextView) findViewById(R.id.detailAddress)).setTextColor(getResources().getColor(R.color.color_grey));
                    }

                    if (findViewById(R.id.detailPhone) != null) {
                        ((TextView) findViewById(R.id.detailPhone)).setTextColor(getResources().getColor(R.color.color_grey));
                    }
                }
            } else if (detailsView != null) {
                detailsView.setVisibility(View.GONE);
            }
        }

        /* Opens the map for the current POI. Without a network connection the
         * destination's view mode has to be "100", otherwise a toast is shown. */
        public final void openMap() {

            if (!NetworkUtils.isNetworkAvailable()) {
                String currentDestination = AppPreferences.instance.getDestinationIdOrNull();
                Map<String, String> map =
                        AppPreferences.instance.getStringMap("citiesViewMode");

                // With no destination id, the offline check is skipped and the map opens. For
                // example, offline with mode 100 opens the map, while offline with mode online or
                // with no entry shows the network toast and returns.
                if (currentDestination != null) {
                    if (map.get(currentDestination) != null) {
                        String mapString = map.get(currentDestination);
                        switch (mapString) {
                            case "100":

                                break;
                            default:
                                AGActionBarActivity.showToast(
                                        HotelInfoPOIActivity.this.getResources()
                                                .getString(R.string.network_unavailable));
                                return;
                        }
                    } else {
                        AGActionBarActivity.showToast(HotelInfoPOIActivity.this.getResources()
                                .getString(R.string.network_unavailable));
                        return;
                    }
                }
            }
            Intent intent = new Intent(HotelInfoPOIActivity.this, FastMapActivity.class);
            Bundle bundle = new Bundle();

            bundle.putInt("key_route_id", DEFAULT_ROUTE_ID);
            // isSearchItem is inherited; when it is set, the map screen also receives search_item
            // as true.
            if (isSearchItem)
                bundle.putBoolean("search_item", true);
            bundle.putString("poiId", poiId);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        /**
         * Every child of imagesList must contain a view with id picture. Each picture's drawable
         * and drawing cache are dropped before the children are removed.
         */
        public final void clearImageViews() {
            for (int i = 0; i < imagesList.getChildCount(); i++) {
                ImageView picture = imagesList.getChildAt(i).findViewById(R.id.picture);
                picture.setImageDrawable(null);
                picture.destroyDrawingCache();
            }
            imagesList.removeAllViews();
        }

        /* Sets the attachments to the related list view. */
        public final void showAttachments(List<NamedList> attachments) {
            // The attachments are tied to the activity's POI id. A null or empty list hides the
            // PDF view.
            if (attachments != null && !attachments.isEmpty()) {
                pdfView.setVisibility(View.VISIBLE);
                pdfView.setAttachments(attachments,
                        HotelInfoPOIActivity.this.poiItem.getId());
            } else {
                pdfView.setVisibility(View.GONE);
            }
        }

        private HotelInfoPOIActivity outerActivity() {
            return HotelInfoPOIActivity.this;
        }
    }

    /**
     * Lets the next onPause post its NavigationEvent again.
     */
    @Override
    public final void onRestart() {
        super.onRestart();
        skipPauseEvent = false;
    }

    /**
     * Opens HotelInfoInformationActivity at the given image index, passing the POI id, the title
     * and the document name images_from_poi. activity.poiItem must be set.
     */
    public static void openImageGallery(HotelInfoPOIActivity activity,
                                         int position) {

        Intent informationIntent =
                new Intent(activity, HotelInfoInformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("poiId", activity.poiItem.getId());
        bundle.putInt("node_image_index", position);
        bundle.putString("documentNumber", "images_from_poi");
        bundle.putString("activityTitle", activity.poiItem.getTitle());
        informationIntent.putExtras(bundle);

        activity.startActivity(informationIntent);
    }

    /**
     * Uses the handler without a null check, so it needs onCreate to have found a POI.
     */
    @Override
    public void showOnMap(View view) {
        PoiActivityHandler handler = this.handler;
        handler.openMap();
    }

    /**
     * Both play buttons from the layout lead to the same handler call, which also needs a handler
     * to exist.
     */
    public void play1(View view) {
        handler.onPlayClicked();
    }

    public void play2(View view) {
        handler.onPlayClicked();
    }

    /**
     * Flips the favorite state, updates the star and shows a toast for the new state. Without a
     * POI found in onCreate there is no handler, and the star does nothing.
     */
    public void toggleFavorite(View view) {
        PoiActivityHandler handler = this.handler;
        if (handler == null) return;
        if (FavoritesHelper.isFavorite(handler.poiItem.getId())) {
            FavoritesHelper.removeFavorite(handler.poiItem.getId());
            handler.favoriteButton.setImageResource(R.drawable.ic_star_border_24px_wrapper);
            Toast.makeText(this, this.poiItem.getTitle() + " " + getString(R.string.favorites_toast_text_removed), Toast.LENGTH_LONG).show();
        } else {
            FavoritesHelper.addFavorite(handler.poiItem.getId());
            handler.favoriteButton.setImageResource(R.drawable.ic_star_24px_wrapper);
            Toast.makeText(this, this.poiItem.getTitle() + " " + getString(R.string.favorites_toast_text), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs one auto-scroll step and schedules the next ActionRunnable. The delay is 300 ms when
     * the step is 0 and 7000 ms otherwise, and it is chosen before the step changes. The slider
     * then animates to the left edge of image autoScrollStep, or back to 0 once past the last
     * image, and the step advances. For example, with three images steps 0, 1 and 2 scroll to each
     * image, and step 3 resets to 0 and becomes 1.
     */
    public final void startAutoScroll() {
        if (autoScrollPaused) return;

        Handler handler = new Handler(Looper.getMainLooper());
        // The next run is scheduled before the null checks below, so it is posted even when there
        // is nothing to scroll.
        handler.postDelayed(new ActionRunnable(this, 7),
                autoScrollStep == 0 ? 300 : 7000); // Pause on start for 0.3 sec and then repeat every 7 sec

        if (this.handler == null) return;
        HorizontalScrollView imagesScroll = this.handler.imagesScroll;

        if (this.handler.imagesScroll == null) return;
        LinearLayout imagesList = this.handler.imagesList;

        if (this.handler.imagesList == null) return;

        int itemsCount = imagesList.getChildCount();
        // In the reset case the duration is read after the step was set to 0, so returning to the
        // start takes 200 ms instead of 5000.
        if (autoScrollStep >= itemsCount) {
            scrollAnimator = ObjectAnimator.ofInt(imagesScroll, "scrollX", 0);
            autoScrollStep = 0;
        } else {
            View imageView = imagesList.getChildAt(autoScrollStep);
            scrollAnimator = ObjectAnimator.ofInt(imagesScroll, "scrollX",
                    imageView.getLeft());
        }
        // Jump at a start instantly (for 0.2 sec). Scroll to any next image in 5 sec.
        scrollAnimator.setDuration(autoScrollStep == 0 ? 200 : 5000);

        scrollAnimator.start();
        autoScrollStep++;
    }

    /**
     * Handles both arrow views and tells them apart by the tags ipla and ipra. ACTION_DOWN starts
     * a three-second scroll far past the start or the end, which the scroll view clamps to its
     * range, so holding an arrow scrolls until release. ACTION_UP cancels that scroll. Any touch
     * pauses the image auto-scroll until the next onResume. Returning true consumes the gesture,
     * so ACTION_UP is delivered here.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent coordinates) {

        final int action = coordinates.getAction();

        HorizontalScrollView hsv = findViewById(R.id.iconsHorScrollView);
        autoScrollPaused = true;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!arrowScrolling) {
                    if (view.getTag().equals("ipla")) {
                        scrollAnimator = ObjectAnimator
                                .ofInt(hsv, "scrollX", -3000).setDuration(3000);
                        scrollAnimator.start();
                    } else
                    if (view.getTag().equals("ipra")) {
                        try {
                            // The right target adds the content width to 3000 so that long strips
                            // are still covered to their end. If the child or its width cannot be
                            // read, the target falls back to 3000.
                            scrollAnimator = ObjectAnimator
                                    .ofInt(hsv, "scrollX", 3000 + hsv.getChildAt(0).getWidth()).setDuration(3000);
                        } catch (Exception e) {
                            // fall back to a fixed offset when the content width is unavailable
                            scrollAnimator = ObjectAnimator
                                    .ofInt(hsv, "scrollX", 3000).setDuration(3000);
                        }
                        scrollAnimator.start();
                    }
                    arrowScrolling = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                    scrollAnimator = null;
                }
                view.invalidate();
                arrowScrolling = false;
                break;
        }
        return true;
    }

// Modify icon when audio or TTS starts
    public final void updatePlayIcon() {
        // Reads only the playing flag, so paused and stopped both show the play icon.
        // audioPlayButton must exist in the layout.
        if (PlaybackManager.instance.isPlaying())
            audioPlayButton.setImageResource(R.drawable.ic_pause_24px_wrapper);
        else {
            audioPlayButton.setImageResource(R.drawable.ic_play_arrow_24px_wrapper);

        }

    }

    public void showOnMapOrAnimation(View view) {
        // Starts the inherited alphaAnimation on the tapped view and opens the map at once,
        // without waiting for the animation to end.
        if (view == null)
            return;
        view.startAnimation(alphaAnimation);
        handler.openMap();
    }

    /**
     * Back first closes a visible service list. Only when the fragment is missing, has no view or
     * is hidden, or the container is absent, does the activity go back.
     */
    @Override
    public final void onBackPressed() {
        FrameLayout serviceListContainer = findViewById(R.id.serviceListContainer);

        // #1. Check if service list is open and close it.
        if ((serviceListFragment != null && serviceListFragment.getView() != null
                && serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null)) {
            hideServiceList();
        } else // #2. Otherwise, do regular back button job.
        {
            super.onBackPressed();
            // Called after super so the reverse slide animation applies to the back transition.
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
        }
    }

}
