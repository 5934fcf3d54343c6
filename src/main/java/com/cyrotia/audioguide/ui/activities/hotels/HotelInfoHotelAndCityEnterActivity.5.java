package com.cyrotia.audioguide.ui.activities.hotels;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import cache.CachedStream;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceType;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.providers.RemoteUrlAccessProvider;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServiceListFragment;
import com.trncic.library.DottedProgressBar;
import imaging.BitmapDecoder;
import logging.Logger;
import app.prefs.AppPreferences;
import utils.NetworkUtils;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Entry screen with the hotel card, the city card and the image switchers. It implements
 * ViewFactory so that, except in contain layout, the activity itself supplies the views for its
 * switchers.
 */
public class HotelInfoHotelAndCityEnterActivity extends BaseHotelActivity
        implements ViewSwitcher.ViewFactory {
    /**
     * Static, so it is shared by every instance. It is false only while a container update is
     * awaited, and set back to true when extras arrive without "startGetFullCouchJson".
     */
    public static boolean dataReady = true;

    public boolean isTransitioning = false;
    public boolean citiesLoaded;
    public boolean bannerPending;
    public String pendingMediaPath;
    public String currentMediaUrl;

    public CardView hotelCard;
    public CardView cityCard;
    public TextView cityTextView;
    public TextView hotelSmallTitle;
    public ImageView backPictureView;
    public ImageView bannerImage;
    public CardView citiesSwitchCard;
    public CardView cityListCard;
    public CardView cityDetailCard;
    public ImageView hotelSmallLogoImage;
    public LinearLayout bottomBar;
    public RelativeLayout bottomPanel;
    public int layoutMode;
    public ImageView cityImage;
    public ImageView bannerView;
    public FrameLayout backPictureContainer;
    public ImageSwitcher backgroundSwitcher;
    public ImageSwitcher cityImageSwitcher;
    public ImageSwitcher thirdImageSwitcher;
    public RelativeLayout bannerLayout;
    public TextView captionView;
    public Animation slideInAnimation;
    public Animation animation;
    public Animation moveInLeftAnimation;
    public Animation slideOutAnimation;
    public int currentCityIndex = 0;

    public ArrayList<CityEntry> cityEntries;
    public boolean isAutoRotating = false;
    public GestureDetector hotelGestureDetector;
    public GestureDetector cityGestureDetector;
    public boolean autoReturnToCities;
    public boolean containLayout;
    public boolean bannerLoaded;
    public boolean isPendingRefresh;
    public volatile boolean serviceBound;
    public Timer refreshTimer;
    public Calendar calendar;

    public boolean hasParseError;
    public String selectedHotelId;
    public boolean isCityInUpperContainer;
    public boolean viewsReady = false;
    public boolean citySwitchPending = false;
    public final HashMap<String, String> mapCache = new HashMap<>();
    public volatile int refreshCounter = 0;
    public boolean isDownloading = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appRestartCheckDone = false;
        this.serviceBound = false;
        loadingInProgress = false;

        int currentOrientation = getResources().getConfiguration().orientation;
        AGActionBarActivity.displayMetrics = getResources().getDisplayMetrics();
        Bundle b = getIntent().getExtras();

        layoutMode = 1;
        if (AppPreferences.instance.getDestinationId().equals("6013cb190c0ab3a3829adfdc")) {
            this.citiesLoaded = true;
        } else {
            this.citiesLoaded = false;
        }

        if ("6013cb190c0ab3a3829adfdc".equals(AppPreferences.instance.getHotelCityId())) {
            this.bannerPending = true;
        } else {
            this.bannerPending = false;
        }

        this.containLayout = false;
        this.isPendingRefresh = false;
        if (AppPreferences.instance.getHotelId() != null) {
            Map<String, String> dataHolder = AppPreferences.instance.getStringMap("partnersData");
            String id = AppPreferences.instance.getHotelId();
            // Partner settings are stored as one "@@"-separated record per hotel
            String data = dataHolder.get(id);
            if (data != null) {
                this.calendar = Calendar.getInstance();
                this.hasParseError = false;
                // A partner record is split on "@@". Field 7 selects "fullpage" and field 8
                // selects "contain". split drops trailing empty strings, so "a@@b@@@@" yields only
                // 2 parts. A short record throws, is logged, sets hasParseError and leaves the
                // defaults in place.
                String[] dataParts = data.split("@@");

                try {
                    this.containLayout = "contain".equals(dataParts[8]);
                } catch (Exception e) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    this.hasParseError = true;
                }
                // When citiesLoaded is set, field 7 is ignored and the full-page layout is forced.
                // Layout mode 2 is reached only when a partner record exists for the current hotel
                // id.
                if (!this.citiesLoaded) {
                    try {
                        if (dataParts[7].equals("fullpage"))
                            layoutMode = 2;
                    } catch (Exception e) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                        this.hasParseError = true;
                    }
                } else {
                    layoutMode = 2;
                }
            }
        }

        // The layout must be chosen before any findViewById. Views present in only one of the two
        // layouts are null-checked below.
        setContentView(layoutMode == 2 ? R.layout.activity_hotel_city_enter_2 : R.layout.activity_hotel_city_enter);

        if (layoutMode == 2 && AppPreferences.instance.getHotelId() != null) {
            // This is a substring test on the start-page setting, not an exact id match.
            if (AppPreferences.instance.getPartnersHtmlStartPage().contains(AppPreferences.instance.getHotelId())) {
                FrameLayout webContainer = (FrameLayout) findViewById(R.id.web_container);
                if (webContainer != null) {
                    webContainer.setVisibility(View.VISIBLE);
                }
            }
        }
        if (AppData.getInstance().getReturnToCityInfo() != null && AppData.getInstance().getReturnToCityInfo().cityId != null) {
            if (AppData.getInstance().getReturnToCityInfo().cityId.equals(AppPreferences.instance.getDestinationId()))
                AppData.getInstance().setReturnToCityInfo(null);
        }

        // Operator precedence makes this (non-empty cache file) || network. Without either, no
        // fragment is added and hasServicesList is cleared.
        if (savedInstanceState == null) {
            File servicesCacheFile = new File(NetworkUtils.getCacheRootPath() + File.separator + "servicesCache.json");
            if (servicesCacheFile.exists() && servicesCacheFile.length() != 0 || NetworkUtils.isNetworkAvailable()) {
                ServiceListFragment fragment = new ServiceListFragment();
                serviceListFragment = fragment;
                fragment.activity = this;
                // The fragment is retained across recreation, so its activity field would still
                // point at the destroyed instance. The restore branch looks it up by tag "777" and
                // re-points it.
                fragment.setRetainInstance(true);
                serviceListFragment.cacheFile = servicesCacheFile;

                FragmentManager fragmentManager = getSupportFragmentManager();

                FragmentTransaction slft = fragmentManager.beginTransaction();
                slft.add(R.id.serviceListContainer, serviceListFragment, "777");
                slft.commit();
            } else {
                hasServicesList = false;
            }
        } else {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                serviceListFragment = (ServiceListFragment) fragmentManager.findFragmentByTag("777");
                if (serviceListFragment != null) {
                    serviceListFragment.activity = this;
                }
            } catch (Exception exceptio) {
                // a restored fragment of another type is ignored
            }
        }

        parentActivity = this;
        updateToolbar(getString(R.string.main_app_host));

        cityCard = (CardView) findViewById(R.id.cityLayoutCV);
        hotelCard = (CardView) findViewById(R.id.hotelLayoutCV);
        cityTextView = (TextView) findViewById(R.id.hotelTitle);
        cityTextView.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
        hotelSmallTitle = (TextView) findViewById(R.id.hotelTitleSmall);
        backPictureView = (ImageView) findViewById(R.id.cityLogoImage);
        bannerImage = (ImageView) findViewById(R.id.cityLogoImageSmall);
        cityListCard = (CardView) findViewById(R.id.cityLogoSmallCV);
        citiesSwitchCard = (CardView) findViewById(R.id.citiesSwitchCV);
        cityDetailCard = (CardView) findViewById(R.id.hotelLogoSmallCV);
        hotelSmallLogoImage = (ImageView) findViewById(R.id.hotelLogoImageSmall);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_small_height_LL);
        bottomPanel = (RelativeLayout) findViewById(R.id.cityAndHotelContainerSmallRL);
        cityImage = (ImageView) findViewById(R.id.restoreNoCityState_IV);
        bannerView = (ImageView) findViewById(R.id.mmg_link_banner_IV);

        RelativeLayout clip = (RelativeLayout) findViewById(R.id.substrate);
        if (layoutMode == 2) {
            VideoView videoView = (VideoView) findViewById(R.id.myVideo);
            if (bottomBar != null) bottomBar.setVisibility(View.GONE);

            cityListCard.setVisibility(View.VISIBLE);
            cityDetailCard.setVisibility(View.GONE);
            hotelCard.setVisibility(View.VISIBLE);
            cityCard.setVisibility(View.GONE);
            if (cityImage != null) cityImage.setVisibility(View.VISIBLE);

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the bottom panel is 80% of the screen height wide, e.g. 1080 px
                // high gives 864 px.
                int width = (int)(AGActionBarActivity.displayMetrics.heightPixels * 0.8f);
                bottomPanel.getLayoutParams().width = width;
            }
        }

        backgroundSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher);

        if (!containLayout) {
            backgroundSwitcher.setFactory(this);
        } else {
            ImageView backPictureIV = (ImageView) findViewById(R.id.backPictureIV);
            if (backPictureIV != null) {
                try {
                    String url = AppPreferences.instance.getHotelImage();
                    if (url != null && !url.isEmpty()) {
                        // The "-bg" variant of the hotel image is requested, e.g. "x-mobile.jpg"
                        // becomes "x-bg.jpg".
                        url = url.replace("-mobile", "-bg").replace("-tablet", "-bg");
                        InputStream is = new RemoteUrlAccessProvider().getInputStreamFromImageCache
                                (ResourceType.Media, url, new ImageView(this));

                        // A CachedStream result goes to getImageByName with an empty placeholder.
                        // Any other stream is decoded here at once.
                        if (is instanceof CachedStream) {
                            Drawable drawable = getResources().getDrawable(R.drawable.empty);
                            AppData.getInstance().getImageByName(url, backPictureIV, this,
                                    drawable, true);
                        } else {
                            backPictureIV.setImageDrawable(BitmapDecoder.decode("", is, 0, 0));
                        }
                    }
                } catch (Exception e) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                }
                // The view is shown even when loading failed, because failures are only logged.
                backPictureIV.setVisibility(View.VISIBLE);
            }
            LinearLayout backPictureShadowLL = (LinearLayout) findViewById(R.id.backPictureShadowLL);
            if (backPictureShadowLL != null) {
                backPictureShadowLL.setVisibility(View.VISIBLE);
            }
            // Contain layout uses its own factory for the background switcher instead of this
            // activity.
            backgroundSwitcher.setFactory(new ContainModeViewFactory(this));
        }

        bannerLayout = (RelativeLayout) findViewById(R.id.cityNodesSwitchRL);
        captionView = (TextView) findViewById(R.id.cityNodesSwitchTV);
        cityImageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher2);
        if (cityImageSwitcher != null) cityImageSwitcher.setFactory(this);

        thirdImageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher3);
        if (thirdImageSwitcher != null) thirdImageSwitcher.setFactory(this);

        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.move_in);
        animation = AnimationUtils.loadAnimation(this, R.anim.move_out);
        moveInLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.move_in_left);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.move_out_left);

        cityGestureDetector = new GestureDetector(this, new HotelInfoGestureListener(this));

        backgroundSwitcher.setOnTouchListener(new BackgroundTouchListener(this));
        // hotelGestureDetector is created only when the second switcher exists in the current
        // layout, and stays null otherwise.
        if(cityImageSwitcher != null) {
            hotelGestureDetector = new GestureDetector(this, new HotelInfoSwipeGestureListener(this));
            cityImageSwitcher.setOnTouchListener(new CityTouchListener(this));
        }


        cityOfflineLayout = (LinearLayout) findViewById(R.id.cityOfflineLL);
        titleTextView = (TextView) findViewById(R.id.cityOfflineText2);
        titleTextView.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
        citiesIconView = (ImageView) findViewById(R.id.cityOfflineImg2);

        headerLayout = (LinearLayout) findViewById(R.id.partnerOfflineLL);
        hotelsPercentTextView = (TextView) findViewById(R.id.partnerOfflineText2);
        hotelsPercentTextView.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
        avatarImageView = (ImageView) findViewById(R.id.partnerOfflineImg2);

        backPictureContainer = (FrameLayout) findViewById(R.id.splashImageFrame);

        if (backPictureContainer != null) {
            backPictureContainer.setVisibility(View.GONE);
            if (AppData.getInstance().isSplashForMainPage()) {
                backPictureContainer.setVisibility(View.VISIBLE);

                ImageView splashImageView = (ImageView) findViewById(R.id.splashImage);
                // Portrait ratios are 0.5, 0.4 and 0.3 for size class 0, 1 and 2; landscape ratios
                // are 0.4, 0.3 and 0.2, based on the screen height.
                float ratio = 0.5f;

                if (AGActionBarActivity.deviceSizeClass == 1)
                    ratio = 0.4f;

                if (AGActionBarActivity.deviceSizeClass == 2)
                    ratio = 0.3f;

                int width = AGActionBarActivity.displayMetrics.widthPixels;

                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    width = AGActionBarActivity.displayMetrics.heightPixels;
                    ratio = 0.4f;
                    if (AGActionBarActivity.deviceSizeClass == 1)
                        ratio = 0.3f;
                    if (AGActionBarActivity.deviceSizeClass == 2)
                        ratio = 0.2f;
                }

                // Portrait keeps a 1:1.42 box: width 1080 at ratio 0.5 gives 540 x 766 px.
                // Landscape makes it square: height 1080 at ratio 0.3 gives 324 x 324 px.
                splashImageView.getLayoutParams().width = (int)(width * ratio);
                splashImageView.getLayoutParams().height = (int)(width * ratio * 1.42f);

                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    splashImageView.getLayoutParams().height = (int)(width * ratio);
                }

                DottedProgressBar dottedProgress = (DottedProgressBar) findViewById(R.id.progress);
                dottedProgress.a();
            }
        }

        this.selectedHotelId = null;

        refreshCityHeader();
        int orientation = getResources().getConfiguration().orientation;
        // Margin is 6 dp by default. It is 10 dp when either screen side is below 340 dp or for
        // size class 1, and 14 dp for size class 2. At density 3 that is 18, 30 or 42 px.
        final float density = AGActionBarActivity.displayMetrics.density;
        final float widthDp = AGActionBarActivity.displayMetrics.widthPixels / density;
        final float heightDp = AGActionBarActivity.displayMetrics.heightPixels / density;
        int margin = (int) (6 * density);

        float layoutHeight = 10;

        // small screens get wider margins
        if ((widthDp < 340) || (heightDp < 340)) margin = (int) (layoutHeight * density);

        // This must follow the small-screen check. That check always uses 10 dp, and size class 2
        // then overrides it with 14 dp.
        if (AGActionBarActivity.deviceSizeClass == 2) layoutHeight = 14;

        if (AGActionBarActivity.deviceSizeClass == 1 || AGActionBarActivity.deviceSizeClass == 2)
            margin = (int) (layoutHeight * density);

        final String hotelId = AppPreferences.instance.getHotelId();
        final float weightTot = 1;

        // Without a hotel the city card takes the whole weight.
        if (hotelId == null) {
            hotelCard.setVisibility(View.GONE);
            LinearLayout.LayoutParams linearParams = null;

            // In landscape the horizontal container gets the margins and the city card fills it
            // with no margins of its own.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                linearParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                linearParams.weight = weightTot;
                linearParams.setMargins(margin, margin, margin, margin);
                LinearLayout someLL = (LinearLayout) findViewById(R.id.cityLayoutLL_H);
                if (someLL != null) {
                    someLL.setLayoutParams(linearParams);
                }
                linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                linearParams.weight = weightTot;
                linearParams.setMargins(0, 0, 0, 0);
            } else {
                linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                linearParams.weight = weightTot;
                linearParams.setMargins(margin, margin, margin, margin);
            }

            cityCard.setLayoutParams(linearParams);
        } else {
            // Only key membership is checked in this method, to decide whether the special banner
            // is shown.
            this.mapCache.put("5cfa9f6e0c0a6a24c382bf97", "5d7be8bc45ffd5e4947b0a27");
            this.mapCache.put("5fa3d1cd0c0a775010ef6991", "5fe79c374eb30a4d2ce4d687");
            this.mapCache.put("5fa3d7970c0a775010ef69b4", "5f1bd73dd3e81fa0e95054d2");

            CardView specialBannerCV = (CardView) findViewById(R.id.specialBannerCV);
            if (specialBannerCV != null && mapCache.containsKey(hotelId)) {
                specialBannerCV.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams linLayoutParams1, linLayoutParams2;

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    linLayoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    // This evaluates as (weightTot * 1) / 4 in float, giving 0.25. The banner gets
                    // 0.25 and the city card 0.75.
                    linLayoutParams1.weight = weightTot * 1 / 4;
                    linLayoutParams1.setMargins(0, 0, 0, margin);
                    specialBannerCV.setLayoutParams(linLayoutParams1);

                    linLayoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    linLayoutParams2.weight = weightTot * 3 / 4;
                    cityCard.setLayoutParams(linLayoutParams2);
                } else {
                    linLayoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    // Portrait weights of 0.14, 0.46 and 0.4 add up to 1.0. The city card has no
                    // top margin, so the banner margin separates the two.
                    linLayoutParams1.weight = weightTot * 0.14f;
                    linLayoutParams1.setMargins(margin, margin, margin, margin);
                    specialBannerCV.setLayoutParams(linLayoutParams1);

                    linLayoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    linLayoutParams2.weight = weightTot * 0.46f;
                    linLayoutParams2.setMargins(margin, 0, margin, margin);
                    cityCard.setLayoutParams(linLayoutParams2);

                    LinearLayout.LayoutParams linLayoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    linLayoutParams3.weight = weightTot * 0.4f;
                    linLayoutParams3.setMargins(margin, margin, margin, 0);
                    hotelCard.setLayoutParams(linLayoutParams3);

                }
                ImageView specialBannerIV = (ImageView) findViewById(R.id.specialBannerIV);
                // Only this hotel id gets its own drawable. The other listed ids keep the image
                // from the layout.
                if (hotelId.equals("5fa3d7970c0a775010ef69b4"))
                    specialBannerIV.setImageResource(R.drawable.victorinox);

            } else {
                // Hotels without a special banner in full-page mode show the hotel card in place
                // of the city card.
                if (layoutMode == 2) {
                    hotelCard.setVisibility(View.VISIBLE);
                    cityCard.setVisibility(View.GONE);
                }
            }
        }

        if (b != null) {
            if (layoutMode == 2) {
                // The extra is honoured only in full-page mode. A saved "city" or "hotel" value
                // then overrides it, and any other saved value leaves it unchanged.
                isCityInUpperContainer = b.getBoolean("showCityInUpperContainer", false);
            }
            if (savedInstanceState != null) {
                String upperConStatus = savedInstanceState.getString("currentlyInUpperContainer", null);
                if (upperConStatus != null) {
                    if (upperConStatus.equals("city"))
                        isCityInUpperContainer = true;
                    else if (upperConStatus.equals("hotel"))
                        isCityInUpperContainer = false;
                }

            }

            pendingMediaPath = b.getString("subPartnerCityId", null);
            currentMediaUrl = b.getString("subPartnerHotelId", null);
            if (clip != null) {
                clip.setVisibility(View.GONE);
                // The clip is shown only when both sub-partner ids are given.
                if (pendingMediaPath != null && currentMediaUrl != null) {
                    clip.setVisibility(View.VISIBLE);
                }
            }

            autoReturnToCities = b.getBoolean("autoReturnToCitiesList", false);
            isAutoRotating = b.getBoolean("startCityAppInstall", false);
            this.isDownloading = b.getBoolean("refreshBasesImmediately", false);
            this.isTransitioning = b.getBoolean("wasSelfProtectionWarningArrived", false);
            if (b.getBoolean("setLastIdToNull", false)) AppPreferences.instance.setLastPageId(null);
            this.selectedHotelId = b.getString("goal");

            // If the container is not yet updated, a timer task polls every 1000 ms, starting
            // after 300 ms, while the spinner is shown. An existing timer is reused.
            if (b.getBoolean("startGetFullCouchJson", false)) {
                if (!AppData.getInstance().getWasContainerUpdated()) {
                    dataReady = false;
                    if (this.refreshTimer == null) {
                        this.refreshTimer = new Timer();
                    }
                    this.refreshTimer.schedule(new HotelInfoTimerTask(this), 300, 1000);
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.spinnerRL);
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The startup check runs only on a fresh start, not when the activity is
                    // recreated.
                    if (savedInstanceState == null)
                        checkStartupState();
                }

            }

            else {
                dataReady = true;
                checkForAppUpdate();
            }
        } else {
            checkPushNotificationPermission();
        }

        // With a "goal" id, launchedWithoutGoal is left unchanged.
        if (this.selectedHotelId != null)
            return;
        launchedWithoutGoal = true;

    }




    /**
     * A null holder is ignored. A holder carrying a response code is not processed. Only a
     * response without a code is applied, keyed by referenceId.
     */
    @Override
    public final void onPostExecute(Object result, String referenceId) {
        ResponseHolder holder = (ResponseHolder) result;

        if (holder == null) return;

        if (holder.getResponseCode() != null) {
        } else if (holder.getResponse() != null) {
            if (referenceId.equals("placesRequest")) {
                try {

                    CitiesContainer newData = (CitiesContainer) holder.getResponse();
                    // The language is stamped on the container before it is stored.
                    newData.setLanguage(AppPreferences.instance.getCurrentLanguage());
                    AppData.getInstance().setCitiesInfo(newData);
                    this.hideBannerCard();

                } catch (Exception e) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);

                }
            }
            else if (referenceId.equals("placesRequest_2")) {
                try {

                    CitiesContainer newData = (CitiesContainer) holder.getResponse();
                    newData.setLanguage(AppPreferences.instance.getCurrentLanguage());
                    AppData.getInstance().setCitiesInfo(newData);
                    // The header is refreshed only when the current destination appears in the new
                    // data.
                    if (AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId()) != null) {
                        refreshCityHeader();
                    }

                } catch (Exception e) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);

                }
            }

        }
    }


}
