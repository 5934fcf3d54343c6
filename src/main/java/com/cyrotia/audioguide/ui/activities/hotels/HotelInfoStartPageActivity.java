/*
 * Runs the start page of the city guide. On each start it decides whether to send the user on to
 * the intro, to the target of a web link, to a branded partner code or to the last opened city;
 * otherwise it shows the countries and their cities as a list or grid, with an optional map of
 * markers. Most server calls run as AGAsyncTask subclasses, and their results come back to
 * onPostExecute, which branches on the string tag given when the call started, such as "C_C_H",
 * "G_C" or "R_A". enterCity sends sendConfirmDestination at once when a token is stored; otherwise
 * it first registers an anonymous account and keeps the city in pendingCityId. A "G_C" result is
 * applied only while selectedDestinationId still equals pendingCityId. The city list is cached in
 * placesCache.json under AppData.CITIES_MONITOR: CitiesFetchTask writes it, loadCityList reads it,
 * and buildCountryList turns it into the ordered countriesMap that the adapters, the auto scroll
 * and the click handlers index by position.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.gson.Gson;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.download.IDownload;
import com.cyrotia.audioguide.data.download.IDownloadInfo;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.PartnerHistoryData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.BrowserActivity;
import com.cyrotia.audioguide.ui.activities.MarkerActivity;
import com.cyrotia.audioguide.ui.activities.NotificationActivity;
import com.cyrotia.audioguide.ui.activities.ServiceListFragment;
import com.cyrotia.audioguide.ui.components.hotels.ChooseDestinationMapView;
import com.cyrotia.audioguide.url.UrlResolver;
import com.cyrotia.audioguide.url.UrlResolverListener;
import com.cyrotia.audioguide.workers.SubscribeWorkerUserMessages;
import com.cyrotia.mtg.model.hotel.ConfirmDataForm;
import com.cyrotia.mtg.model.hotel.DeviceForm;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.trncic.library.DottedProgressBar;

import adapters.CountryCityAdapter;
import adapters.CountryListAdapter;
import bus.OnEvent;
import app.ui.listeners.BooleanHolder;
import app.ui.listeners.CitySelectedListener;
import app.ui.listeners.Country;
import app.ui.listeners.CountrySelectedListener;
import app.ui.listeners.InternalLinkMovementMethod;
import components.ReturnToCityInfo;
import utils.BitmapDecoder;
import dialogs.DialogFactory;
import imageloader.ImageLoader;
import imageloader.ImageRequest;
import imageloader.ImageTransformation;
import logging.Logger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.listeners.ActivityNavigator;
import poi.PoiItem;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.prefs.AppPreferences;
import io.reactivex.rxjava3.core.Observable;
import repository.ItemRepository;
import app.tasks.ObfuscatedSwitchRunnable;
import tasks.TaskResult;
import tasks.WaitForNetworkTask;
import utils.NetworkUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MarkerActivity's result type is ResponseHolder<Object>, so every network result reaches
 * onPostExecute in that wrapper. There it is cast to CitiesContainer, QRResponseDataHolder or
 * TokenHolder according to its tag. If a tag is paired with the wrong task, that cast throws a
 * ClassCastException.
 */
public class HotelInfoStartPageActivity extends MarkerActivity<Object, Void, ResponseHolder<Object>>
        implements OnChatItemClickListener, ActivityNavigator {

    /**
     * The log tag is shared by the activity and its static nested classes, which reach it as a
     * static field of the outer class.
     */
    private static final String TAG = "HotelInfoStartPageActivity";

    // orientation and time of the last layout of the countries list
    public static volatile long[] lastLayoutState;
    /**
     * Read in onStart and then cleared. Setting it opens the map only on the next start, and only
     * when no destination is stored.
     */
    public static boolean showMapOnStart;
    public static boolean isRunning;
    /** Set while the user picks another city from the map; choosing the current one returns to it. */
    public boolean changingDestination;
    public boolean returnToCurrentCity;
    /**
     * Set to this in onCreate and used as the Context for the adapters, image loading and the
     * layout manager. It is null until onCreate runs.
     */
    public HotelInfoStartPageActivity instance;
    /**
     * Number of grid columns: 1 for the list, 2 for the grid, 3 on deviceSizeClass 2.
     * buildCountryList uses it to place full-row container items, and the span lookup returns it
     * for them, so it must be set before the country list is built.
     */
    public int columnCount = 1;
    /**
     * Comes from the isFromMenu extra. When true, web links, branded codes and the last-query
     * request are skipped, and the scan button and agree text are hidden. Choosing the current
     * city then reenters it instead of reloading it.
     */
    public boolean openedFromMenu = false;
    /**
     * Set to true in routeStartup before a layout is chosen. It selects CountryCityAdapter,
     * full-row container items and the grid click path, and it makes startAutoScroll return at
     * once.
     */
    public boolean showCitiesGrid;
    /**
     * Taken from the cityIdToOpen extra and passed unchanged to CountryCityAdapter.
     */
    public String cityIdToOpen;
    /**
     * The city waiting for server confirmation, set before enterCity or before anonymous
     * registration. The "R_A" result confirms it when it is non-empty, and the "G_C" result is
     * applied only if selectedDestinationId still equals it.
     */
    public String pendingCityId;

    /**
     * Ordered map of the list rows. Country ids map to their Country with its cities. In grid
     * mode, keys of the form cities_container_N map to full-row container items of itemType 4. Row
     * positions in the recycler follow insertion order, which getCountryAt relies on. The map is
     * created in onPostExecute on first use.
     */
    public LinkedHashMap<String, Country> countriesMap;
    /**
     * Tag of the current wait-for-network request. onAsyncTaskResult acts only on a completion
     * message whose part after "-" equals this tag, so results of older waits are ignored.
     */
    public String waitTaskTag;
    /**
     * The map view from the layout. It is null when the layout has none, and every map action
     * checks for that.
     */
    public ChooseDestinationMapView mapView;
    /**
     * False while the map overlay is shown; onBackPressed then returns to the list instead of
     * leaving the page.
     */
    public boolean listVisible = true;

    /**
     * When the "R_A" registration finishes, true opens the QR scanner instead of confirming
     * pendingCityId or loading the list.
     */
    public boolean qrScanAfterLogin;
    /**
     * True while an anonymous registration is running. enterCity ignores calls while it is set,
     * and the "R_A" result clears it.
     */
    public boolean isAuthInProgress;

    /**
     * Flat copy of the cities without the excluded id. expandOrCollapseCountry treats its indexes
     * as adapter positions of listAdapter.
     */
    public ArrayList<City> filteredCities;
    public CountryListAdapter listAdapter;
    public CountryCityAdapter gridAdapter;
    public GridLayoutManager gridLayoutManager;
    public RecyclerView countriesRecyclerView;
    /**
     * Elapsed-realtime value of the last accepted expand click, with 0 meaning no click yet.
     * expandOrCollapseCountry ignores clicks that come within 1000 ms of it.
     */
    public long lastExpandClickTime = 0L;

    /**
     * Fixed marker coordinates per country id, filled in by loadCityList. For countries not in
     * this map, addCountryMarkers uses a city's own location instead.
     */
    public final HashMap<String, LatLng> countryCoordinates = new HashMap<String, LatLng>();
    /**
     * Maps two-letter country codes from the geocoder to country ids. It is filled in
     * buildCountryList only when a country code is known.
     */
    public final HashMap<String, String> countryCodeToId = new HashMap<String, String>();

    // city and partner to open after the list of cities has been refreshed
    public String selectedDestinationId;
    public String selectedHotelId;

    // auto scrolls through images
    public boolean autoScrollActive = false;

    // prevents opening a city twice
    public boolean cityOpeningInProgress = false;

    // Flag to indicate if user should be shown self-protection warning on Hotel start page
    public boolean selfProtectionWarningShown = false;

    public volatile int loadState = 0;
    /**
     * Created in appUpdateListener and removed from appUpdateManager by
     * unregisterInstallStateUpdListener. It is null until the first call.
     */
    public InstallStateUpdatedListener installStateListener;
    /**
     * True after a restore from saved state. It then skips the cleanup of old downloads and the
     * background refresh of the cached cities.
     */
    public boolean wasInstanceSaved = false;
    public ObjectAnimator scrollAnimator;
    // true while a country click triggered by the auto scroll is being processed
    public AtomicBoolean clickFromAutoScroll = new AtomicBoolean(false);

    /**
     * Reads the warning extra and sets the theme before super.onCreate, because the theme must be
     * in place before any view is created. The screen itself is chosen in routeStartup.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        instance = this;

        // Check if self-protection warning was triggered
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Kept until buildCountryList or the direct city reentry passes it on.
            // buildCountryList then opens HotelInfoSelfProtectionActivity once.
            selfProtectionWarningShown = extras.getBoolean("wasSelfProtectionWarningArrived", false);
        }

        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    /**
     * Picks the startup path in a fixed order: intro on first run, cleanup of old downloads, web
     * links (node, point of interest, hotel, destination, favorite point, footprint), a branded
     * "p_" code, the first-run city fetch, direct reentry of the stored city, and finally the list
     * or grid page with its query. Each path that starts another activity or request returns, so
     * the later steps do not run for it. A web link that yields no city falls through to the later
     * steps.
     */
    @Override
    public final void routeStartup(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        startupHandled = false;
        boolean isWrongInIntro = false;
        String dataStringStoredInIntro = null;

        if (extras != null) {
            isWrongInIntro = extras.getBoolean("isWrongInIntro", false);
            openedFromMenu = extras.getBoolean("isFromMenu", false);
            cityIdToOpen = extras.getString("cityIdToOpen", null);
            dataStringStoredInIntro = extras.getString("dataStringStoredInIntro", null);
        }
        // Checked once here and reused below. Offline starts skip the intro, the branded-code path
        // and the last-query request.
        boolean isInternetAvailable = NetworkUtils.isNetworkAvailable();

        // Names in this set mark intros that were already shown. This page's name being absent
        // leads to the intro below.
        Set<String> stringSet = AppPreferences.getInstance().getIntroFiles();
        // The intro is shown only online, while this page's name is missing from the set and the
        // previous intro did not flag a wrong code.
        if (!"550000ec0b75baa0b365dad9".toLowerCase().startsWith("my")
                && !stringSet.contains(".hotels.HotelInfoStartPageActivity")
                && isInternetAvailable && !isWrongInIntro) {
            // first run
            Intent activityIntent = new Intent(this, HotelInfoIntroActivity.class);
            // The intro receives this page's class name and the menu flag. It also gets the cut
            // web link, when the link comes from one of the three known hosts and contains "app".
            Bundle introExtras = new Bundle();
            introExtras.putString("activityClassName", ".hotels.HotelInfoStartPageActivity");
            introExtras.putBoolean("isFromMenu", openedFromMenu);
            // check data string
            if (getIntent() != null && getIntent().getDataString() != null) {
                String uriString = getIntent().getDataString();
                if ((uriString.contains("site-one.example") || uriString.contains("site-two.example")
                        || uriString.contains("site-three.example")) && uriString.contains("app")) {
                    try {
                        introExtras.putString("dataStringStoredInIntro", getIntent().getDataString().replaceFirst("(\\?[^-]*)-.*", "$1"));
                    } catch (Exception e) {
                        // nothing
                    }
                }
            }
            activityIntent.putExtras(introExtras);
            // The intro hands the link back: the start page reads it from its intent after the intro.
            activityIntent.setData(getIntent().getData());
            // finish follows startActivity so this page leaves the back stack, and
            // overridePendingTransition(0, 0) suppresses the switch animation.
            startActivity(activityIntent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // Clears the targets of any earlier run, so a later result does not open a stale city or
        // hotel.
        cityOpeningInProgress = false;
        selectedDestinationId = null;
        selectedHotelId = null;

        resumeHandled = false;
        AppData.getInstance().setForceOnlineMap(true);

        if (savedInstanceState != null) {
            // A restored state suppresses the download cleanup below and the cache refresh in
            // loadCityList.
            wasInstanceSaved = savedInstanceState.getBoolean("wasInstanceSaved", false);
        }

        // Read before the first-run flag is cleared further down, so every branch below sees the
        // value from app start.
        boolean isFirstRun = AppPreferences.getInstance().isFirstRun();
        // send the stored FCM token if the user is already registered
        if (!isFirstRun && !HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty()
                && AppPreferences.getInstance().getNotificationMode() == 1) {
            String FCMToken = AppPreferences.getInstance().getPreference("current_firebase_token");
            if (FCMToken != null && !FCMToken.isEmpty()) {
                FirebaseService.sendFirebaseToken();
            }
        }

        // Old downloads are removed only on a normal launch: not from the menu, not on first run,
        // not after a restore, and only when a download helper exists.
        if (!openedFromMenu && !isFirstRun && !wasInstanceSaved && NetworkUtils.getDownloadHelper() != null) {
            List<IDownload> downloadsFromProvider = DMDownloadManager.getInstance().getDownloadsFromProvider();
            DownloadManager downloadManager = NetworkUtils.getDownloadHelper().getDownloadManager();
            // remove all old downloads
            if (downloadsFromProvider.size() > 0) {
                ArrayList<Long> ids = new ArrayList<>();
                for (IDownloadInfo downloadInfo : downloadsFromProvider) {
                    // Downloads whose description contains ".mbtiles", "Brand-" or "_13-gh.ghz"
                    // are kept. Every other id is collected for removal.
                    if (downloadInfo.toString().contains(".mbtiles")
                            || downloadInfo.toString().contains("Brand-")
                            || downloadInfo.toString().contains("_13-gh.ghz")) {
                        continue;
                    }
                    ids.add(downloadInfo.getId());
                }
                if (!ids.isEmpty()) {
                    // DownloadManager.remove takes primitive ids, so the boxed list is copied into
                    // a long array; for example, ids 4 and 9 become {4, 9}.
                    long[] idsArray = new long[ids.size()];
                    for (int i = 0; i < ids.size(); i++) {
                        idsArray[i] = ids.get(i);
                    }
                    downloadManager.remove(idsArray);
                }
            }
            // The provider's list is cleared even when nothing was removed, so the next start
            // begins with an empty list.
            DMDownloadManager.getInstance().clearAllDownload();
        }

        // Resets the shared notification state. Later steps set it to 1 while notifications are
        // being requested and to 3 when some are stored, and buildCountryList opens them based on
        // those values.
        FirebaseService.notificationState.set(0);
        SystemClock.uptimeMillis();
        isAuthInProgress = false;

        // Link handling runs when the intent has a data string or the intro stored a link, but
        // never when the page is opened from the menu.
        if (((getIntent() != null && getIntent().getDataString() != null) || dataStringStoredInIntro != null) && !openedFromMenu) {
            // this activity was opened from web
            String toolbarTitle = dataStringStoredInIntro;
            // The link is cut at the first "-" of its query (the hosts' own dashes stay).
            if (toolbarTitle == null) {
                try {
                    // A failure is only logged and leaves toolbarTitle null, which skips the link
                    // branch below.
                    toolbarTitle = getIntent().getDataString().replaceFirst("(\\?[^-]*)-.*", "$1");
                } catch (Exception e) {
                    Logger.error(TAG, "Exception!!!", e);
                }
            }
            if (!isFirstRun && toolbarTitle != null && toolbarTitle.contains("site-four.example")) {
                toolbarTitle.contains("mpa_");
            }
            // Because && binds tighter than ||, the link qualifies when it contains neither "p_"
            // nor site-four.example and one of these holds: it comes from site-one.example; it
            // comes from site-two or site-three and contains "ma"; or it contains "mobileapp".
            if (toolbarTitle != null && !toolbarTitle.contains("p_") && !toolbarTitle.contains("site-four.example")
                    && (toolbarTitle.contains("site-one.example")
                    || (toolbarTitle.contains("site-two.example") || toolbarTitle.contains("site-three.example")) && toolbarTitle.contains("ma")
                    || toolbarTitle.contains("mobileapp"))) {
                // this is a request to open a city, node or point
                try {
                    // A link without "?" has no query to parse, so UrlResolver works out its
                    // target from the whole link.
                    String[] split = toolbarTitle.split("\\?");
                    if (split.length <= 1) {
                        resolveDeepLink(getIntent().getDataString());
                        return;
                    }
                    String cityAndOtherParts = split[1];
                    // Both "_" and the URL-encoded bar "%7C" become "|" before splitting, so
                    // hotel_h1_c1 gives the parts hotel, h1 and c1. parts[0] names the kind of
                    // link.
                    String[] parts = cityAndOtherParts.replace("_", "|").replace("%7C", "|").split("\\|");
                    // Node links are checked before the other forms and show a splash while the
                    // node's city is entered.
                    if (cityAndOtherParts.contains("destination") && cityAndOtherParts.contains("node")) {
                        // the link has the form
                        // ?destination_destinationId_node_nodeId
                        setContentView(R.layout.activity_hotel_info_start_page_city);

                        int screenWidthAndHeightWithoutNavBar;
                        ImageView splash = (ImageView) findViewById(R.id.splashImage);

                        // The splash width is a share of the screen width, or of the height in
                        // landscape: 0.5 by default, 0.4 for deviceSizeClass 1 and 0.3 for class
                        // 2. On a 1080-pixel-wide class-0 phone it is 540 pixels wide and 766 high
                        // (540 × 1.42). In landscape the height equals the width.
                        float logoW_3_5or4or5_partOfBiggerSide = 0.5F;
                        if (AGActionBarActivity.deviceSizeClass == 2) {
                            logoW_3_5or4or5_partOfBiggerSide = 0.3F;
                        }
                        if (AGActionBarActivity.deviceSizeClass == 1) {
                            logoW_3_5or4or5_partOfBiggerSide = 0.4F;
                        }

                        screenWidthAndHeightWithoutNavBar = AGActionBarActivity.displayMetrics.widthPixels;
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // landscape mode
                            screenWidthAndHeightWithoutNavBar = AGActionBarActivity.displayMetrics.heightPixels;
                        }
                        float logoWidth = logoW_3_5or4or5_partOfBiggerSide * ((float) screenWidthAndHeightWithoutNavBar);
                        int originalW = (int) logoWidth;
                        splash.getLayoutParams().width = originalW;
                        // h/w = 1.42
                        splash.getLayoutParams().height = (int) (logoWidth * 1.42F);

                        // landscape mode:
                        if (getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_LANDSCAPE) {
                            splash.getLayoutParams().height = originalW;
                        }

                        // show progressing dots
                        DottedProgressBar progress = (DottedProgressBar) findViewById(R.id.progress);
                        // Starts the dot animation, which stays visible until the city entry
                        // replaces this page.
                        progress.startProgress();

                        // Stores the node id, plus lat, lng and zoom from the query, then enters
                        // the node's destination.
                        openNodeFromLink(cityAndOtherParts);
                        return;
                    }
                    // Point-of-interest links use the same splash and differ only in how the
                    // target is stored.
                    if (cityAndOtherParts.contains("destination") && cityAndOtherParts.contains("poi")) {
                        // the link has the form
                        // ?destination_destinationId_poi_poiId
                        setContentView(R.layout.activity_hotel_info_start_page_city);

                        int screenWidthAndHeightWithoutNavBar;
                        ImageView splash = (ImageView) findViewById(R.id.splashImage);

                        float logoW_3_5or4or5_partOfBiggerSide = 0.5F;
                        if (AGActionBarActivity.deviceSizeClass == 2) {
                            logoW_3_5or4or5_partOfBiggerSide = 0.3F;
                        }
                        if (AGActionBarActivity.deviceSizeClass == 1) {
                            logoW_3_5or4or5_partOfBiggerSide = 0.4F;
                        }

                        screenWidthAndHeightWithoutNavBar = AGActionBarActivity.displayMetrics.widthPixels;
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // landscape mode
                            screenWidthAndHeightWithoutNavBar = AGActionBarActivity.displayMetrics.heightPixels;
                        }
                        float logoWidth = logoW_3_5or4or5_partOfBiggerSide * ((float) screenWidthAndHeightWithoutNavBar);
                        int originalW = (int) logoWidth;
                        splash.getLayoutParams().width = originalW;
                        // h/w = 1.42
                        splash.getLayoutParams().height = (int) (logoWidth * 1.42F);

                        // landscape mode:
                        if (getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_LANDSCAPE) {
                            splash.getLayoutParams().height = originalW;
                        }

                        // show progressing dots
                        DottedProgressBar progress = (DottedProgressBar) findViewById(R.id.progress);
                        progress.startProgress();
                        // For ?destination_c1_poi_hotel_location, the second "_"-separated token,
                        // c1, is the destination. The literal hotel_location is stored as the
                        // point id instead of a real id.
                        if (cityAndOtherParts.contains("hotel_location")) {
                            // use this poi as a destination
                            String hotelId = cityAndOtherParts.split("[_]")[1];
                            AppData.getInstance().setPoiIdFromLink("hotel_location");
                            selectedDestinationId = hotelId;
                            pendingCityId = hotelId;
                            // Goes through the usual confirmation. pendingCityId must equal
                            // selectedDestinationId for the "G_C" result to apply.
                            enterCity(hotelId);
                        } else {
                            openPoiFromLink(cityAndOtherParts);
                        }
                        return;
                    }
                    // the link has the form
                    // ?hotel_hotelId
                    // open the city of the hotel
                    String partnerCityId = null;
                    String partnerHotelId = null;

                    // For hotel links, the first two non-empty values after "hotel" are read as
                    // the hotel id and the city id. Links that also name a node or a point are
                    // handled first, when a hotel is already stored.
                    if (parts[0].equals("hotel")) {
                        if (cityAndOtherParts.contains("hotel") && cityAndOtherParts.contains("node")) {
                            // A hotel node opens directly only for a user who already has a stored
                            // city and hotel. Otherwise the loop below reads the ids and the
                            // partner loader opens them.
                            String currentAuthorizedPartner = AppPreferences.getInstance().getDestinationIdOrNull();
                            // The link was cut at its first "-", so dashes inside values travel as
                            // the word "dash". They are restored before parsing.
                            String cityAndOtherPartsCorrected = cityAndOtherParts.replace("dash", "-");
                            Map<String, String> cityAndOtherPartsMap = BitmapDecoder.parseParams(cityAndOtherPartsCorrected);
                            if (cityAndOtherPartsMap != null && currentAuthorizedPartner != null
                                    && AppPreferences.getInstance().getHotelId() != null) {
                                // we have parts. process the opening of node
                                String partnerId = cityAndOtherPartsMap.get("hotel");
                                // The node opens only when the link's hotel is the stored one.
                                // With any other hotel nothing is started, and startup ends here
                                // either way.
                                if (AppPreferences.getInstance().getHotelId().equals(partnerId)) {
                                    String nodeId = cityAndOtherPartsMap.get("node");
                                    // The node id is left in AppData for the city page, which
                                    // starts with a cleared task and a full data reload.
                                    AppData.getInstance().setNodeIdFromLink(nodeId);

                                    Intent partnerIntent = new Intent(this,
                                            HotelInfoHotelAndCityEnterActivity.class);
                                    partnerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    partnerIntent.putExtra("startGetFullCouchJson", true);
                                    startActivity(partnerIntent);
                                    finish();
                                }
                                return;
                            }
                            // Takes the first non-empty part after the kind as the hotel id and
                            // the next one as the city id. For example, hotel, h1, '', c1 gives
                            // hotel h1 and city c1.
                            for (int i = 1; i < parts.length; i++) {
                                if (partnerHotelId == null && !parts[i].isEmpty()) {
                                    partnerHotelId = parts[i];
                                    continue;
                                }
                                if (partnerCityId == null && !parts[i].isEmpty()) {
                                    partnerCityId = parts[i];
                                    continue;
                                }
                            }
                        } else if (cityAndOtherParts.contains("hotel") && cityAndOtherParts.contains("poi")) {
                            String currentAuthorizedPartner = AppPreferences.getInstance().getDestinationIdOrNull();
                            String cityAndOtherPartsCorrected = cityAndOtherParts.replace("dash", "-");
                            Map<String, String> cityAndOtherPartsMap = BitmapDecoder.parseParams(cityAndOtherPartsCorrected);
                            if (cityAndOtherPartsMap != null && currentAuthorizedPartner != null
                                    && AppPreferences.getInstance().getHotelId() != null) {
                                // we have parts. process the opening of poi
                                String partnerId = cityAndOtherPartsMap.get("hotel");
                                // As with nodes, the point opens only for the stored hotel, and
                                // startup ends here.
                                if (AppPreferences.getInstance().getHotelId().equals(partnerId)) {
                                    String poiId = cityAndOtherPartsMap.get("poi");
                                    AppData.getInstance().setPoiIdFromLink(poiId);

                                    Intent partnerIntent = new Intent(this,
                                            HotelInfoHotelAndCityEnterActivity.class);
                                    partnerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    partnerIntent.putExtra("startGetFullCouchJson", true);
                                    startActivity(partnerIntent);
                                    finish();
                                }
                                return;
                            }
                            for (int i = 1; i < parts.length; i++) {
                                if (partnerHotelId == null && !parts[i].isEmpty()) {
                                    partnerHotelId = parts[i];
                                    continue;
                                }
                                if (partnerCityId == null && !parts[i].isEmpty()) {
                                    partnerCityId = parts[i];
                                    continue;
                                }
                            }
                        } else {
                            for (int i = 1; i < parts.length; i++) {
                                if (partnerHotelId == null && !parts[i].isEmpty()) {
                                    partnerHotelId = parts[i];
                                    continue;
                                }
                                if (partnerCityId == null && !parts[i].isEmpty()) {
                                    partnerCityId = parts[i];
                                    continue;
                                }
                            }
                        }
                    } else if (parts[0].equals("destination")) {
                        // the link has the form
                        // ?destination_destinationId
                        // open the city and do not use default partner
                        for (int i = 1; i < parts.length; i++) {
                            // Only the first non-empty value after "destination" is used as the
                            // city. No hotel is opened for this form.
                            if (partnerCityId == null && !parts[i].isEmpty()) {
                                partnerCityId = parts[i];
                            }
                        }
                    } else {
                        // maybe there is favorite point or footprint in parts
                        if (cityAndOtherParts.contains("point")) {
                            // Links of other kinds are checked for a favorite point first, then
                            // for a footprint. Anything else is handed to UrlResolver.
                            showFavoritePointDialog(cityAndOtherParts);
                            return;
                        }
                        if (cityAndOtherParts.contains("footprint")) {
                            storeFootprint(cityAndOtherParts);
                            return;
                        }
                        resolveDeepLink(getIntent().getDataString());
                        return;
                    }
                    // A city with a hotel goes to the partner loader, and a city alone is entered
                    // directly. Without a city id, startup continues with the checks below.
                    if (partnerCityId != null) {
                        if (partnerHotelId != null) {
                            openPartnerLoader(partnerCityId, partnerHotelId);
                        } else {
                            selectedDestinationId = partnerCityId;
                            pendingCityId = partnerCityId;
                            enterCity(partnerCityId);
                        }
                        return;
                    }
                } catch (Exception exception) {
                    // Any parsing error is logged, and startup continues as if there were no link.
                    Logger.error(TAG, "Exception!!!", exception);
                }
            }
        }
        // Branded codes are followed only online and only when not opened from the menu.
        if (getIntent() != null && getIntent().getDataString() != null
                && !openedFromMenu && getIntent().getDataString().contains("p_") && isInternetAvailable) {
            String toolbarTitle;
            try {
                // Everything after the first "p_" is kept with the prefix restored: …?p_ABC gives
                // p_ABC. A link that ends in "p_" has no second element, and the resulting error
                // is logged.
                toolbarTitle = "p_" + getIntent().getDataString().split("p_")[1];
            } catch (Exception e) {
                Logger.error(TAG, "Exception!!!", e);
                toolbarTitle = null;
            }
            if (toolbarTitle != null) {
                // this is a branded k code
                Intent partnerIntent = new Intent(this,
                        HotelInfoStartPageLoadPartnerActivity.class);
                // heightOfWelcomeLL is passed as 0, and the code goes to the partner loader under
                // unifiedIdFromWebLink.
                Bundle bundle = new Bundle();
                bundle.putInt("heightOfWelcomeLL", 0);
                bundle.putString("unifiedIdFromWebLink", toolbarTitle);
                partnerIntent.putExtras(bundle);
                startActivity(partnerIntent);
                finish();
                overridePendingTransition(0, 0);
                return;
            }
        }

        // Set before the layout choice below, so this page takes the grid branch and the grid
        // adapter.
        showCitiesGrid = true;

        String cityId = AppPreferences.getInstance().getDestinationIdOrNull();
        // On first run, stale login and user data are dropped before any request, so registration
        // starts clean.
        if (isFirstRun) {
            AppPreferences.getInstance().setFirstRun(false);

            // remove from preferences all broken login parameters
            AppPreferences.getInstance().clearLoginData();
            AppPreferences.getInstance().clearUserData();

            // Online first run: show the splash, fetch the cities of all scanned destinations, and
            // enter the fixed destination once they are cached.
            if (isInternetAvailable) {
                setContentView(R.layout.activity_hotel_info_start_page_city);

                int screenWidthAndHeightWithoutNavBar;
                ImageView splash = (ImageView) findViewById(R.id.splashImage);

                float logoW_3_5or4or5_partOfBiggerSide = 0.5F;
                if (AGActionBarActivity.deviceSizeClass == 2) {
                    logoW_3_5or4or5_partOfBiggerSide = 0.3F;
                }
                if (AGActionBarActivity.deviceSizeClass == 1) {
                    logoW_3_5or4or5_partOfBiggerSide = 0.4F;
                }

                screenWidthAndHeightWithoutNavBar = AGActionBarActivity.displayMetrics.widthPixels;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // landscape mode
                    screenWidthAndHeightWithoutNavBar = AGActionBarActivity.displayMetrics.heightPixels;
                }
                float logoWidth = logoW_3_5or4or5_partOfBiggerSide * ((float) screenWidthAndHeightWithoutNavBar);
                int originalW = (int) logoWidth;
                splash.getLayoutParams().width = originalW;
                // h/w = 1.42
                splash.getLayoutParams().height = (int) (logoWidth * 1.42F);

                // landscape mode:
                if (getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) {
                    splash.getLayoutParams().height = originalW;
                }

                // show progressing dots
                DottedProgressBar progress = (DottedProgressBar) findViewById(R.id.progress);
                progress.startProgress();

                // Builds the request body by hand. With scanned ids a and b it is
                // {"withDestinationIds": ["a","b"], "getActive":"true"}. With none, the fixed id
                // is listed alone.
                StringBuilder sb = new StringBuilder();
                sb.append("{\"withDestinationIds\": [");
                int i = 0;
                Map<String, String> scannedCitiesData = AppPreferences.getInstance().getStringMap("scannedCities");
                for (String key : scannedCitiesData.keySet()) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("\"").append(key).append("\"");
                    i++;
                }

                if (i == 0) {
                    // add the default city manually
                    sb.append("\"").append("550000ec0b75baa0b365dad9").append("\"");
                }
                sb.append("], \"getActive\":\"true\"}");

                // selectedHotelId was cleared above, so the
                // "PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL" result enters this id through enterCity.
                selectedDestinationId = "550000ec0b75baa0b365dad9";
                executeTaskInParallel(new CitiesFetchTask(), sb.toString(), "PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL");
            } else {
                // set shared preference for the case if there will arrive a wrong code message
                AppPreferences.getInstance().setFirstRun(true);

                // Offline first run: the first-run flag stays set, so the wait-for-network result
                // repeats the first-run fetch. The list layout is shown with its support row
                // hidden while showWaitForInternet waits.
                setContentView(R.layout.activity_hotel_info_start_page_list_nd);
                LinearLayout supportLayout = findViewById(R.id.support_layout);
                supportLayout.setVisibility(View.GONE);

                AGActionBarActivity.showToast(getString(R.string.network_unavailable));

                // wait for internet
                showWaitForInternet();
            }
            // The first run ends here on both branches. The city is entered later, from a task
            // result.
            return;
        }
        // it's not a first run
        AppPreferences.getInstance().setFirstRun(false);
        AGAsyncTask queryTask;
        String queryTag;
        // A returning user goes back into the stored city when they have a token and a stored
        // city, the page was not opened from the menu, and the city load state is not "-1".
        if (!openedFromMenu && !HotelInfoPreferences.getToken().isEmpty()
                && cityId != null && !AppPreferences.getInstance().getCityLoadState().equals("-1")) {

            // check days for city load
            boolean daysExceeded;
            // citiesData stores name@@language@@password@@logo@@stay id@@app language for each
            // city. Field 5 is the app language at confirmation time, so a changed language (de
            // stored, en now) sends the user through the reload activity. A missing entry or a
            // short record counts as unchanged.
            try {
                Map<String, String> citiesData = AppPreferences.getInstance().getStringMap("citiesData");
                String cityData = citiesData.get(cityId);
                daysExceeded = cityData != null
                        && !cityData.split("@@")[5].equals(AppPreferences.getInstance().getCurrentLanguage());
            } catch (Exception exception) {
                daysExceeded = false;
            }

            // This page is not finished here and stays open under the reload activity.
            if (daysExceeded) {
                // show intermediate activity
                Intent partnerIntent = new Intent(this,
                        HotelInfoStartPageLoadMultiCityActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("cityId", cityId);
                partnerIntent.putExtras(bundle);
                startActivity(partnerIntent);
                return;
            }
            Uri originatingAgent = this.getReferrer();
            // Started from a referrer containing "vending" while online, the city is not reentered
            // directly. Instead, the "C_C_H_O_F_P_S" last-query request at the end decides what to
            // open.
            if (!(isInternetAvailable && originatingAgent != null && originatingAgent.toString().contains("vending"))) {
                // Under FirebaseService.lock: with no stored notifications they are requested and
                // the state becomes 1; otherwise it becomes 3 so they can be shown.
                synchronized (FirebaseService.lock) {
                    if (AppPreferences.getInstance().getNotifications().isEmpty()) {
                        FirebaseService.notificationState.set(1);
                        FirebaseService.requestNotifications(false);
                    } else {
                        FirebaseService.notificationState.set(3);
                    }
                }
                // Alter mode stays off unless the stored hotel's entry in partnersInAlterMode is
                // "state_0" or "state_2". In that case its service is started.
                FirebaseService.alterModeState.set(0);
                if (AppPreferences.getInstance().getHotelId() != null) {
                    // we have a hotel, check for alteration mode
                    synchronized (FirebaseService.lock) {
                        Map<String, String> partnersInAlterMode = AppPreferences.getInstance().getStringMap("partnersInAlterMode");
                        String hotelId = AppPreferences.getInstance().getHotelId();
                        String partnerStatus = partnersInAlterMode.get(hotelId);
                        if (partnerStatus != null && (partnerStatus.equals("state_0") || partnerStatus.equals("state_2"))) {
                            FirebaseService.alterModeState.set(1);
                        }
                    }
                    if (FirebaseService.alterModeState.get() == 1) {
                        FirebaseService.startAlterModeService();
                    }
                }
                // Marks the container as not updated, records the start time and runs
                // FillAppDataRunnable on a new HandlerThread with a random name. Each call starts
                // its own thread.
                AppData.getInstance().setWasContainerUpdated(false);
                Runnable r = new FillAppDataRunnable();
                AppPreferences.getInstance().setLastTimeStartFillAppContainer(System.currentTimeMillis());

                String threadName = randomThreadName();
                HandlerThread htr = new HandlerThread(threadName);
                htr.start();
                Handler hnd = new Handler(htr.getLooper());
                hnd.post(r);

                Intent partnerIntent = new Intent(this,
                        HotelInfoHotelAndCityEnterActivity.class);
                // NEW_TASK with CLEAR_TASK removes this page from the back stack. The extras ask
                // for a full reload and an immediate base refresh, and pass the warning flag on.
                partnerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                Bundle startExtras = new Bundle();
                startExtras.putBoolean("startGetFullCouchJson", true);
                startExtras.putBoolean("refreshBasesImmediately", true);
                startExtras.putBoolean("wasSelfProtectionWarningArrived", selfProtectionWarningShown);
                partnerIntent.putExtras(startExtras);

                startActivity(partnerIntent);
                overridePendingTransition(0, 0);
                finish();
                return;
            }
            // Reached only through the referrer case above. The request itself runs at the end of
            // the method.
            queryTask = new LastQueryTask();
            queryTag = "C_C_H_O_F_P_S";
        } else {
            if (showCitiesGrid) {
                // The grid layout is locked to portrait.
                setContentView(R.layout.activity_hotel_info_start_page_list_nd_mgc);
                // force portrait orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // if city is not loaded - show qr present message
                if (AppPreferences.getInstance().getDestinationIdOrNull() != null) {
                    // city is loaded, show its blurred logo
                    City city = AppData.getInstance().getCityInfoById(AppPreferences.getInstance().getDestinationIdOrNull());
                    // The logo is loaded from the local RESTImageCache folder under the app's
                    // files directory and blurred behind the page. Nothing is shown when the city
                    // or its logo is unknown.
                    if (city != null && city.getLogo() != null) {
                        final ImageView imageView = (ImageView) findViewById(R.id.mainIV);
                        if (imageView != null) {
                            final String logoUrl = "file:///data/data/" + AGApplication.getInstance().getPackageName()
                                    + "/files/" + "RESTImageCache/" + city.getLogo();

                            ImageRequest creator = ImageLoader.with(instance)
                                    .load(logoUrl);

                            // BlurTransformation blurs the decoded logo with radius 4 before it is
                            // placed in mainIV.
                            creator.transform(new BlurTransformation(instance));
                            creator.into(imageView);
                        }
                    }
                } else {
                    // city not loaded show card
                    final TextView qrText = (TextView) findViewById(R.id.qr_code_scan_title_TV);
                    // Without a stored city, the scan prompt is shown, with the part
                    // qr_code_scan_title_b inside qr_code_scan_title turned into a bold blue link.
                    if (qrText != null) {
                        qrText.setVisibility(View.VISIBLE);
                        String qr_code_scan_title = getResources().getString(R.string.qr_code_scan_title);
                        String qr_code_strange_label = getResources().getString(R.string.qr_code_scan_title_b);
                        final SpannableString spannable = new SpannableString(qr_code_scan_title);
                        // The link covers the label's first occurrence. For the title "Scan the QR
                        // code" and the label "QR code", start is 9 and end is 16.
                        final int start = qr_code_scan_title.indexOf(qr_code_strange_label);
                        final int end = qr_code_strange_label.length() + start;
                        ClickableSpan myClickeableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                // On click, the link is recolored orange and the text is set again
                                // so the new color shows; then the scanner flow starts.
                                spannable.setSpan(
                                        new ForegroundColorSpan(getResources().getColor(R.color.route_deep_orange)),
                                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                qrText.setText(spannable);
                                onClickQrCodeScan(view);
                            }
                        };
                        // The clickable, color and bold spans share one range.
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at its ends outside the
                        // span.
                        spannable.setSpan(myClickeableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(
                                new ForegroundColorSpan(getResources().getColor(R.color.color_button_blue)),
                                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(
                                new StyleSpan(Typeface.BOLD), start, end,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        qrText.setText(spannable);
                        qrText.setLinksClickable(true);
                        // The shared movement method makes the span clickable. Its hotel flag and
                        // link source are cleared because the same object is shared by other
                        // screens.
                        qrText.setMovementMethod(InternalLinkMovementMethod.getInstance());
                        InternalLinkMovementMethod.getInstance().setHotelItem(false);
                        InternalLinkMovementMethod.getInstance().setLinkSourceId(null);
                    }
                    // The shadow row is hidden on this path, which draws no logo.
                    LinearLayout shadowLL = (LinearLayout) findViewById(R.id.shadow_LL);
                    if (shadowLL != null) {
                        shadowLL.setVisibility(View.GONE);
                    }
                }

            } else {
                setContentView(R.layout.activity_hotel_info_start_page_list_nd);
            }
            // start notification check if not opened from menu
            if (!openedFromMenu && AppPreferences.getInstance().getDestinationIdOrNull() == null
                    && AGActionBarActivity.areNotificationsEnabled(AGApplication.getInstance(),
                    AGApplication.getContext().getString(R.string.app_name_any))) {
                // Users without a city get the same request-or-show step as above, if the page was
                // not opened from the menu and notifications are enabled.
                synchronized (FirebaseService.lock) {
                    if (AppPreferences.getInstance().getNotifications().isEmpty()) {
                        FirebaseService.notificationState.set(1);
                        FirebaseService.requestNotifications(false);
                    } else {
                        FirebaseService.notificationState.set(3);
                    }
                }
            }

            // On a fresh start, the service list is added when its cache file is non-empty or the
            // network is up. setRetainInstance keeps the fragment across recreation, and the tag
            // "777" finds it again.
            if (savedInstanceState == null) {
                File cachedServicesFile = new File(NetworkUtils.getStoragePath() + File.separator + "servicesCache.json");
                if (cachedServicesFile.exists() && cachedServicesFile.length() != 0L || isInternetAvailable) {
                    ServiceListFragment fragment = new ServiceListFragment();
                    serviceListFragment = fragment;
                    fragment.activity = this;
                    fragment.setRetainInstance(true);
                    serviceListFragment.cacheFile = cachedServicesFile;
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.serviceListContainer, serviceListFragment, "777");
                    ft.commit();
                } else {
                    serviceListEnabled = false;
                }
            } else {
                // find fragments
                try {
                    // After recreation, the retained fragment is found by its tag and pointed at
                    // this new activity. If the fragment is missing, the field access throws, and
                    // that is ignored.
                    ServiceListFragment fragment = (ServiceListFragment) getSupportFragmentManager().findFragmentByTag("777");
                    serviceListFragment = fragment;
                    fragment.activity = this;
                } catch (Exception e) {
                    // nothing
                }
            }

            // Without a stored city, the superclass is told no city is loaded, and the title asks
            // the user to select one.
            if (cityId == null) {
                cityLoaded = false;
                activeActivity = this;
                updateToolbar(getResources().getString(R.string.select_city));
            } else {
                updateToolbar(getResources().getString(R.string.cities_list_3));
            }
            // remove "I agree button"
            TextView textView = (TextView) findViewById(R.id.agree_conditions);
            // The agree text is hidden when opened from the menu. Elsewhere it is shown later,
            // when no city can be determined.
            if (openedFromMenu && textView != null) {
                textView.setVisibility(View.GONE);
            }
            // The go-to-city row stays hidden until a city is selected in the list.
            LinearLayout goToCityLLv = (LinearLayout) findViewById(R.id.goToCityLL);
            if (goToCityLLv != null) {
                goToCityLLv.setVisibility(View.GONE);
            }
            // resize buttons in case of devices width greater than 340
            {
                // Width and height are compared in dp (pixels divided by density). On screens
                // under 340 dp in either direction, such as 320 × 533 dp, the scan button is
                // dropped; in landscape the destinations button is dropped too, while in portrait
                // it takes the freed weight.
                CardView scanCodeCardView = (CardView) findViewById(R.id.buttonPleaseScanCV);
                CardView showDestinationsCardView = (CardView) findViewById(R.id.buttonShowOnMapCV);
                if (scanCodeCardView != null && showDestinationsCardView != null) {
                    if (openedFromMenu) {
                        // force code scan button to dissapear
                        scanCodeCardView.setVisibility(View.GONE);
                    } else {
                        float screenWidth = AGActionBarActivity.displayMetrics.widthPixels / AGActionBarActivity.displayMetrics.density;
                        float screenHeight = AGActionBarActivity.displayMetrics.heightPixels / AGActionBarActivity.displayMetrics.density;
                        if (screenWidth < 340F || screenHeight < 340F) {
                            scanCodeCardView.setVisibility(View.GONE);
                            if (getResources().getConfiguration().orientation ==
                                    Configuration.ORIENTATION_LANDSCAPE) {
                                showDestinationsCardView.setVisibility(View.GONE);
                            } else {
                                // full width for show destinations button
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) showDestinationsCardView
                                        .getLayoutParams();
                                layoutParams.weight = 1.F;
                            }

                        } else {
                            scanCodeCardView.setVisibility(View.VISIBLE);
                        }
                    }
                    // decrease text size if landscape and size class is small
                    if (getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE
                            && AGActionBarActivity.deviceSizeClass == 0) {
                        // On small landscape devices, the scan label shrinks to 12 sp when its
                        // text is longer than 39 characters.
                        String qr_code_scan_title_4 = getResources().getString(R.string.qr_code_scan_title_4);
                        if (qr_code_scan_title_4.length() > 39) {
                            // scan button text
                            TextView textViewInButton = (TextView) findViewById(R.id.buttonPleaseScanTV);
                            textViewInButton.setTextSize(12F);
                            textViewInButton.invalidate();
                        }
                    }

                }
            }

            // In portrait, and not from the menu, the country list is placed between the buttons
            // row and the agree text.
            if (!openedFromMenu && getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                RelativeLayout countriesRL = (RelativeLayout) findViewById(R.id.vertical_list_of_countriesRL);
                if (countriesRL != null) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    lp.addRule(RelativeLayout.BELOW, R.id.buttonsLL);
                    lp.addRule(RelativeLayout.ABOVE, R.id.agree_conditions);
                    countriesRL.setLayoutParams(lp);
                }
            }
            mapView = (ChooseDestinationMapView) findViewById(R.id.chooseDestinationMapView);
            if (mapView != null) {
                // The map starts paused and hidden; onClickShowMap unpauses it.
                mapView.setPause(true);
                mapView.setActivity(this);
                // A city tap on the map opens the city through mapToCity. A country tap adds city
                // markers once the zoom reaches 7.
                mapView.setCitySelectedEventListener(new CitySelectedHandler(this) {
                    @Override
                    public void onCitySelected(String id) {
                        mapToCity(id);
                    }
                });

                mapView.setCountrySelectedEventListener(new CountrySelectedHandler(this) {
                    @Override
                    public void onCountrySelected(int zoom, LatLng target, String id) {
                        // add city markers
                        onCountrySelect(zoom, target, id);
                    }
                });
            }
            countriesRecyclerView = (RecyclerView) findViewById(R.id.startPageCountriesRecyclerView);
            countriesRecyclerView.setNestedScrollingEnabled(false); // Disables scrolling
            countriesRecyclerView.setFocusable(false);

            // The column count must be set before buildCountryList: 2 in the grid, 3 on
            // deviceSizeClass 2, and 1 for the list.
            columnCount = 1;
            if (showCitiesGrid) {
                columnCount = 2;
                if (AGActionBarActivity.deviceSizeClass == 2) {
                    columnCount = 3;
                }
            }
            // From the menu or offline, no last-query request is made and the cities load at once.
            // Offline, the agree text is shown as well.
            if (openedFromMenu || !isInternetAvailable) {
                if (textView != null && !openedFromMenu) {
                    textView.setVisibility(View.VISIBLE);
                }
                // load cities
                loadCityList();
                return;
            }
            // Otherwise the device's last web query decides: the "C_C_H" result opens its target
            // or, failing that, shows the list.
            queryTask = new LastQueryTask();
            queryTag = "C_C_H";
        }
        executeTask(queryTask, "", queryTag);
    }

    /**
     * Asks the server to confirm cityId in the current language and tags the request "G_C" so that
     * onPostExecute stores the city and opens it. The confirm state is 1 when cityId is already
     * the stored destination and 0 otherwise.
     */
    public final void sendConfirmDestination(String cityId) {
        ConfirmDataForm confirmCityForm = new ConfirmDataForm();
        confirmCityForm.setLanguage(AppPreferences.instance.getCurrentLanguage());
        confirmCityForm.setDestinationId(cityId);
        boolean confirmState = AppPreferences.instance.getDestinationIdOrNull() != null
                && AppPreferences.instance.getDestinationIdOrNull().equals(cityId);
        confirmCityForm.setConfirmState(confirmState ? 1 : 0);
        executeTask(new ConfirmDestinationTask(), confirmCityForm, "G_C");
    }

    /**
     * Deletes leftover ".sqlite_" files. Offline, it opens cityId only if a stored ".sqlite" file
     * names that city together with the system language, the app language or English, such as a
     * name containing _de_ when the app language is de. Otherwise it shows the network toast and
     * clears cityOpeningInProgress.
     */
    public final void openCityIfDataAvailable(boolean isInternetAvailable, String cityId) {
        // clear *.sqlite_ files
        try {
            File[] files = new File(NetworkUtils.getStoragePath()).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".sqlite_")) {
                        if (!file.delete()) {
                            // A file that cannot be deleted now is queued for deletion when the VM
                            // exits.
                            file.deleteOnExit();
                        }
                    }
                }
            }
        } catch (Exception exception) {
            //nothing
        }

        if (!isInternetAvailable) {
            // check that a database of the city is available offline
            boolean databaseAvailable = false;
            try {
                // The language codes are wrapped in underscores, so only whole tokens such as _en_
                // match, not longer tokens that merely contain en.
                String suffix = ("_" + AppPreferences.instance.getSystemLanguage() + "_");
                String langSuffix = ("_" + AppPreferences.instance.getCurrentLanguage() + "_");
                File[] files = new File(NetworkUtils.getStoragePath()).listFiles();
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();
                        if (fileName.endsWith(".sqlite")) {
                            if (fileName.contains(cityId)) {
                                if (fileName.contains(suffix) || fileName.contains(langSuffix) || fileName.contains("_en_")) {
                                    databaseAvailable = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                //nothing
            }
            if (!databaseAvailable) {
                AGActionBarActivity.showToast(getResources().
                        getString(R.string.network_unavailable));
                cityOpeningInProgress = false;
                return;
            }
        }

        // Reached online, or offline when a database exists; the city goes to the loader.
        openCityLoader(cityId);
    }

    /**
     * When switching away from a stored city, that city is remembered in ReturnToCityInfo. The
     * selected currency is then cleared and HotelInfoStartPageLoadMultiCityActivity loads cityId.
     * This page is not finished.
     */
    public final void openCityLoader(String cityId) {
        if (AppPreferences.instance.getDestinationIdOrNull() != null && !cityId.equals(AppPreferences.instance.getDestinationIdOrNull())) {
            ReturnToCityInfo info = new ReturnToCityInfo();
            info.destinationId = AppPreferences.instance.getDestinationIdOrNull();
            AppData.getInstance().setReturnToCityInfo(info);
        }
        cityOpeningInProgress = false;
        AppData.getInstance().setSelectedCurrencyTo(null);

        Intent partnerIntent = new Intent(this,
                HotelInfoStartPageLoadMultiCityActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("cityId", cityId);
        bundle.putBoolean("showCityInUpperContainer", true);
        partnerIntent.putExtras(bundle);
        startActivity(partnerIntent);
    }


    /**
     * Turns the fetched cities into countriesMap, stores them in AppData and builds the adapter
     * and layout. It may then open the warning screen, scroll to the stored city or the user's
     * country, and handle pending notifications. In the grid, a full-row container follows every
     * columnCount-th new country, and one more closes a partial last row: with 2 columns and
     * countries A, B, C the keys are A, B, cities_container_2, C, cities_container_3.
     */
    public final void buildCountryList(CitiesContainer citiesContainer) {
        countriesMap.clear();
        citiesContainer.setLanguage(AppPreferences.instance.getCurrentLanguage());
        AppData.getInstance().setCitiesInfo(citiesContainer);

        int containersAdded = 0;
        for (City city : AppData.getInstance().getCitiesInfo()) {
            // do not add this city to the list
            if (city.getId().equals("6013cb190c0ab3a3829adfdc")) {
                // This destination id is left out of the country map.
                continue;
            }

            String countryId = city.getCountryId();
            // Union ids are cleared so that expandOrCollapseCountry groups cities by country id
            // alone.
            city.setUnionId(null);
            if (!countriesMap.containsKey(countryId)) {
                Country country = new Country();
                country.countryId = countryId;
                country.countryName = city.getCountryName();
                if (country.cities == null) {
                    List<City> citiesListOfC = new ArrayList<City>();
                    citiesListOfC.add(city);
                    country.cities = citiesListOfC;
                } else {
                    country.cities.add(city);
                }
                countriesMap.put(countryId, country);
                containersAdded++;
                // Container items are added only when a country is first seen, so cities that join
                // a known country later do not move the containers.
                if (showCitiesGrid && (containersAdded % columnCount == 0)) {
                    Country container = new Country();
                    container.itemType = 4;
                    container.countryId = "cities_container_" + containersAdded;
                    countriesMap.put("cities_container_" + containersAdded, container);
                }
            } else {
                Country country = countriesMap.get(countryId);
                if (country.cities == null) {
                    List<City> citiesListOfC = new ArrayList<City>();
                    citiesListOfC.add(city);
                    country.cities = citiesListOfC;
                } else {
                    country.cities.add(city);
                }
            }
        }
        if (showCitiesGrid && containersAdded % columnCount != 0) {
            Country container = new Country();
            container.itemType = 4;
            container.countryId = "cities_container_" + containersAdded;
            countriesMap.put("cities_container_" + containersAdded, container);
        }
        // Both branches fill filteredCities the same way, without the excluded id, and pick the
        // adapter by showCitiesGrid.
        filteredCities = new ArrayList<City>();
        if (!openedFromMenu) {
            filteredCities.addAll(AppData.getInstance().getCitiesInfo());
            for (Iterator<City> iterator = filteredCities.iterator(); iterator.hasNext(); ) {
                City city = iterator.next();
                if (city.getId().equals("6013cb190c0ab3a3829adfdc")) {
                    iterator.remove();
                }
            }
            if (!showCitiesGrid) {
                listAdapter = new CountryListAdapter(instance, countriesMap, AGActionBarActivity.deviceSizeClass);
            } else {
                gridAdapter = new CountryCityAdapter(instance, countriesMap, columnCount, cityIdToOpen);
            }
        } else {
            filteredCities.addAll(AppData.getInstance().getCitiesInfo());

            for (Iterator<City> iterator = filteredCities.iterator(); iterator.hasNext(); ) {
                City city = iterator.next();
                if (city.getId().equals("6013cb190c0ab3a3829adfdc")) {
                    iterator.remove();
                }
            }
            if (!showCitiesGrid) {
                listAdapter = new CountryListAdapter(instance, countriesMap, AGActionBarActivity.deviceSizeClass);
            } else {
                gridAdapter = new CountryCityAdapter(instance, countriesMap, columnCount, cityIdToOpen);
            }
        }

        gridLayoutManager = new GridLayoutManager(instance, columnCount);

        // containers take the whole row of the grid
        if (showCitiesGrid) {
            // Container items span the whole row and other items take one column. The position is
            // taken modulo the map size, and a lookup error is logged and treated as a single
            // column.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int adjustedPosition = position % countriesMap.size();
                    try {
                        if (((Country) getCountryAt(countriesMap, adjustedPosition)).itemType == 4) {
                            return columnCount;
                        }
                    } catch (Exception exception) {
                        Logger.error(TAG, "Exception!!!", exception);
                    }
                    return 1;
                }
            });
        }
        gridLayoutManager.setSmoothScrollbarEnabled(false);

        if (countriesRecyclerView == null) {
            countriesRecyclerView = (RecyclerView) findViewById(R.id.startPageCountriesRecyclerView);
        }
        countriesRecyclerView.setNestedScrollingEnabled(false); // Disables scrolling
        countriesRecyclerView.setFocusable(false);
        // After the layout manager is set, change animations are turned off, so notifyItemChanged
        // redraws rows in place without a cross-fade.
        countriesRecyclerView.setLayoutManager(gridLayoutManager);
        ((SimpleItemAnimator) countriesRecyclerView.getItemAnimator())
                .setSupportsChangeAnimations(false);
        if (showCitiesGrid) {
            countriesRecyclerView.setAdapter(gridAdapter);
        } else {
            countriesRecyclerView.setAdapter(listAdapter);
        }

        countriesRecyclerView.setVisibility(View.VISIBLE);
        // The data is ready, so the wait-for-network view gives way to the main page. In the grid,
        // the loading spinner and its text are hidden too.
        LinearLayout waitLayout = (LinearLayout) findViewById(R.id.waitForInternetLL);
        if (waitLayout != null) {
            waitLayout.setVisibility(View.GONE);
        }
        RelativeLayout mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRL);
        if (mainRelativeLayout != null) {
            mainRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (showCitiesGrid) {
            RelativeLayout spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerRL);
            if (spinnerLayout != null) {
                spinnerLayout.setVisibility(View.GONE);
            }
            TextView dataSwipeTV = (TextView) findViewById(R.id.spinnerTV);
            if (dataSwipeTV != null) {
                dataSwipeTV.setVisibility(View.GONE);
            }
        }

        // Show self-protection warning if flag is set
        if (selfProtectionWarningShown) {
            // Opening the warning screen ends this pass, so the scroll and notification steps
            // below are skipped.
            try {
                selfProtectionWarningShown = false; // Reset flag to prevent showing again on rotation
                startActivity(new Intent(this, HotelInfoSelfProtectionActivity.class));
            } catch (Exception e) {
                Logger.error(TAG, "Exception!!!", e);
            }
            return;
        }
        int orientation = instance.getResources().getConfiguration().orientation;
        boolean scrollToPosition = true;
        // A second layout in the same orientation within 2000 ms does not scroll again. After a
        // portrait layout at 1000 ms, another at 2500 ms skips the scroll, and one at 3500 ms
        // scrolls.
        if (lastLayoutState != null && lastLayoutState.length == 2) {
            long storedOrt = lastLayoutState[0];
            long storedTime = lastLayoutState[1];
            // same as previous orientation and laid out a moment ago
            if (storedOrt == orientation && System.currentTimeMillis() < storedTime + 2000L) {
                scrollToPosition = false;
            }
        }
        // The array is static and survives recreation, so the check also covers a rotation into a
        // new activity instance.
        if (lastLayoutState == null) {
            lastLayoutState = new long[]{orientation, System.currentTimeMillis()};
        } else {
            lastLayoutState[0] = orientation;
            lastLayoutState[1] = System.currentTimeMillis();
        }

        if (scrollToPosition) {
            // With a stored city, the list scrolls to that city's country and starts the image
            // cycle there. The grid does not scroll.
            String cityId = AppPreferences.instance.getDestinationIdOrNull();
            if (cityId != null && !cityId.equals("6013cb190c0ab3a3829adfdc")) {
                if (!showCitiesGrid) {
                    // scroll to the country of the selected city
                    String selectedCountryId = null;
                    int scrollToPositionInCountry = 0;
                    int sourceCountryItemsCount = 0;
                    int positionInSourceCountry = 0;

                    // positionInSourceCountry counts the keys before the matching country, and
                    // scrollToPositionInCountry counts the cities before the match within it. If
                    // c2 is the second city of the second country, both values are 1.
                    for (String key : countriesMap.keySet()) {
                        Country country = countriesMap.get(key);
                        if (country != null && country.cities != null) {
                            scrollToPositionInCountry = 0;
                            for (City city : country.cities) {
                                if (city.getId().equals(cityId)) {
                                    selectedCountryId = country.countryId;
                                    sourceCountryItemsCount = country.cities.size();
                                    break;
                                }
                                scrollToPositionInCountry++;
                            }
                        }
                        if (selectedCountryId != null) {
                            break;
                        }
                        positionInSourceCountry++;
                    }
                    if (selectedCountryId != null) {
                        if (countriesRecyclerView != null) {
                            countriesRecyclerView.scrollToPosition(positionInSourceCountry);
                            int finalOrientation = getResources().getConfiguration().orientation;
                            Handler handler = new Handler();
                            // AutoScrollRunnable starts 100 ms after the jump. It gets the city
                            // index, the country position, the orientation and the country's city
                            // count.
                            handler.postDelayed(
                                    new AutoScrollRunnable(this,
                                            scrollToPositionInCountry,
                                            positionInSourceCountry, finalOrientation,
                                            sourceCountryItemsCount, handler), 100L);
                        }
                    } else {
                        // A stored city that belongs to no country starts the cycle from the top.
                        startAutoScroll(0);
                    }

                }
            } else {
                // Without a usable stored city, the start country comes from the saved
                // country_at_start code or, if that is missing, from the last known location.
                String defaultCountryId = AppPreferences.instance.preferences.getString("country_at_start", null);
                if (defaultCountryId == null) {
                    // try to get the country from the last known location
                    try {
                        LocationManager locationManager =
                                (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                        Geocoder geocoder = new Geocoder(getApplicationContext());
                        // Every location provider is tried, and the first location the geocoder
                        // turns into an address supplies the country code. A geocoder I/O error
                        // moves on to the next provider; a missing location permission throws and
                        // leaves the code unknown.
                        for (String provider : locationManager.getAllProviders()) {
                            @SuppressLint("MissingPermission")
                            Location location = locationManager.getLastKnownLocation(provider);
                            if (location != null) {
                                try {
                                    List<Address> addressList = geocoder.getFromLocation(
                                            location.getLatitude(), location.getLongitude(), 1);
                                    if (addressList != null && addressList.size() > 0) {
                                        defaultCountryId = addressList.get(0).getCountryCode();
                                        break;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception exception) {
                        //nothing
                    }
                    // The code is committed synchronously, so later starts skip the location
                    // lookup.
                    if (defaultCountryId != null) {
                        // store it
                        AppPreferences.instance.preferences.edit().putString("country_at_start", defaultCountryId).commit();
                    }
                }
                String defaultCountryKey = null;
                // A country code without an entry in this map gives no country, and the cycle then
                // starts at the top.
                if (defaultCountryId != null) {
                    // convert country code to id
                    countryCodeToId.put("AT", "5819922c45cee35a781ed0c1");
                    countryCodeToId.put("BE", "5d3feab5caa6100a6ca9ceeb");
                    countryCodeToId.put("GB", "5819922c45cee35a781ed0bc");
                    countryCodeToId.put("HU", "5d3feb44caa6100a6ca9ceec");
                    countryCodeToId.put("DE", "5819922c45cee35a781ed0c2");
                    countryCodeToId.put("GR", "5db6b0d09ad890771a2ff5f3");
                    countryCodeToId.put("DK", "5819922c45cee35a781ed0c8");
                    countryCodeToId.put("ES", "5819922c45cee35a781ed0bf");
                    countryCodeToId.put("IT", "5819922c45cee35a781ed0be");
                    countryCodeToId.put("NL", "5819922c45cee35a781ed0c4");
                    countryCodeToId.put("NO", "5819922c45cee35a781ed0c9");
                    countryCodeToId.put("PT", "5819922c45cee35a781ed0c0");
                    countryCodeToId.put("RU", "5819922c45cee35a781ed0c3");
                    countryCodeToId.put("TR", "5819922c45cee35a781ed0ca");
                    countryCodeToId.put("FI", "5819922c45cee35a781ed0c6");
                    countryCodeToId.put("FR", "5819922c45cee35a781ed0bd");
                    countryCodeToId.put("CZ", "5819922c45cee35a781ed0c5");
                    countryCodeToId.put("CH", "58199654b9f86b37c18b5981");
                    countryCodeToId.put("SE", "5819922c45cee35a781ed0c7");
                    countryCodeToId.put("BR", "5e987c729ad890771a2ff5fa");
                    countryCodeToId.put("LI", "5f9956a19ad890771a2ff61a");
                    countryCodeToId.put("AE", "5819922c45cee35a781ed0cb");

                    defaultCountryKey = countryCodeToId.get(defaultCountryId);
                }

                // if there is a country at position, select it
                boolean isTargetCountryDetected = false;
                int targetCountryPosition = 0;
                if (defaultCountryKey != null) {
                    // The position is the key's index in countriesMap, counting container keys as
                    // well. A match at 0 and no match both start at 0.
                    for (String key : countriesMap.keySet()) {
                        if (defaultCountryKey.equals(key)) {
                            isTargetCountryDetected = true;
                            break;
                        }
                        targetCountryPosition++;
                    }
                }
                if (isTargetCountryDetected && targetCountryPosition > 0) {
                    startAutoScroll(targetCountryPosition);
                } else {
                    startAutoScroll(0);
                }
            }
        }

        // Pending notifications are handled only for users without a city, not from the menu, who
        // are online, have stored registration data and a token, and have notifications enabled.
        if (!openedFromMenu && AppPreferences.instance.getDestinationIdOrNull() == null) {
            boolean isInternetAvailable2 = NetworkUtils.isNetworkAvailable();
            Context appContext = AGApplication.appContext;
            boolean areNotificationsEnabled = AGActionBarActivity.areNotificationsEnabled(appContext,
                    appContext.getString(R.string.app_name_any));
            boolean isWasLaunchedForTheFirstTime = AppPreferences.instance.getRegistrationData().isEmpty();

            if (isInternetAvailable2 && !isWasLaunchedForTheFirstTime && !HotelInfoPreferences.getToken().isEmpty() && areNotificationsEnabled) {
                // While notifications are still being requested (state 1), a thread polls once a
                // second, up to 10 times. State 0 stops it. State 3 resets the state and, if any
                // notifications are stored, posts a runnable with the value 10 to the UI thread.
                if (FirebaseService.notificationState.get() == 1) {
                    // wait up to 10 seconds for the notifications request
                    Thread thread = new DelayedStartTask(this) {
                        @Override
                        public void run() {
                            int i = 0;
                            while (i < 10) {
                                try {
                                    Thread.sleep(1000L);
                                    i++;
                                    synchronized (FirebaseService.lock) {
                                        if (FirebaseService.notificationState.get() == 0) {
                                            return;
                                        }
                                        if (FirebaseService.notificationState.get() != 3) {
                                            continue;
                                        }
                                        FirebaseService.notificationState.set(0);
                                        if (!AppPreferences.instance.getNotifications().isEmpty()) {
                                            HotelInfoStartPageActivity.this.runOnUiThread(new ObfuscatedSwitchRunnable(this, 10));
                                        }
                                        return;
                                    }
                                } catch (InterruptedException ex) {
                                    // An interrupted sleep retries without counting the attempt.
                                    // Any other error ends the wait.
                                    continue;
                                } catch (Exception exception) {
                                    Logger.error(TAG, "Exception!!!", exception);
                                }
                                break;
                            }
                        }
                    };

                    thread.setDaemon(false);
                    thread.start();
                } else if (FirebaseService.notificationState.get() == 3) {
                    // open notifications
                    FirebaseService.notificationState.set(0);
                    // Notifications that are already stored open NotificationActivity at once.
                    // CLEAR_TOP with SINGLE_TOP reuses an open instance.
                    if (!AppPreferences.instance.getNotifications().isEmpty()) {
                        Intent intent = new Intent(AGApplication.appContext, NotificationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Fallback when the places request fails: rebuilds countriesMap and the adapters from the
     * cities already in AppData and shows the wrong-response toast. With no cached cities, nothing
     * changes. Unlike buildCountryList, it keeps every city, adds at most one trailing container
     * and does no scrolling.
     */
    public final void fillCountriesFromCache() {
        List<City> citiesListFromCache = AppData.getInstance().getCitiesInfo();
        if (citiesListFromCache != null && !citiesListFromCache.isEmpty()) {

            countriesMap.clear();
            List<City> citiesList = citiesListFromCache;
            int containerAdded = 0;
            for (City city : citiesList) {
                String countryId = city.getCountryId();
                city.setUnionId(null);
                if (!countriesMap.containsKey(countryId)) {
                    Country country = new Country();
                    country.countryId = countryId;
                    country.countryName = city.getCountryName();
                    if (country.cities == null) {
                        List<City> citiesListOfC = new ArrayList<City>();
                        citiesListOfC.add(city);
                        country.cities = citiesListOfC;
                    } else {
                        country.cities.add(city);
                    }
                    countriesMap.put(countryId, country);
                    containerAdded++;
                } else {
                    Country country = countriesMap.get(countryId);
                    if (country.cities == null) {
                        List<City> citiesListOfC = new ArrayList<City>();
                        citiesListOfC.add(city);
                        country.cities = citiesListOfC;
                    } else {
                        country.cities.add(city);
                    }
                }
            }
            // Only a partial last row gets a container here; for example, 3 countries in 2 columns
            // add cities_container_3.
            if (showCitiesGrid && containerAdded % columnCount != 0) {
                Country container = new Country();
                container.itemType = 4;
                container.countryId = "cities_container_" + containerAdded;
                countriesMap.put("cities_container_" + containerAdded, container);
            }

            filteredCities = new ArrayList<City>();
            if (openedFromMenu) {
                filteredCities.addAll(citiesList);

                if (!showCitiesGrid) {
                    listAdapter = new CountryListAdapter(this, countriesMap
                            , AGActionBarActivity.deviceSizeClass);
                } else {
                    gridAdapter = new CountryCityAdapter(this, countriesMap,
                            columnCount, cityIdToOpen);
                }
            } else {
                filteredCities.addAll(citiesList);

                if (!showCitiesGrid) {
                    listAdapter = new CountryListAdapter(this, countriesMap, AGActionBarActivity.deviceSizeClass);
                } else {
                    gridAdapter = new CountryCityAdapter(this, countriesMap, columnCount, cityIdToOpen);
                }
            }
            gridLayoutManager = new GridLayoutManager(this, columnCount);
            gridLayoutManager.setSmoothScrollbarEnabled(true);

            if (countriesRecyclerView == null) {
                countriesRecyclerView = (RecyclerView) findViewById(R.id.startPageCountriesRecyclerView);
            }
            countriesRecyclerView.setNestedScrollingEnabled(false); // Disables scrolling
            countriesRecyclerView.setFocusable(false);
            countriesRecyclerView.setLayoutManager(gridLayoutManager);
            ((SimpleItemAnimator) countriesRecyclerView.getItemAnimator())
                    .setSupportsChangeAnimations(false);
            if (showCitiesGrid) {
                countriesRecyclerView.setAdapter(gridAdapter);
            } else {
                countriesRecyclerView.setAdapter(listAdapter);
            }
            countriesRecyclerView.setVisibility(View.VISIBLE);

            {
                LinearLayout waitLayout = (LinearLayout) findViewById(R.id.waitForInternetLL);
                if (waitLayout != null) {
                    waitLayout.setVisibility(View.GONE);
                }
                RelativeLayout mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRL);
                if (mainRelativeLayout != null) {
                    mainRelativeLayout.setVisibility(View.VISIBLE);
                }
            }

            AGActionBarActivity.showToast(getString(R.string.wrong_response));
        }
    }

    public final Map<String, String> storeFirstHotelPartner(QRResponseDataHolder response) {
        Map<String, String> partnersDataMap = AGActionBarActivity.buildPartnersData(response);
        String firstHotelId = response.getFirstHotelId();
        String firstHotelName = response.getFirstHotelName();
        String firstHotelPhoto = response.getFirstHotelImage();
        String firstHotelDestinationId = response.getFirstHotelDestinationId();
        String firstHotelLanguage = response.getFirstHotelLanguage();
        String firstHotelStartpageViewType = response.getFirstHotelStartpageViewType();
        if (firstHotelId != null && !firstHotelId.isEmpty() && firstHotelName != null
                && !firstHotelName.isEmpty() && firstHotelPhoto != null && !firstHotelPhoto.isEmpty()
                && firstHotelLanguage != null && !firstHotelLanguage.isEmpty()
                && firstHotelDestinationId != null && !firstHotelDestinationId.isEmpty()) {

            if (partnersDataMap.get(firstHotelId) == null) {
                StringBuilder value = new StringBuilder();
                value.append(firstHotelName);
                value.append("@@");
                value.append(firstHotelLanguage);
                value.append("@@");
                value.append("0123456789");
                value.append("@@");
                value.append(firstHotelPhoto);
                value.append("@@");
                value.append(System.currentTimeMillis());
                value.append("@@");
                value.append(firstHotelDestinationId);
                value.append("@@");
                value.append(AppPreferences.instance.getCurrentLanguage());
                value.append("@@");
                value.append(firstHotelStartpageViewType);
                value.append("@@");
                value.append(response.getFirstHotelStartpageImageSize());
                // store partner
                partnersDataMap.put(firstHotelId, value.toString());

                // remove partner from black list if such exists
                Map<String, String> removedPartnersDataMap = AppPreferences.instance.getStringMap("removedPartners");
                // A hotel added again is removed from removedPartners, so the two maps never both
                // hold it.
                removedPartnersDataMap.remove(firstHotelId);
                AppPreferences.instance.setMap(removedPartnersDataMap, "removedPartners");
                AppPreferences.instance.setMap(partnersDataMap, "partnersData");
            }
            AppPreferences.instance.setFirstDownloadPartner(firstHotelId);

            String tabsColor = response.getFirstHotelGalleryFontColor();
            if (tabsColor != null) {
                AppPreferences.instance.setFirstDownloadPartnerFontColor(tabsColor);
            }
            String bgColor = response.getFirstHotelGradientBGColor();
            if (bgColor != null) {
                AppPreferences.instance.setFirstDownloadPartnerBgColor(bgColor);
            }
        }
        return partnersDataMap;
    }

    /**
     * Handles every task result by its tag. A null holder, a response code or a null response
     * shows the wrong-response toast and hides the spinner. The exception is "placesRequest",
     * whose failures rebuild the list from the cache instead. Each tag then casts the response to
     * the type its task returns.
     */
    @Override
    @SuppressLint("LongLogTag")
    public final void onPostExecute(ResponseHolder<Object> holder, String taskId) {
        // Created here on first use, because loadCityList can feed in cached cities before
        // anything else has built the map.
        if (countriesMap == null) {
            countriesMap = new LinkedHashMap<String, Country>();
        }
        if (taskId.equals("placesRequest")) {
            if (holder == null || holder.getResponseCode() != null || holder.getResponse() == null) {
                fillCountriesFromCache();
                return;
            }
        }

        if (holder != null) {
            if (holder.getResponseCode() != null) {
                // A response code marks a server-side failure. Clearing cityOpeningInProgress lets
                // the user tap a city again.
                AGActionBarActivity.showToast(getString(R.string.wrong_response));
                RelativeLayout spinnerRL = (RelativeLayout) findViewById(R.id.spinnerRL);
                if (spinnerRL != null) {
                    spinnerRL.setVisibility(View.GONE);
                }
                // reset flag
                cityOpeningInProgress = false;
                return;
            }
            if (holder.getResponse() != null) {
                if (taskId.equals("placesRequest")) {
                    CitiesContainer citiesContainer = (CitiesContainer) holder.getResponse();
                    buildCountryList(citiesContainer);
                } else if (taskId.equals("G_C")) {
                    QRResponseDataHolder response = (QRResponseDataHolder) holder.getResponse();
                    String currentCityId = selectedDestinationId;
                    // A confirmation for any city other than the pending one is dropped, so a late
                    // reply cannot open a city the user has already left.
                    if (currentCityId != null && currentCityId.equals(pendingCityId) && response != null) {
                        // The filters, update timers and repository of the previous city are reset
                        // before the new city is stored.
                        AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);
                        AppData.getInstance().setMapOfNodeFilters(null);
                        AppData.getInstance().setMapFilter(null);
                        AppData.getInstance().clearAppDataUpdateHandler();
                        AppData.getInstance().stopAppDataUpdate();
                        AppData.getInstance().setTimeOfLastCall(0L);
                        AppData.getInstance().setTimeOfLastCheckOfDbTimestamp(0L);
                        AppData.getInstance().setTimeOfLastCycle(0L);
                        AppData.getInstance().setCurrentSubdestinationId(null);
                        AppPreferences.instance.setSubdestinationId(null);

                        ItemRepository.clear();

                        // store city data
                        String cityName = response.getDestinationName();
                        String cityLanguage = response.getDestinationLanguage().toString();
                        String fdPassword = response.getDestinationPassword();
                        String cityLogo = response.getDestinationImage();
                        String cityGreetingsKey = response.getUserStayId();

                        String currentLanguage = AppPreferences.instance.getCurrentLanguage();
                        Map<String, String> citiesData = AppPreferences.instance.getStringMap("citiesData");
                        // routeStartup reads this record back. Field 5 holds the app language, so
                        // a later language change leads through the reload activity.
                        citiesData.put(response.getDestinationId(),
                                cityName + "@@" + cityLanguage + "@@"
                                        + fdPassword + "@@" + cityLogo
                                        + "@@" + cityGreetingsKey
                                        + "@@" + currentLanguage
                        );
                        AppPreferences.instance.setMap(citiesData, "citiesData");

                        // save key for city name
                        AppPreferences.instance.setDestinationId(response.getDestinationId());

                        AppData.cachingFinished = false;
                        AppData.clearFilter();

                        AppPreferences.instance.setRealDestinationName(response.getDestinationName());
                        AppPreferences.instance.setDestinationLanguage(response.getDestinationLanguage().toString());
                        AppPreferences.instance.setDestinationPassword(response.getDestinationPassword());
                        AppPreferences.instance.setDestinationImage(response.getDestinationImage());

                        AGActionBarActivity.buildPartnersData(response);

                        String firstHotelId = response.getFirstHotelId();
                        String firstHotelName = response.getFirstHotelName();
                        String firstHotelPhoto = response.getFirstHotelImage();
                        String firstHotelDestinationId = response.getFirstHotelDestinationId();
                        String firstHotelLanguage = response.getFirstHotelLanguage();
                        String firstHotelStartpageViewType = response.getFirstHotelStartpageViewType();
                        String firstHotelStartpageImageSize = response.getFirstHotelStartpageImageSize();
                        if (firstHotelId != null && !firstHotelId.isEmpty() && firstHotelName != null
                                && !firstHotelName.isEmpty() && firstHotelPhoto != null && !firstHotelPhoto.isEmpty()
                                && firstHotelLanguage != null && !firstHotelLanguage.isEmpty()
                                && firstHotelDestinationId != null && !firstHotelDestinationId.isEmpty()) {

                            // Stores the first hotel the same way as storeFirstHotelPartner, but
                            // reads the map from preferences.
                            Map<String, String> partnersDataMap = AppPreferences.instance.getStringMap("partnersData");
                            if (partnersDataMap.get(firstHotelId) == null) {
                                StringBuilder value = new StringBuilder();
                                value.append(firstHotelName);
                                value.append("@@");
                                value.append(firstHotelLanguage);
                                value.append("@@");
                                value.append("0123456789");
                                value.append("@@");
                                value.append(firstHotelPhoto);
                                value.append("@@");
                                value.append(System.currentTimeMillis());
                                value.append("@@");
                                value.append(firstHotelDestinationId);
                                value.append("@@");
                                value.append(AppPreferences.instance.getCurrentLanguage());
                                value.append("@@");
                                value.append(firstHotelStartpageViewType);
                                value.append("@@");
                                value.append(firstHotelStartpageImageSize);
                                // store partner
                                partnersDataMap.put(firstHotelId, value.toString());

                                // remove partner from black list if such exists
                                Map<String, String> removedPartnersDataMap =
                                        AppPreferences.instance.getStringMap("removedPartners");
                                removedPartnersDataMap.remove(firstHotelId);
                                AppPreferences.instance.setMap(removedPartnersDataMap, "removedPartners");

                                AppPreferences.instance.setMap(partnersDataMap, "partnersData");
                            }
                            AppPreferences.instance.setFirstDownloadPartner(firstHotelId);

                            String tabsColor = response.getFirstHotelGalleryFontColor();
                            if (tabsColor != null) {
                                AppPreferences.instance.setFirstDownloadPartnerFontColor(tabsColor);
                            }
                            String bgColor = response.getFirstHotelGradientBGColor();
                            if (bgColor != null) {
                                AppPreferences.instance.setFirstDownloadPartnerBgColor(bgColor);
                            }
                        } else if (AppPreferences.instance.getFirstDownloadPartner() != null
                                && !AppPreferences.instance.getFirstDownloadPartner().equals("noFDPForever")
                                && (firstHotelId == null || firstHotelId.isEmpty())) {
                            // When this response has no first hotel, a stored first partner is
                            // replaced by the marker "noFDPForever". The next check also sets the
                            // marker when neither a first partner nor a hotel is stored.
                            AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
                        }
                        if (AppPreferences.instance.getFirstDownloadPartner() == null && AppPreferences.instance.getHotelId() == null) {
                            AppPreferences.instance.setFirstDownloadPartner("noFDPForever");
                        }

                        AppPreferences.instance.setStayId(response.getUserStayId());

                        // start database refreshing
                        {
                            // Starts DataRefreshRunnable on its own HandlerThread before the city
                            // page opens.
                            AppData.getInstance().setWasContainerUpdated(false);
                            Runnable r = new DataRefreshRunnable();

                            String threadName = randomThreadName();
                            HandlerThread htr = new HandlerThread(threadName);
                            htr.start();
                            Handler hnd = new Handler(htr.getLooper());
                            hnd.post(r);
                        }
                        AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());
                        Intent partnerIntent = new Intent(this,
                                HotelInfoHotelAndCityEnterActivity.class);
                        // The city page replaces the whole task and starts with a full reload.
                        partnerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        Bundle extras = new Bundle();
                        extras.putBoolean("startGetFullCouchJson", true);
                        partnerIntent.putExtras(extras);

                        startActivity(partnerIntent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                } else if (taskId.equals("R_A")) {
                    // Stores the anonymous account and subscribes the user-message worker,
                    // ignoring errors from that. Then, in this order of priority, it opens the
                    // scanner, confirms the pending city, or stores the partner history and loads
                    // the list.
                    HotelInfoPreferences.storeToken(((TokenHolder) holder.getResponse()).getToken());
                    HotelInfoPreferences.storeUserId(((TokenHolder) holder.getResponse()).getUserId());
                    try {
                        FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
                    } catch (Exception exception) {
                        exception.toString();
                    }
                    if (qrScanAfterLogin) {
                        Intent partnerIntent = new Intent(this, HotelInfoQRScanActivity.class);
                        startActivity(partnerIntent);
                    } else if (pendingCityId != null && !pendingCityId.isEmpty()) {
                        sendConfirmDestination(pendingCityId);
                    } else {

                        QRResponseDataHolder response = ((TokenHolder) holder.getResponse()).getDownloadPartners();
                        if (response != null && response.getDownloadPartnerHistory() != null
                                && !response.getDownloadPartnerHistory().isEmpty()) {
                            // store the partners from the history and load the city list
                            Map<String, String> partnersDataMap = storeFirstHotelPartner(response);

                            updateBottomToolbar(partnersDataMap);

                        }
                        loadCityList();
                    }
                    // Cleared after all branches, so enterCity accepts calls again.
                    isAuthInProgress = false;
                } else if (taskId.equals("getLoadDates")) {
                    // Stores the first hotel from the load-date reply and refreshes the bottom
                    // toolbar from the merged map.
                    QRResponseDataHolder response = (QRResponseDataHolder) holder.getResponse();
                    Map<String, String> partnersDataMap = storeFirstHotelPartner(response);

                    updateBottomToolbar(partnersDataMap);
                } else if (taskId.equals("checkSubAppForPartner")) {
                    QRResponseDataHolder response = (QRResponseDataHolder) holder.getResponse();
                    String partnerId = response.getHotelId();
                    String cityId = response.getDestinationId();
                    // A reply that lacks either id, or has an empty hotel id, opens the loader
                    // without a sub-partner.
                    if (partnerId == null || cityId == null || "".equals(partnerId)) {
                        openSubPartnerLoader(null, null);

                    } else {
                        openSubPartnerLoader(cityId, partnerId);
                    }

                } else if (taskId.equals("C_C_H")) {
                    // The device's last web query decides what opens. A stored query opens its
                    // footprint, node, point or favorite point. A city id fetches the cities and
                    // enters that city, with its hotel if there is one. Otherwise the agree text
                    // and the city list are shown.
                    QRResponseDataHolder response = (QRResponseDataHolder) holder.getResponse();
                    String partnerId = response.getHotelId();
                    String cityId = response.getDestinationId();
                    final String query = response.getQuery();
                    if (query != null) {
                        try {
                            // For a footprint, the page is restarted before the footprint is
                            // stored and the visitors screen opens over it.
                            if (query.contains("footprint_")) {
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                                storeFootprint(query);
                                return;
                            }
                            if (query.contains("destination_") && query.contains("node_")) {
                                // Node and point targets are stored and their city entered; then
                                // this page restarts from its own intent.
                                openNodeFromLink(query);
                                // reopen the same activity
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                            } else if (query.contains("destination_") && query.contains("poi_")) {
                                openPoiFromLink(query);
                                // reopen the same activity
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                            } else {
                                showFavoritePointDialog(query);
                            }
                            return;
                        } catch (Exception exception) {
                            // A malformed query shows the agree text and falls through to the city
                            // list.
                            TextView textView = (TextView) findViewById(R.id.agree_conditions);
                            if (textView != null && !openedFromMenu) {
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (cityId == null) {
                        TextView textView = (TextView) findViewById(R.id.agree_conditions);
                        if (textView != null && !openedFromMenu) {
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        try {
                            // enter city using the destination id
                            // anyway load cities data
                            StringBuilder sb = new StringBuilder();
                            // Unlike the first-run request, an empty scanned set sends an empty
                            // list: {"withDestinationIds": [], "getActive":"true"}.
                            sb.append("{\"withDestinationIds\": [");
                            try {
                                int i = 0;
                                Map<String, String> scannedCitiesData = AppPreferences.instance.getStringMap("scannedCities");
                                for (String key : scannedCitiesData.keySet()) {
                                    if (i > 0) {
                                        sb.append(",");
                                    }
                                    sb.append("\"").append(key).append("\"");
                                    i++;
                                }
                            } catch (Exception exception) {
                                // If listing fails, the body restarts with only its opening, so it
                                // still closes as valid JSON with an empty list.
                                sb = new StringBuilder();
                                sb.append("{\"withDestinationIds\": [");
                            }
                            sb.append("], \"getActive\":\"true\"}");

                            selectedDestinationId = cityId;
                            if (partnerId != null) {
                                selectedHotelId = partnerId;
                            }
                            executeTaskInParallel(new CitiesFetchTask(), sb.toString(), "PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL");
                            return;
                        } catch (Exception exception) {
                            TextView textView = (TextView) findViewById(R.id.agree_conditions);
                            if (textView != null && !openedFromMenu) {
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    loadCityList();


                } else if (taskId.equals("C_C_H_O_F_P_S")) {
                    // Works the same as "C_C_H", except when the reply has neither a query nor a
                    // city: then the stored city is reentered directly, as in routeStartup.
                    QRResponseDataHolder response = (QRResponseDataHolder) holder.getResponse();
                    final String partnerId = response.getHotelId();
                    final String cityId = response.getDestinationId();
                    final String query = response.getQuery();
                    if (query != null) {
                        try {
                            if (query.contains("footprint_")) {
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                                storeFootprint(query);
                                return;
                            }
                            if (query.contains("destination_") && query.contains("node_")) {
                                openNodeFromLink(query);
                                // reopen the same activity
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                            } else if (query.contains("destination_") && query.contains("poi_")) {
                                openPoiFromLink(query);
                                // reopen the same activity
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                            } else {
                                showFavoritePointDialog(query);
                            }
                            return;
                        } catch (Exception exception) {
                            TextView textView = (TextView) findViewById(R.id.agree_conditions);
                            if (textView != null && !openedFromMenu) {
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (cityId != null) {
                        try {
                            StringBuilder sb = new StringBuilder();
                            sb.append("{\"withDestinationIds\": [");
                            try {
                                int i = 0;
                                Map<String, String> scannedCitiesData = AppPreferences.instance.getStringMap("scannedCities");
                                for (String key : scannedCitiesData.keySet()) {
                                    if (i > 0) {
                                        sb.append(",");
                                    }
                                    sb.append("\"").append(key).append("\"");
                                    i++;
                                }
                            } catch (Exception exception) {
                                sb = new StringBuilder();
                                sb.append("{\"withDestinationIds\": [");
                            }
                            sb.append("], \"getActive\":\"true\"}");
                            selectedDestinationId = cityId;
                            if (partnerId != null) {
                                selectedHotelId = partnerId;
                            }
                            executeTaskInParallel(new CitiesFetchTask(), sb.toString(), "PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL");
                            return;
                        } catch (Exception exception) {
                            TextView textView = (TextView) findViewById(R.id.agree_conditions);
                            if (textView != null && !openedFromMenu) {
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {

                        synchronized (FirebaseService.lock) {
                            if (AppPreferences.instance.getNotifications().isEmpty()) {
                                FirebaseService.notificationState.set(1);
                                FirebaseService.requestNotifications(false);
                            } else {
                                FirebaseService.notificationState.set(3);
                            }
                        }
                        FirebaseService.alterModeState.set(0);
                        if (AppPreferences.instance.getHotelId() != null) {
                            // we have a hotel, check for alteration mode
                            synchronized (FirebaseService.lock) {
                                Map<String, String> partnersInAlterMode = AppPreferences.instance.getStringMap("partnersInAlterMode");
                                String hotelId = AppPreferences.instance.getHotelId();
                                String partnerStatus = partnersInAlterMode.get(hotelId);
                                if (partnerStatus != null) {
                                    if (partnerStatus.equals("state_0") ||
                                            partnerStatus.equals("state_2")) {
                                        FirebaseService.alterModeState.set(1);
                                    }
                                }

                            }
                            if (FirebaseService.alterModeState.get() == 1) {
                                FirebaseService.startAlterModeService();
                            }
                        }

                        AppData.getInstance().setWasContainerUpdated(false);
                        Runnable r = new DataRefreshRunnable();
                        AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());

                        String threadName = randomThreadName();
                        HandlerThread htr = new HandlerThread(threadName);
                        htr.start();
                        Handler hnd = new Handler(htr.getLooper());
                        hnd.post(r);

                        Intent partnerIntent = new Intent(this,
                                HotelInfoHotelAndCityEnterActivity.class);
                        partnerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        Bundle extras = new Bundle();
                        extras.putBoolean("startGetFullCouchJson", true);
                        extras.putBoolean("refreshBasesImmediately", true);
                        extras.putBoolean("wasSelfProtectionWarningArrived", selfProtectionWarningShown);
                        partnerIntent.putExtras(extras);

                        startActivity(partnerIntent);
                        overridePendingTransition(0, 0);
                        finish();
                        return;
                    }
                    loadCityList();
                } else if (taskId.equals("C_C_H_P_G")) {
                    // With a city id, the cities are fetched and the city is entered. On failure,
                    // or without a city, the device registers anonymously under "R_A_2".
                    QRResponseDataHolder response = (QRResponseDataHolder) holder.getResponse();
                    final String partnerId = response.getHotelId();
                    final String cityId = response.getDestinationId();
                    if (cityId != null) {
                        try {
                            // enter city using the destination id
                            StringBuilder sb = new StringBuilder();
                            sb.append("{\"withDestinationIds\": [");
                            try {
                                int i = 0;
                                Map<String, String> scannedCitiesData = AppPreferences.instance.getStringMap("scannedCities");
                                for (String key : scannedCitiesData.keySet()) {
                                    if (i > 0) {
                                        sb.append(",");
                                    }
                                    sb.append("\"").append(key).append("\"");
                                    i++;
                                }
                            } catch (Exception exception) {
                                sb = new StringBuilder();
                                sb.append("{\"withDestinationIds\": [");
                            }
                            sb.append("], \"getActive\":\"true\"}");

                            selectedDestinationId = cityId;
                            if (partnerId != null) {
                                selectedHotelId = partnerId;
                            }
                            executeTaskInParallel(new CitiesFetchTask(), sb.toString(), "PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL");
                        } catch (Exception exception) {
                            Logger.error(TAG, "Exception!!!", exception);
                            String deviceId = NetworkUtils.getDeviceId();
                            if (deviceId != null) {
                                DeviceForm deviceForm = new DeviceForm(deviceId);
                                executeTask(new RegisterAnonymTask(), deviceForm, "R_A_2");
                            } else {
                                AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
                            }
                        }
                    } else {
                        String deviceId = NetworkUtils.getDeviceId();
                        if (deviceId != null) {
                            DeviceForm deviceForm = new DeviceForm(deviceId);
                            executeTask(new RegisterAnonymTask(), deviceForm, "R_A_2");
                        } else {
                            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
                        }
                    }


                } else if (taskId.equals("PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL")) {
                    // CitiesFetchTask has already written the cities to placesCache.json. They are
                    // now stored in AppData, and the selected hotel or city is opened. With no
                    // selection, the agree text and the list are shown.
                    if (selectedDestinationId != null) {
                        CitiesContainer response = (CitiesContainer) holder.getResponse();
                        String currentLanguage = AppPreferences.instance.getCurrentLanguage();
                        response.setLanguage(currentLanguage);
                        AppData.getInstance().setCitiesInfo(response);
                        if (selectedHotelId != null) {
                            openPartnerLoader(selectedDestinationId, selectedHotelId);
                        } else {
                            pendingCityId = selectedDestinationId;
                            enterCity(pendingCityId);
                        }
                    } else {
                        TextView textView = (TextView) findViewById(R.id.agree_conditions);
                        if (textView != null && !openedFromMenu) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        loadCityList();
                    }

                } else if (taskId.equals("PUT_ONLY_IN_CASH")) {
                    // check update
                    checkForAppUpdate();

                } else if (taskId.equals("G_C_2")) {
                    // Builds the database name city_<id>_<language>, for example city_abc_de, and
                    // loads it with HotelInfoDbLoadRunnable on a new thread. An empty id or
                    // language shows object_not_found and resets the spinner and the flag.
                    QRResponseDataHolder response = (QRResponseDataHolder) holder.getResponse();
                    String cityLanguage = response.getDestinationLanguage().toString();
                    String cityId = response.getDestinationId();
                    if (!cityLanguage.isEmpty()
                            && !cityId.isEmpty()) {
                        String neededDbName = "city_" + cityId + "_" + cityLanguage;
                        HotelInfoDbLoadRunnable r = new HotelInfoDbLoadRunnable(this, neededDbName, cityId);

                        String threadName = randomThreadName();
                        HandlerThread htr = new HandlerThread(threadName);
                        htr.start();
                        Handler hnd = new Handler(htr.getLooper());
                        hnd.post(r);
                    } else {
                        AGActionBarActivity.showToast(getString(R.string.object_not_found));
                        RelativeLayout spinnerRL = (RelativeLayout) findViewById(R.id.spinnerRL);
                        if (spinnerRL != null) {
                            spinnerRL.setVisibility(View.GONE);
                            // Alpha is restored to 1 for the next time the spinner is shown.
                            spinnerRL.setAlpha(1f);
                        }
                        // reset flag
                        cityOpeningInProgress = false;
                    }
                } else if (taskId.equals("R_A_2")) {
                    // Stores the account. If the reply carries partner history, the chosen partner
                    // opens; otherwise, or if that fails, the animated intro replaces this page.
                    HotelInfoPreferences.storeToken(((TokenHolder) holder.getResponse()).getToken());
                    HotelInfoPreferences.storeUserId(((TokenHolder) holder.getResponse()).getUserId());

                    try {
                        FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
                    } catch (Exception exception) {
                        exception.toString();
                    }
                    QRResponseDataHolder response = ((TokenHolder) holder.getResponse()).getDownloadPartners();
                    if (response != null && response.getDownloadPartnerHistory() != null
                            && !response.getDownloadPartnerHistory().isEmpty()) {
                        // store the partners from the history and open the last one
                        try {
                            Map<String, String> partnersDataMap = storeFirstHotelPartner(response);
                            storeHotelPartnersFromMap(partnersDataMap);
                            return;
                        } catch (Exception exception) {
                            Logger.error(TAG, "Exception!!!", exception);
                        }
                    }
                    openActivity(".AnimatedIntroActivity", null);
                    overridePendingTransition(0, R.anim.alpha_disappear);
                    finish();
                } else if (taskId.equals("R_A_3")) {
                    // Ends the first run, stores the account and replaces this page with the green
                    // launch page.
                    AppPreferences.instance.setFirstRun(false);

                    HotelInfoPreferences.storeToken(((TokenHolder) holder.getResponse()).getToken());
                    HotelInfoPreferences.storeUserId(((TokenHolder) holder.getResponse()).getUserId());

                    openActivity(".green.GreenLaunchPageActivity", null);
                    overridePendingTransition(0, R.anim.alpha_disappear);
                    finish();
                } else {
                    // An unknown tag is treated as a wrong response.
                    AGActionBarActivity.showToast(getString(R.string.wrong_response));
                    RelativeLayout spinnerRL = (RelativeLayout) findViewById(R.id.spinnerRL);
                    if (spinnerRL != null) {
                        spinnerRL.setVisibility(View.GONE);
                    }
                }
            } else {
                AGActionBarActivity.showToast(getString(R.string.wrong_response));
                RelativeLayout spinnerRL = (RelativeLayout) findViewById(R.id.spinnerRL);
                if (spinnerRL != null) {
                    spinnerRL.setVisibility(View.GONE);
                }
            }
        } else {
            AGActionBarActivity.showToast(getString(R.string.wrong_response));
            RelativeLayout spinnerRL = (RelativeLayout) findViewById(R.id.spinnerRL);
            if (spinnerRL != null) {
                spinnerRL.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds one country marker for each run of consecutive cities with the same country id, in
     * AppData order. Each marker carries the run's city names and locations. It sits at the fixed
     * country coordinates or, if there are none, at the location of the run's last city. A city
     * that throws is skipped.
     */
    public final void addCountryMarkers() {
        List<City> c = AppData.getInstance().getCitiesInfo();
        String currentCountryId = "";
        HashSet<String> countryCitiesSet = new HashSet<>();
        HashSet<LatLng> countryCitiesLatLng = new HashSet<>();
        for (int i = 0; i < c.size(); ++i) {
            try {
                City city = c.get(i);
                if (city.getId().equals("6013cb190c0ab3a3829adfdc")) {
                    continue;
                }
                // A change of country closes the previous run. The i > 0 check keeps the first
                // city from closing an empty run.
                if (!city.getCountryId().equals(currentCountryId) && i > 0) {
                    // create marker for previous country
                    Country currentCountry = new Country();
                    currentCountry.countryId = currentCountryId;
                    City prevCity = c.get(i - 1);
                    currentCountry.countryName = prevCity.getCountryName();
                    if (countryCoordinates.containsKey(currentCountryId)) {
                        currentCountry.location = countryCoordinates.get(currentCountryId);
                    } else {
                        currentCountry.location = new LatLng(prevCity.getLocation().getLat(), prevCity.getLocation().getLng());
                    }
                    // Copies are needed because the running sets are cleared for the next country.
                    HashSet<String> cnames = new HashSet<>();
                    for (String cityName : countryCitiesSet) {
                        cnames.add(cityName);
                    }
                    currentCountry.cityNames = cnames;
                    HashSet<LatLng> crs = new HashSet<>();
                    for (LatLng latLng : countryCitiesLatLng) {
                        crs.add(latLng);
                    }
                    currentCountry.cityLocations = crs;

                    mapView.addCountryMarker(currentCountry);
                    countryCitiesSet.clear();
                    countryCitiesSet.add(city.getName());
                    countryCitiesLatLng.clear();
                } else {
                    countryCitiesSet.add(city.getName());
                }
                // The location is added after the clear, so the current city belongs to the new
                // run.
                countryCitiesLatLng.add(city.getLocation());
                currentCountryId = city.getCountryId();
                // The last city closes its own run, since no later change of country will.
                if (i == c.size() - 1) {
                    // create marker for the last country
                    Country currentCountry = new Country();
                    currentCountry.countryId = currentCountryId;
                    currentCountry.countryName = city.getCountryName();
                    if (countryCoordinates.containsKey(currentCountryId)) {
                        currentCountry.location = countryCoordinates.get(currentCountryId);
                    } else {
                        currentCountry.location = new LatLng(city.getLocation().getLat(), city.getLocation().getLng());
                    }
                    HashSet<String> cnames = new HashSet<>();
                    for (String cityName : countryCitiesSet) {
                        cnames.add(cityName);
                    }
                    currentCountry.cityNames = cnames;
                    HashSet<LatLng> crs = new HashSet<>();
                    for (LatLng latLng : countryCitiesLatLng) {
                        crs.add(latLng);
                    }
                    currentCountry.cityLocations = crs;

                    mapView.addCountryMarker(currentCountry);
                }
            } catch (Exception e) {
                // pass
            }
        }
    }

    /**
     * For a registered user, confirms cityId at once. Otherwise registers the device anonymously
     * as "R_A", keeping cityId in pendingCityId so the result can confirm it. Calls made during a
     * registration are dropped, and a missing device id shows an error.
     */
    public final void enterCity(final String cityId) {
        try {
            if (isAuthInProgress) {
                return;
            }

            if (!HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty()) {
                sendConfirmDestination(cityId);

            } else {
                String deviceId = NetworkUtils.getDeviceId();
                if (deviceId != null) {
                    DeviceForm deviceForm = new DeviceForm(deviceId);
                    isAuthInProgress = true;
                    pendingCityId = cityId;
                    executeTaskInParallel(new RegisterAnonymTask(), deviceForm, "R_A");
                } else {
                    AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!! ", e);
        }
    }

    /**
     * Parses a link of the form kind_city_name_lat_lon after restoring "dash" as "-". The name is
     * URL-safe Base64 with "_" written as "underscore", because "_" separates the fields. Yes
     * creates the point and enters the city; no restarts the start page. A link with too few
     * fields throws to the caller.
     */
    public final void showFavoritePointDialog(String link) {
        String linkC = link.replace("dash", "-");
        String[] split1 = linkC.split("_");

        final String cityId = split1[1];
        String encName = split1[2].replace("underscore", "_");
        String decName = new String(
                Base64.decode(encName, Base64.URL_SAFE | Base64.NO_WRAP),
                Charset.forName("UTF-8"));
        // Coordinates must be plain decimal numbers such as 48.1; anything else throws
        // NumberFormatException.
        final double lat = Double.parseDouble(split1[3]);
        final double lon = Double.parseDouble(split1[4]);
        final String name = decName;
        String title = getString(R.string.create_favorite_point);

        String message = title + " " + name + "?";
        String yesAnswer = getString(R.string.answer_yes);
        String noAnswer = getString(R.string.answer_no);

        DialogInterface.OnClickListener yesAnswerListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PoiItem poiObject = FavoritesHelper.createAGPoi(lon, lat, name);
                AppData.getInstance().setFavoritePoiFromLink(poiObject);

                selectedDestinationId = cityId;
                pendingCityId = cityId;
                enterCity(cityId);
            }
        };
        DialogInterface.OnClickListener noAnswerListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining restarts this page by name.
                HotelInfoStartPageActivity.this.finish();
                HotelInfoStartPageActivity.this.openActivity(
                        ".hotels.HotelInfoStartPageActivity", null);
            }
        };

        DialogFactory.DialogBuilders.INSTANCE.createDialog(this, title, message,
                yesAnswer, noAnswer, yesAnswerListener, noAnswerListener, R.layout.alert_dialog).show();
    }

    /**
     * Reads destination, node, lat, lng and zoom from the query. The coordinates are stored only
     * as a pair, and the zoom and the corrected link only together with them. A query that does
     * not parse does nothing.
     */
    public final void openNodeFromLink(String cityAndOtherParts) {
        String cityAndOtherPartsCorrected = cityAndOtherParts.replace("dash", "-");
        Map<String, String> cityAndOtherPartsMap = BitmapDecoder.parseParams(cityAndOtherPartsCorrected);
        if (cityAndOtherPartsMap != null) {

            String cityId = cityAndOtherPartsMap.get("destination");
            String nodeId = cityAndOtherPartsMap.get("node");
            String lat = cityAndOtherPartsMap.get("lat");
            String lon = cityAndOtherPartsMap.get("lng");
            String zoom = cityAndOtherPartsMap.get("zoom");

            if (lat != null && lon != null) {
                AppPreferences.instance.setStoredLatitude(Float.parseFloat(lat));
                AppPreferences.instance.setStoredLongitude(Float.parseFloat(lon));
                if (zoom != null) {
                    AppPreferences.instance.preferences.edit().putInt("stored_zoom", Integer.parseInt(zoom)).commit();
                    AppPreferences.instance.setPreference("startedFromLink", cityAndOtherPartsCorrected);
                }
            }
            AppData.getInstance().setNodeIdFromLink(nodeId);
            selectedDestinationId = cityId;
            pendingCityId = cityId;
            enterCity(cityId);
        }
    }

    /**
     * Opens the city whose id is the view's tag. cityOpeningInProgress blocks repeated taps until
     * some path clears it. From the menu, the current city reenters the city page; any other city
     * goes through the offline check and the loader.
     */
    public void goToCity(View view) {
        if (view == null) {
            return;
        }
        autoScrollActive = false;
        // Check if city opening is already in progress
        if (cityOpeningInProgress) {
            return;
        }

        // Set flag to prevent multiple clicks
        cityOpeningInProgress = true;

        boolean isInternetAvailable = NetworkUtils.isNetworkAvailable();
        view.startAnimation(AGActionBarActivity.alphaAnimation);
        String cityId = (String) view.getTag();

        if (cityId != null && !cityId.isEmpty()) {
            AppPreferences.instance.setCitySwitchFlag(false);

            if (openedFromMenu && cityId.equals(AppPreferences.instance.getDestinationIdOrNull())) {
                // reset flag
                cityOpeningInProgress = false;
                AppPreferences.instance.setSubdestinationId(null);
                Intent partnerIntent = new Intent(this,
                        HotelInfoHotelAndCityEnterActivity.class);
                partnerIntent.putExtra("showCityInUpperContainer", true);
                overridePendingTransition(0, 0);
                startActivity(partnerIntent);
            } else {
                openCityIfDataAvailable(isInternetAvailable, cityId);
            }
        } else {
            // reset flag
            cityOpeningInProgress = false;
            AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
        }
    }

    /**
     * In the grid, the tag has the form clicked_selected_previous, where previous is the index of
     * the expanded country or negative. The clicked country and its row container toggle expanded,
     * and the selected value is copied onto the items up to that container. In the list, each
     * tapped country toggles its row, and in landscape its city images are built into the strip.
     */
    @Override
    public final void onCityItemClicked(View view, String selectedTag) {
        if (showCitiesGrid) {
            if (selectedTag != null && !selectedTag.isEmpty() && gridAdapter != null) {
                try {

                    String[] split = selectedTag.split("_");
                    int firstIndex = Integer.parseInt(split[0]);
                    // With 2 columns and the tag 3_c1_0, the container after country 0 is found
                    // among positions 1–2 and closed. Positions 4–5 then receive c1 until the
                    // container after country 3 is toggled.
                    int secondIndex = Integer.parseInt(split[2]);
                    boolean sameCountry = firstIndex == secondIndex;
                    // collapse the previously expanded country
                    if (secondIndex >= 0 && !sameCountry) {
                        for (int i = secondIndex + 1; i <= secondIndex + columnCount; i++) {
                            Country country = (Country)
                                    getCountryAt(countriesMap, i);
                            if (country.itemType == 4) {
                                Country selected = (Country)
                                        getCountryAt(countriesMap, secondIndex);
                                country.expanded = false;
                                selected.expanded = false;
                                break;
                            }
                        }
                    }

                    for (int i = firstIndex + 1; i <= firstIndex + columnCount; i++) {
                        Country country = (Country)
                                getCountryAt(countriesMap, i);
                        country.selectedTag = split[1];
                        if (country.itemType == 4) {
                            Country selected = (Country)
                                    getCountryAt(countriesMap, firstIndex);
                            if (country.expanded) {
                                country.expanded = false;
                                selected.expanded = false;
                            } else {
                                country.expanded = true;
                                selected.expanded = true;
                            }
                            break;
                        }
                    }
                    // Auto scroll the selected item into view
                    countriesRecyclerView.post(new ScrollToPositionRunnable(this, firstIndex));
                    return;

                } catch (Exception exception) {
                    Logger.error(TAG, "Exception!!!", exception);
                }
            }
            return;
        }
        if (view == null) {
            return;
        }
        boolean mainClick;
        String[] split;
        String itemTag;
        int columnNumber;
        LinearLayout goToCityLLv;
        ImageView prevButton;
        ImageView nextButton;
        int orientation;
        float[] imageSizes;
        try {
            // An aux_image_number tag marks a click made by the auto scroll and is cleared here.
            // Only an untagged click stops the cycle and selects the first city.
            if (view.getTag(R.integer.aux_image_number) == null) {
                // manual click cancels autoscroll
                autoScrollActive = false;
                mainClick = true;
            } else {
                view.setTag(R.integer.aux_image_number, null);
                mainClick = false;
            }

            split = selectedTag.split("_");
            itemTag = split[1];
            // columnNumber is multiplied by k, which is always 0, so the notified position is
            // simply the country's index i.
            columnNumber = countriesMap.size();
            goToCityLLv = (LinearLayout) findViewById(R.id.goToCityLL);
            if (goToCityLLv != null) {
                goToCityLLv.setVisibility(View.GONE);
            }

            // hide pressable arrows
            prevButton = (ImageView) findViewById(R.id.prevImageButton);
            nextButton = (ImageView) findViewById(R.id.nextImageButton);
            if (prevButton != null && nextButton != null) {
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            }

            orientation = getResources().getConfiguration().orientation;
            imageSizes = getImageSizes();
        } catch (Exception exception) {
            Logger.error(TAG, "Exception!!!", exception);
            return;
        }
        try {
            int i = 0;
            for (Country country : countriesMap.values()) {
                try {
                    // Any other expanded country is collapsed and its row refreshed.
                    if (!country.countryId.equals(itemTag)) {
                        if (country.expanded) {
                            country.expanded = false;
                            for (int k = 0; k < 1; ++k) {
                                listAdapter.notifyItemChanged(columnNumber * k + i);
                            }
                        }
                    } else {
                        if (country.expanded) {
                            // Collapsing in landscape clears the images and removes the views in
                            // the strip.
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                LinearLayout imagesList = (LinearLayout) findViewById(R.id.imagesList);
                                if (imagesList != null) {
                                    for (int v = 0; v < imagesList.getChildCount(); v++) {
                                        ImageView iv = (ImageView) imagesList.getChildAt(v).findViewById(R.id.pictureIV);
                                        iv.setImageDrawable(null);
                                        iv.destroyDrawingCache();
                                    }
                                    imagesList.removeAllViews();
                                }
                            }
                            country.expanded = false;
                        } else {
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                // Scroll view to start to clear images from the bottom row
                                HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.imagesScrollView);
                                // The strip is scrolled to its start and emptied, then refilled
                                // with one item for each city of the tapped country.
                                scrollView.fullScroll(View.FOCUS_LEFT);

                                // Get the LinearLayout containing image views
                                LinearLayout rl2 = (LinearLayout) findViewById(R.id.imagesList);
                                if (rl2 != null) {
                                    for (int u = 0; u < rl2.getChildCount(); u++) {
                                        ImageView pictureView = (ImageView) rl2.getChildAt(u)
                                                .findViewById(R.id.pictureIV);
                                        pictureView.setImageDrawable(null);
                                        pictureView.destroyDrawingCache();
                                    }
                                    // Clear all image views for reuse
                                    rl2.removeAllViews();
                                }
                                LayoutInflater inflater = LayoutInflater.from(this);
                                for (int m = 0; m < country.cities.size(); m++) {
                                    City city = country.cities.get(m);
                                    View cityListItem = inflater.inflate(
                                            R.layout.city_image_list_item, null);
                                    if (m == 0) {
                                        LinearLayout layout = (LinearLayout) cityListItem.findViewById(R.id.city_containerLL);
                                        // remove top padding from the first item
                                        layout.setPadding(0, 0, 0, 0);
                                    }
                                    TextView cityName = (TextView) cityListItem.findViewById(R.id.city_nameTV);
                                    cityName.setText(city.getName());
                                    cityName.setTextSize(imageSizes[0]);
                                    ImageView iv = (ImageView) cityListItem.findViewById(R.id.pictureIV);

                                    iv.setOnClickListener(cityClickListener);
                                    // The tag countryId_index lets cityClickListener find the city
                                    // again; the third city of country x gets x_2.
                                    iv.setTag(country.countryId + "_" + m);
                                    // Images are twice as wide as they are high: 150 dp at density
                                    // 2 gives 600 × 300 pixels.
                                    iv.setLayoutParams(new LinearLayout.LayoutParams(
                                            (int) ((imageSizes[1] * AGActionBarActivity.displayMetrics.density) / 0.5F),
                                            (int) (AGActionBarActivity.displayMetrics.density * imageSizes[1])));
                                    String imgUrl = city.getLogo();
                                    if (imgUrl != null && !imgUrl.isEmpty()) {
                                        // set image to the holder
                                        BooleanHolder holder = new BooleanHolder();
                                        Drawable transitionDrawable = AppData.getInstance().getBackgroundImageByName2(imgUrl, null, iv,
                                                true, true, true, holder);
                                        if (transitionDrawable != null) {
                                            iv.setImageDrawable(transitionDrawable);
                                            // The load state is kept on the view, and the auto
                                            // scroll waits until it reads "loaded".
                                            iv.setTag(R.integer.load_image_number, holder.value ? "notLoaded" : "loaded");
                                        }
                                    }

                                    if (rl2 != null) {
                                        rl2.addView(cityListItem);
                                    }

                                    ImageView teView = (ImageView) cityListItem.findViewById(R.id.white_contur_IV);
                                    float textSize = getResources().getDimension(R.dimen.tile_height);
                                    // The white outline covers the image plus the tile_height text
                                    // area. It is shown only on the selected city.
                                    teView.setLayoutParams(new FrameLayout.LayoutParams(
                                            (int) ((imageSizes[1] * AGActionBarActivity.displayMetrics.density) / 0.5F),
                                            (int) (AGActionBarActivity.displayMetrics.density * imageSizes[1]) + (int) textSize));
                                    teView.setVisibility(View.GONE);
                                    // A manual click selects the first city: its name turns bold
                                    // and 2 sp larger, it gets the outline, its logo becomes the
                                    // background, and its id becomes the go-to-city tag.
                                    if (mainClick && m == 0 && goToCityLLv != null) {
                                        if (openedFromMenu || AGActionBarActivity.deviceSizeClass == 2) {
                                            goToCityLLv.setVisibility(View.VISIBLE);
                                        }

                                        // select the first city of the country
                                        cityName.setTypeface(null, Typeface.BOLD);
                                        cityName.setTextSize(imageSizes[0] + 2);
                                        cityName.invalidate();
                                        teView.setVisibility(View.VISIBLE);

                                        setBackgroundImage(city.getLogo());

                                        TextView cityNameTV = (TextView) findViewById(R.id.selected_city_nameTV);
                                        if (cityNameTV != null) {
                                            cityNameTV.setText(city.getName());

                                            // On deviceSizeClass 0, the name is 32 sp, or 22 sp
                                            // when longer than 24 letters, and it may use the
                                            // screen width minus 270 dp; at density 2, a 720-pixel
                                            // screen leaves 180 pixels. Screens under 340 dp high
                                            // use 26 or 20 sp and drop the row's bottom margin.
                                            if (AGActionBarActivity.deviceSizeClass == 0) {
                                                int letters = 24;
                                                float textSize1 = 32;
                                                if (city.getName().length() > letters) {
                                                    textSize1 = 22;
                                                }
                                                int screenWidth = AGActionBarActivity.displayMetrics.widthPixels;
                                                float floatAddition = (40F * AGActionBarActivity.displayMetrics.density) +
                                                        (220F * AGActionBarActivity.displayMetrics.density) +
                                                        (10F * AGActionBarActivity.displayMetrics.density);
                                                int addition = (int) floatAddition;
                                                cityNameTV.setMaxWidth(screenWidth - addition);
                                                float screenHeight = AGActionBarActivity.displayMetrics.heightPixels / AGActionBarActivity.displayMetrics.density;
                                                if (screenHeight < 340F) {
                                                    textSize1 = 26;
                                                    if (city.getName().length() > letters) {
                                                        textSize1 = 20;
                                                    }
                                                    // here decrease bottom margin
                                                    ViewGroup.LayoutParams layoutParams = goToCityLLv.getLayoutParams();
                                                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                                                        ViewGroup.MarginLayoutParams marginLayoutParams =
                                                                (ViewGroup.MarginLayoutParams) layoutParams;
                                                        marginLayoutParams.bottomMargin = 0;
                                                    }
                                                }
                                                cityNameTV.setTextSize(textSize1);
                                            } else {
                                                // deviceSizeClass 1 uses 38 or 28 sp and reserves
                                                // 396 dp for the other elements.
                                                if (AGActionBarActivity.deviceSizeClass == 1) {
                                                    int letters = 24;
                                                    float textSize1 = 38;
                                                    if (city.getName().length() > letters) {
                                                        textSize1 = 28;
                                                    }
                                                    cityNameTV.setTextSize(textSize1);
                                                    int screenWidth = AGActionBarActivity.displayMetrics.widthPixels;
                                                    float floatAddition = (46F * AGActionBarActivity.displayMetrics.density) +
                                                            (340F * AGActionBarActivity.displayMetrics.density) +
                                                            (10F * AGActionBarActivity.displayMetrics.density);
                                                    int addition = (int) floatAddition;
                                                    cityNameTV.setMaxWidth(screenWidth - addition);
                                                }
                                            }
                                        }

                                        goToCityLLv.setTag(city.getId());
                                    }
                                }
                                // apply changes after all processing
                                if (rl2 != null && rl2.getChildCount() > 2) {
                                    // The arrows appear only when the strip holds more than two
                                    // images.
                                    if (prevButton != null && nextButton != null) {
                                        prevButton.setVisibility(View.VISIBLE);
                                        nextButton.setVisibility(View.VISIBLE);
                                        prevButton.setOnClickListener(new PreviousImageClickListener(scrollView));
                                        nextButton.setOnClickListener(new NextImageClickListener(scrollView));
                                    }
                                }
                                // Clearing the flag tells the auto scroll that the country click
                                // has finished.
                                if (clickFromAutoScroll != null) {
                                    clickFromAutoScroll.compareAndSet(true, false);
                                }
                            } else {
                                try {
                                    Integer.parseInt(split[0]);
                                } catch (Exception exception) {
                                    Logger.error(TAG, "Exception!!!", exception);
                                }
                            }
                            country.expanded = true;
                        }
                        for (int k = 0; k < 1; ++k) {
                            listAdapter.notifyItemChanged(columnNumber * k + i);
                        }
                    }
                } catch (Exception exception) {
                    Logger.error(TAG, "Exception!!!", exception);
                }
                i++;
            }
        } catch (Exception exception) {
            Logger.error(TAG, "Exception!!!", exception);
        }
    }

    /**
     * Chooses the partner to open. If a first-download partner is stored, it is used, with the
     * destination from field 5 of its record. Otherwise the partner whose field 4 time sorts last
     * under PartnerHistoryDateComparator is used. It opens in the partner loader, or the animated
     * intro opens when no partner with a city is found.
     */
    public final void storeHotelPartnersFromMap(Map<String, String> partnersData) {
        // get preference for hotel id
        String currentPartnerId = AppPreferences.instance.getFirstDownloadPartner();
        String destinationId = null;
        if (currentPartnerId != null) {
            String partnerDataString = partnersData.get(currentPartnerId);
            if (partnerDataString != null) {
                String[] split = partnerDataString.split("@@");
                destinationId = split[5];
            }

        } else {
            // build sorted list of partners
            List<PartnerHistoryData> partnerHistoryDataList = new ArrayList<>();
            Set<String> keySet = partnersData.keySet();
            for (String partnerId : keySet) {
                String s = partnersData.get(partnerId);
                if (s != null) {
                    String[] split = s.split("@@");
                    PartnerHistoryData phd = new PartnerHistoryData();
                    phd.setId(partnerId);
                    long timeInMillis = Long.parseLong(split[4]);
                    phd.setHotelLoadDate(timeInMillis);
                    String partnerCityId = split[5];
                    phd.setCityId(partnerCityId);
                    partnerHistoryDataList.add(phd);
                }
            }
            Collections.sort(partnerHistoryDataList, PartnerHistoryDateComparator.instance);

            if (partnerHistoryDataList.size() > 0) {
                // The sorted list is reversed so that the entry that sorted last comes first.
                Collections.reverse(partnerHistoryDataList);
                currentPartnerId = partnerHistoryDataList.get(0).getId();
                destinationId = partnerHistoryDataList.get(0).getCityId();
            } else {
                currentPartnerId = null;
                destinationId = null;
            }

        }
        if (currentPartnerId != null && destinationId != null) {
            openPartnerLoader(destinationId, currentPartnerId);

        } else {
            openActivity(".AnimatedIntroActivity", null);
            overridePendingTransition(0, R.anim.alpha_disappear);
            finish();
        }
    }

    /**
     * For a registered user, or offline, shows the cities from placesCache.json at once. Online
     * and not after a restore, it also refreshes the cache in the background as
     * "PUT_ONLY_IN_CASH". With no cache, it fetches the cities through Rx when online or waits for
     * the network when offline. An online user without an account is first registered as "R_A",
     * whose result calls this method again.
     */
    public final void loadCityList() {
        String token = HotelInfoPreferences.getToken();
        int i = 0;
        if (!token.isEmpty() && !HotelInfoPreferences.getUserId().isEmpty()
                || !NetworkUtils.isNetworkAvailable()) {
            // load cities
            AppPreferences.instance.preferences.getBoolean("is_subscribed_on_all_personal_notifications", false);
            AppPreferences.instance.getHotelId();

            // set scan code text for small devices
            try {
                // In portrait, the buttons are resized by device class and mode. In landscape,
                // only the map button is resized, and only when opened from the menu.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (openedFromMenu || showCitiesGrid) {
                        CardView button = (CardView) findViewById(R.id.buttonShowOnMapCV);
                        if (button != null) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                                    button.getLayoutParams();
                            layoutParams.weight = 1.F;
                            TextView textViewInButton = (TextView) findViewById(R.id.buttonShowOnMapTV);
                            if (AGActionBarActivity.deviceSizeClass == 0) {
                                textViewInButton.setTextSize(18F);
                            }
                            if (AGActionBarActivity.deviceSizeClass == 1) {
                                textViewInButton.setTextSize(24F);
                            }
                            if (AGActionBarActivity.deviceSizeClass == 2) {
                                textViewInButton.setTextSize(26F);
                            }
                        }
                    } else {
                        if (AGActionBarActivity.deviceSizeClass == 0) {
                            CardView button = (CardView) findViewById(R.id.buttonPleaseScanCV);
                            if (button != null) {
                                TextView textViewInButton = (TextView) findViewById(R.id.buttonPleaseScanTV);
                                String qr_code_scan_title_4 = getResources().getString(R.string.qr_code_scan_title_4);
                                // On small devices, scan labels longer than 39 characters shrink
                                // to 12 sp.
                                if (qr_code_scan_title_4.length() > 39) {
                                    textViewInButton.setTextSize(12F);
                                }
                                textViewInButton.setText(qr_code_scan_title_4);
                                textViewInButton.invalidate();
                            }
                        } else if (AGActionBarActivity.deviceSizeClass == 1) {
                            CardView button = (CardView) findViewById(R.id.buttonPleaseScanCV);
                            if (button != null) {
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                                        button.getLayoutParams();
                                // On normal devices the scan button gets weight 0.66.
                                layoutParams.weight = 0.66F;
                                button.invalidate();
                            }
                        }
                    }
                } else {
                    CardView button = (CardView) findViewById(R.id.buttonShowOnMapCV);
                    if (openedFromMenu) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                                button.getLayoutParams();
                        int displayHeight = AGActionBarActivity.displayMetrics.heightPixels;
                        // In landscape from the menu, the map button is half the screen height
                        // wide, or the height divided by 1.5 on large devices; a 1080-pixel height
                        // gives 540 or 720.
                        layoutParams.width = displayHeight / 2;
                        if (AGActionBarActivity.deviceSizeClass == 2) {
                            layoutParams.width = (int) (displayHeight / 1.5F);
                        }
                        button.invalidate();
                        TextView textViewInButton = (TextView) findViewById(R.id.buttonShowOnMapTV);
                        if (AGActionBarActivity.deviceSizeClass == 0) {
                            textViewInButton.setTextSize(16F);
                        }
                        if (AGActionBarActivity.deviceSizeClass == 1) {
                            textViewInButton.setTextSize(22F);
                        }
                        if (AGActionBarActivity.deviceSizeClass == 2) {
                            textViewInButton.setTextSize(26F);
                        }
                        textViewInButton.invalidate();
                    }

                }
            } catch (Exception exception) {
                Logger.error(TAG, "Exception!!!", exception);
            }
            // coordinates of the country markers
            countryCoordinates.put("5819922c45cee35a781ed0bf", new LatLng(39.533641, -4.934691)); // ES
            countryCoordinates.put("5819922c45cee35a781ed0c0", new LatLng(40.225650, -8.050795)); // PT
            countryCoordinates.put("5819922c45cee35a781ed0be", new LatLng(42.850719, 12.464282)); // IT
            countryCoordinates.put("5819922c45cee35a781ed0bd", new LatLng(46.754097, 1.7623046)); // FR
            countryCoordinates.put("5819922c45cee35a781ed0ca", new LatLng(39.198165, 34.797070)); // TR
            countryCoordinates.put("5819922c45cee35a781ed0c3", new LatLng(55.329144, 37.661132)); // RU
            countryCoordinates.put("5819922c45cee35a781ed0c2", new LatLng(51.191875, 10.559257)); // DE
            countryCoordinates.put("5819922c45cee35a781ed0c1", new LatLng(47.419324, 13.182861)); // AT
            countryCoordinates.put("5819922c45cee35a781ed0c4", new LatLng(52.634938, 5.520168)); // NL
            countryCoordinates.put("5819922c45cee35a781ed0c8", new LatLng(55.769042, 10.419892)); // DK
            countryCoordinates.put("5819922c45cee35a781ed0c5", new LatLng(49.940166, 15.404958)); // CZ
            countryCoordinates.put("58199654b9f86b37c18b5981", new LatLng(46.915621, 8.193110)); // CH

            File citiesFile = new File(
                    NetworkUtils.getStoragePath() + File.separator + "placesCache.json");
            // A cached file is used before any fresh fetch, so the list appears without waiting.
            // This read and the cache write in CitiesFetchTask both hold AppData.CITIES_MONITOR,
            // so a half-written file is never parsed.
            if (citiesFile.exists()) {
                try {
                    synchronized (AppData.CITIES_MONITOR) {
                        FileInputStream is = new FileInputStream(citiesFile);
                        CitiesContainer citiesContainer = ResourceProvider.getInstance().parseJson(
                                is, CitiesContainer.class);

                        // The cached container goes through the normal "placesRequest" path, which
                        // builds the list.
                        onPostExecute(new ResponseHolder<Object>(citiesContainer), "placesRequest");
                    }
                    // refresh the cached cities
                    if (!wasInstanceSaved && NetworkUtils.isNetworkAvailable()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("{\"withDestinationIds\": [");
                        Map<String, String> scannedCitiesData = AppPreferences.instance.getStringMap("scannedCities");
                        for (String key : scannedCitiesData.keySet()) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append("\"").append(key).append("\"");
                            i++;
                        }
                        sb.append("], \"getActive\":\"true\"}");

                        executeTaskInParallel(new CitiesFetchTask(), sb.toString(), "PUT_ONLY_IN_CASH");
                    }
                } catch (Exception exception) {
                    Logger.error(TAG, "Exception!!!", exception);
                }

            } else if (NetworkUtils.isNetworkAvailable()) {
                StringBuilder sb = new StringBuilder();
                sb.append("{\"withDestinationIds\": [");
                Map<String, String> scannedCitiesData = AppPreferences.instance.getStringMap("scannedCities");
                for (String key : scannedCitiesData.keySet()) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("\"").append(key).append("\"");
                    i++;
                }
                sb.append("], \"getActive\":\"true\"}");
                // Without a cache, the request runs on the io scheduler, and PlacesCacheObserver
                // handles its result on the main thread.
                CitiesRequestTask task = new CitiesRequestTask(sb);
                Observable<ResponseHolder<CitiesContainer>> citiesTaskObservable
                        = Observable.fromCallable(task);

                citiesTaskObservable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new PlacesCacheObserver(this));
            } else {

                // try to open from cache
                synchronized (AppData.CITIES_MONITOR) {
                    // The file is checked again under the lock in case a fetch has written it
                    // since. If it is still missing, the page waits for the network.
                    File citiesFileFromCache = new File(
                            NetworkUtils.getStoragePath() + File.separator + "placesCache.json");
                    if (citiesFileFromCache.exists()) {
                        try {
                            AGActionBarActivity.showToast(getString(R.string.network_unavailable));
                            FileInputStream is = new FileInputStream(citiesFileFromCache);
                            CitiesContainer citiesContainer = ResourceProvider.getInstance().parseJson(
                                    is, CitiesContainer.class);

                            onPostExecute(new ResponseHolder<Object>(citiesContainer), "placesRequest");
                        } catch (Exception exception) {
                            Logger.error(TAG, "Exception!!!", exception);
                        }
                        return;
                    }
                }

                // turn app into wait state
                showWaitForInternet();
            }
            return;
        }
        // account was not created
        String deviceId = NetworkUtils.getDeviceId();
        // Registration clears pendingCityId and the scan flag, so its result loads the list.
        if (deviceId != null) {
            DeviceForm deviceForm = new DeviceForm(deviceId);
            isAuthInProgress = true;
            qrScanAfterLogin = false;
            pendingCityId = null;
            executeTask(new RegisterAnonymTask(), deviceForm, "R_A");
        } else {
            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Swaps the main page for the wait view and shrinks the splash to 100 dp on screens under 340
     * dp wide. It then starts WaitForNetworkTask under a fresh tag taken from uptime, and
     * onAsyncTaskResult continues once the task reports back.
     */
    public final void showWaitForInternet() {
        LinearLayout waitLayout = (LinearLayout) findViewById(R.id.waitForInternetLL);
        if (waitLayout != null) {
            waitLayout.setVisibility(View.VISIBLE);
        }
        RelativeLayout mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRL);
        if (mainRelativeLayout != null) {
            mainRelativeLayout.setVisibility(View.GONE);
        }

        // change green splash logo size in case of small display
        float backlightDisplayWidth = AGActionBarActivity.displayMetrics.widthPixels / AGActionBarActivity.displayMetrics.density;

        if (backlightDisplayWidth < 340F) {
            ImageView layout = (ImageView) findViewById(R.id.splashImage);
            if (layout != null) {
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        (int) (100 * AGActionBarActivity.displayMetrics.density),
                        (int) (100 * AGActionBarActivity.displayMetrics.density));
                layoutParams.setMargins(0, (int) (24 * AGActionBarActivity.displayMetrics.density)
                        , 0, (int) (10 * AGActionBarActivity.displayMetrics.density));
                layout.setLayoutParams(layoutParams);
            }
        }

        waitTaskTag = "" + SystemClock.uptimeMillis();
        WaitForNetworkTask task = new WaitForNetworkTask(waitTaskTag);
        task.execute(new String[0]);
    }

    /**
     * Continues startup once the network returns. If the intro was never shown, it opens the
     * intro. Otherwise, for a message of the form prefix-tag that matches waitTaskTag, it runs the
     * first-run fetch or loads the city list. With waitTaskTag 12345, the message must split on
     * "-" into exactly two parts, the second being 12345.
     */
    @Override
    @OnEvent
    public void onAsyncTaskResult(TaskResult taskResult) {
        super.onAsyncTaskResult(taskResult);
        String taskIdentifier = taskResult.message;
        if (taskIdentifier.contains("Executed TaskWaitForNetwork")) {
            // check - if this is a first run - show intro
            boolean introShown = AppPreferences.instance.preferences.getStringSet("intro_files_set", new HashSet<String>())
                    .contains(".hotels.HotelInfoStartPageActivity");
            int i = 0;
            if (!introShown) {
                // The same hand-off to the intro as in routeStartup, including the cut web link.
                Intent activityIntent = new Intent(this, HotelInfoIntroActivity.class);
                Bundle extras = new Bundle();
                extras.putString("activityClassName", ".hotels.HotelInfoStartPageActivity");
                extras.putBoolean("isFromMenu", openedFromMenu);
                // check data string
                if (getIntent() != null && getIntent().getDataString() != null) {
                    String uriString = getIntent().getDataString();
                    if ((uriString.contains("site-one.example") || uriString.contains("site-two.example")
                            || uriString.contains("site-three.example")) && uriString.contains("app")) {
                        try {
                            extras.putString("dataStringStoredInIntro", getIntent().getDataString().replaceFirst("(\\?[^-]*)-.*", "$1"));
                        } catch (Exception e) {
                            // nothing
                        }
                    }
                }
                activityIntent.putExtras(extras);
                activityIntent.setData(getIntent().getData());
                startActivity(activityIntent);
                finish();
                overridePendingTransition(0, 0);
            } else {
                String[] split = taskIdentifier.split("-");
                if (split.length == 2 && split[1].equals(waitTaskTag)) {
                    // The first-run flag, left set while offline, selects the first-run fetch.
                    // Unlike in routeStartup, an empty scanned set sends an empty list here,
                    // though the fixed destination is still entered.
                    if (AppPreferences.instance.preferences.getBoolean("is_first_run", true)) {
                        AppPreferences.instance.setFirstRun(false);

                        StringBuilder sb = new StringBuilder();
                        sb.append("{\"withDestinationIds\": [");
                        Map<String, String> scannedCitiesData = AppPreferences.instance.getStringMap("scannedCities");
                        for (String key : scannedCitiesData.keySet()) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append("\"").append(key).append("\"");
                            i++;
                        }

                        sb.append("], \"getActive\":\"true\"}");
                        selectedDestinationId = "550000ec0b75baa0b365dad9";
                        executeTaskInParallel(new CitiesFetchTask(), sb.toString(), "PUT_ONLY_IN_CASH_AND_GO_TO_CITY_HOTEL");

                    } else {
                        loadCityList();
                    }
                }
            }
        }

    }

    /**
     * When online and registered, opens the scanner. Otherwise it registers first with
     * qrScanAfterLogin set, so the "R_A" result opens the scanner.
     */
    public void onClickQrCodeScan(View view) {
        if (NetworkUtils.isNetworkAvailable()) {
            if (!HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty()) {
                // open QR scan
                Intent partnerIntent = new Intent(this, HotelInfoQRScanActivity.class);
                startActivity(partnerIntent);
            } else {
                // open QR scan after login
                String deviceId = NetworkUtils.getDeviceId();
                if (deviceId != null) {
                    DeviceForm deviceForm = new DeviceForm(deviceId);
                    isAuthInProgress = true;
                    qrScanAfterLogin = true;
                    executeTask(new RegisterAnonymTask(), deviceForm, "R_A");
                } else {
                    AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
                }
            }
        } else {
            AGActionBarActivity.showToast(getString(R.string.network_unavailable));
        }
    }

    /**
     * Shows the map overlay with fresh markers. Offline, it opens only for a stored city whose
     * view mode in citiesViewMode is "100". The zoom then picks country markers below 7 and city
     * markers from 7 up.
     */
    public void onClickShowMap(View view) {
        if (mapView != null) {
            if (!NetworkUtils.isNetworkAvailable()) {
                String cityId = AppPreferences.instance.getDestinationIdOrNull();
                Map<String, String> citiesViewModes = AppPreferences.instance.getStringMap("citiesViewMode");
                if (cityId == null) {
                    AGActionBarActivity.showToast(getResources().
                            getString(R.string.network_unavailable));
                    return;
                }
                if (citiesViewModes.get(cityId) == null || !citiesViewModes.get(cityId).equals("100")) {
                    AGActionBarActivity.showToast(getResources().
                            getString(R.string.network_unavailable));
                    return;
                }
            }

            listVisible = false;
            RelativeLayout mapRL = (RelativeLayout) findViewById(R.id.mapRL);
            if (mapRL != null) {
                mapRL.setVisibility(View.VISIBLE);
            }
            mapView.removeCityMarkers();
            mapView.removeCountryMarkers();

            mapView.setPause(false);

            // country markers when zoomed out, city markers otherwise
            if (mapView.getZoom() < 7) {
                addCountryMarkers();
            } else {
                addCityMarkers();
            }
        }
    }

    /**
     * Cancels the dialog held by DialogFactory so it is not left open on a destroyed page. When
     * opened from the menu, it also clears the subdestination.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.dialog;
        if (dialog != null) {
            dialog.cancel();
        }
        if (openedFromMenu) {
            // remove current city to load the actual one
            AppPreferences.instance.setSubdestinationId(null);
        }
        // Stops the destination map's refresh timer, which nothing else stops for this screen.
        if (mapView != null && mapView.mapView != null)
            mapView.mapView.onPause();
    }

    /**
     * Each start clears cityOpeningInProgress so a city can be tapped again after returning. It
     * also hides the service list and may open the map once.
     */
    @Override
    public final void onStart() {
        super.onStart();

        cityOpeningInProgress = false;

        hideServiceList();

        // open map after starting
        if (AppPreferences.instance.getDestinationIdOrNull() == null && showMapOnStart) {
            onClickShowMap(null);
        }
        showMapOnStart = false;
    }

    /**
     * List mode only. Cycles through the countries from startPosition, opening each one and
     * clicking its city images one after another. It runs until the user touches the strip or a
     * city grid, or the page stops. Each step reposts itself after 100 ms to 3 s, depending on
     * what it is waiting for.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void startAutoScroll(final int startPosition) {
        if (showCitiesGrid) {
            return;
        }
        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.imagesScrollView);

        if (scrollView != null) {
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    autoScrollActive = false;
                    return false;
                }
            });
        }

        autoScrollActive = true;
        final int finalOrientation = getResources().getConfiguration().orientation;
        final Handler autoScrollHandler = new Handler();

        autoScrollHandler.postDelayed(new Runnable() {

            // The count is taken at start, so countries added later are not visited.
            final int countriesCount = countriesMap.size();
            // country index that is expanded
            int position = startPosition;
            int index = 0;
            // Positions whose country was opened in the current round. A country is clicked once,
            // and then its images are stepped through.
            final Set<Integer> visitedPositions = new HashSet<>();
            final LinearLayout imagesContainerLL =
                    (LinearLayout) HotelInfoStartPageActivity.this.findViewById(R.id.containerLL);
            int lastImageX = 0;
            int lastScrollingWidth = 0;
            int itemHeight = 100;
            int rowHeight = 0;
            boolean firstEntry = true;
            boolean previousWasLoaded = true;

            @Override
            public void run() {
                try {
                    if (!autoScrollActive) {
                        // interrupted by user
                        return;
                    }
                    // A country not yet opened is clicked as an auto-scroll click. When its row is
                    // not bound, the list scrolls one item height and the step repeats.
                    if (!visitedPositions.contains(position)) {
                        CountryListAdapter.ViewHolder countryViewHolder = (CountryListAdapter.ViewHolder)
                                countriesRecyclerView.findViewHolderForAdapterPosition(position);

                        if (countryViewHolder != null) {
                            itemHeight = countryViewHolder.cellView.getHeight();

                            // click on country
                            index = 0;
                            lastImageX = 0;
                            lastScrollingWidth = 0;
                            clickFromAutoScroll.compareAndSet(false, true);
                            countryViewHolder.itemView.setTag(R.integer.aux_image_number,
                                    "clickFromAutoScroll");
                            countryViewHolder.itemView.callOnClick();
                            // Beyond the fourth country, the first pass scrolls one more item
                            // height.
                            if (position > 3 && firstEntry) {
                                countriesRecyclerView.smoothScrollBy(0, itemHeight);
                            }
                            if (scrollView != null) {
                                scrollView.fullScroll(View.FOCUS_LEFT);
                            }
                            visitedPositions.add(position);
                        } else {
                            // scroll until the country becomes visible
                            countriesRecyclerView.smoothScrollBy(0, itemHeight);
                        }
                        autoScrollHandler.postDelayed(this, 100L);
                        return;
                    }
                    // Waits in 500 ms steps until onCityItemClicked clears the flag.
                    if (clickFromAutoScroll.get()) {
                        // the click on the country is still being processed
                        autoScrollHandler.postDelayed(this, 500L);
                        return;
                    }

                    if (finalOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        LinearLayout imagesList = (LinearLayout) HotelInfoStartPageActivity.this
                                .findViewById(R.id.imagesList);
                        if (scrollView != null && imagesList != null) {
                            if (index < imagesList.getChildCount()) {
                                View rl2 = imagesList.getChildAt(index);

                                if (rl2 == null) {
                                    return;
                                }

                                ImageView iv = (ImageView) rl2.findViewById(R.id.pictureIV);
                                if (iv == null) {
                                    return;
                                }
                                // check image is loaded
                                boolean imageWasLoaded = (iv.getTag(R.integer.load_image_number) != null
                                        && iv.getTag(R.integer.load_image_number) instanceof String
                                        && ((String) iv.getTag(R.integer.load_image_number)).equals("loaded"));
                                // An image that is still loading is retried every second.
                                if (!imageWasLoaded) {
                                    // wait a sec
                                    autoScrollHandler.postDelayed(this, 1000L);
                                    return;
                                }
                                int widthOfCurrentlySelectedContainer = rl2.getWidth();

                                // align with left border
                                if (index == 0) {
                                    scrollView.fullScroll(View.FOCUS_LEFT);
                                }

                                // scroll the row when the image does not fit
                                if (imagesContainerLL.getWidth() < (lastScrollingWidth + widthOfCurrentlySelectedContainer)) {
                                    // Scrolls the strip when the next image would overflow. With a
                                    // 1000-pixel strip and 400-pixel images, the third image moves
                                    // it to 240 (800 + 440 − 1000) and the fourth to 640.
                                    int remainingWidth = lastScrollingWidth + (int) (rl2.getWidth() * 1.1F)
                                            - imagesContainerLL.getWidth();
                                    int scrollDiff = remainingWidth - lastImageX;
                                    lastImageX += scrollDiff;
                                    ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollX", lastImageX);
                                    animator.setDuration(800L);
                                    animator.start();
                                }

                                // update expected image overflow value
                                lastScrollingWidth += widthOfCurrentlySelectedContainer;
                                // The tag marks the click as automatic, so cityClickListener
                                // highlights the city without opening it.
                                iv.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
                                iv.callOnClick();
                                index++;
                                // Each image stays selected for 3 seconds.
                                autoScrollHandler.postDelayed(this, 3000L);
                                return;
                            }
                            // go to the next country
                            visitedPositions.remove(position);
                            // After the last image the round moves on, wrapping from the last
                            // country back to the first.
                            if (position >= countriesCount - 1) {
                                position = 0;
                                countriesRecyclerView.scrollToPosition(0);
                            } else {
                                countriesRecyclerView.scrollToPosition(position);
                                position++;
                            }
                            autoScrollHandler.postDelayed(this, 500L);
                            return;
                        }
                        // In landscape without the strip, the cycle stops.
                        autoScrollActive = false;
                        return;
                    }
                    CountryListAdapter.ViewHolder countryViewHolder = (CountryListAdapter.ViewHolder)
                            countriesRecyclerView.findViewHolderForAdapterPosition(position);
                    // In portrait, a country row that is not bound, or has no city groups, ends
                    // the cycle.
                    if (countryViewHolder == null
                            || (countryViewHolder.leftColumnGroup == null && countryViewHolder.rightColumnGroup == null)) {
                        autoScrollActive = false;
                        return;
                    }
                    if (countryViewHolder.rightColumnGroup != null) {
                        // Touching the two-column grid stops the cycle, just like touching the
                        // strip.
                        countryViewHolder.rightColumnGroup.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                autoScrollActive = false;
                                return false;
                            }
                        });
                    }
                    if (index < countryViewHolder.country.cities.size()) {
                        // take the child and emulate the click
                        View requiredViewV = null;
                        if (countryViewHolder.leftColumnGroup != null) {
                            // use single holder
                            requiredViewV = countryViewHolder.leftColumnGroup.getChildAt(index);
                        } else {
                            // use two - column grid
                            int rowPosition = index / 2;
                            // Index i sits in row i / 2, as the left child for even i and the
                            // right child for odd i; index 3 is the right child of row 1.
                            LinearLayout rowLL = (LinearLayout) countryViewHolder.rightColumnGroup
                                    .getChildAt(rowPosition);
                            if (rowLL != null) {
                                if ((index + 2) % 2 == 0) {
                                    requiredViewV = rowLL.getChildAt(0);
                                    rowHeight = rowLL.getHeight();
                                    rowHeight += (int) getResources().getDimension(R.dimen.margin_3);
                                    // On each new row, the list scrolls by one row plus margin_3,
                                    // except for the first rows of the first two countries; on the
                                    // first entry it scrolls half a row more. It scrolls only
                                    // after the previous image had loaded.
                                    if (!(position == 0 && index < 4) && !(position == 1 && index < 2)) {
                                        if (previousWasLoaded) {
                                            int scrollingHeight = rowHeight;
                                            if (index == 0 && firstEntry) {
                                                scrollingHeight += rowHeight / 2;
                                            }
                                            countriesRecyclerView.smoothScrollBy(0, scrollingHeight);
                                        }
                                    }
                                    if (firstEntry) {
                                        firstEntry = false;
                                    }
                                } else {
                                    requiredViewV = rowLL.getChildAt(1);
                                }
                            }
                        }

                        if (requiredViewV == null) {
                            return;
                        }

                        ImageView iv = (ImageView) requiredViewV.findViewById(R.id.pictureIV);
                        if (iv == null) {
                            return;
                        }

                        // check image is loaded
                        previousWasLoaded = (iv.getTag(R.integer.load_image_number) != null
                                && iv.getTag(R.integer.load_image_number) instanceof String
                                && ((String) iv.getTag(R.integer.load_image_number)).equals("loaded"));

                        if (!previousWasLoaded) {
                            // wait a sec
                            autoScrollHandler.postDelayed(this, 1000L);
                            return;
                        }

                        iv.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
                        iv.callOnClick();
                        index++;
                        autoScrollHandler.postDelayed(this, 3000L);
                        return;
                    }
                    // go to the next country
                    visitedPositions.remove(position);
                    // The finished country's grid is emptied, releasing its images, before the
                    // next country starts.
                    ViewGroup imagesList = countryViewHolder.rightColumnGroup;
                    if (imagesList != null) {
                        for (int u = 0; u < imagesList.getChildCount(); u++) {
                            ImageView pictureView = (ImageView) imagesList.getChildAt(u)
                                    .findViewById(R.id.pictureIV);
                            pictureView.setImageDrawable(null);
                            pictureView.destroyDrawingCache();
                        }
                        // Clear all image views for reuse
                        imagesList.removeAllViews();
                    }
                    if (position >= countriesCount - 1) {
                        position = 0;
                        countriesRecyclerView.scrollToPosition(0);
                    } else {
                        position++;
                        // Position 1 is not scrolled to; only later positions are.
                        if (position > 1) {
                            countriesRecyclerView.scrollToPosition(position);
                        }
                    }
                    autoScrollHandler.postDelayed(this, 500L);
                } catch (Exception exception) {
                    // Any error ends the cycle.
                    Logger.error(TAG, "Exception!!!", exception);
                    autoScrollActive = false;
                }
            }
        }, 1000L);
    }

    /**
     * Collects the views below v. A non-group gives a list containing only itself. A group gives,
     * for each child, the group followed by the child's collection, so a group g with leaves a and
     * b yields g, a, g, b.
     */
    public final ArrayList<View> collectChildViews(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            viewArrayList.addAll(collectChildViews(child));

            result.addAll(viewArrayList);
        }

        return result;
    }

    /**
     * Returns the value at the given insertion position by copying the keys into an array on every
     * call, so each lookup takes time linear in the map size. A position outside the map throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Object getCountryAt(LinkedHashMap map, int indexValue) {
        return map.get(map.keySet().toArray()[indexValue]);
    }

    /**
     * The pair is {text size in sp, image height in dp}: 14 and 80 on small devices, or 12 and 70
     * there below 340 dp of height; 20 and 150 on class 1; 22 and 200 otherwise.
     */
    public final float[] getImageSizes() {
        // returns text size and icon size for the city images
        if (AGActionBarActivity.deviceSizeClass == 0) {
            float[] sizes = {14.0F, 80.0F};
            float screenHeight = AGActionBarActivity.displayMetrics.heightPixels / AGActionBarActivity.displayMetrics.density;
            if (screenHeight < 340F) {
                sizes[0] = 12.0F;
                sizes[1] = 70.0F;
            }
            return sizes;
        }
        if (AGActionBarActivity.deviceSizeClass == 1) {
            return new float[]{20.0F, 150.0F};
        }
        return new float[]{22.0F, 200.0F};
    }

    /**
     * Builds a 10-letter lowercase name for the background HandlerThreads. nextFloat is below 1,
     * so each offset stays within 0–25, that is 'a' to 'z'.
     */
    public final String randomThreadName() {
        Random random = new Random();
        final int maxThreadNameSize = 10;
        StringBuilder sb = new StringBuilder(maxThreadNameSize);
        for (int i = 0; i < maxThreadNameSize; i++) {
            // randomly select the next letter
            sb.append((char) ('a' + (int) (random.nextFloat() * 26)));
        }
        return sb.toString();
    }

    /**
     * Replaces this page with the partner loader for the given city and hotel, without animation.
     */
    public final void openPartnerLoader(String cityId, String partnerId) {
        Intent partnerIntent = new Intent(this,
                HotelInfoStartPageLoadPartnerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("heightOfWelcomeLL", 0);
        bundle.putString("destinationIdFromWebLink", cityId);
        bundle.putString("partnerIdFromWebLink", partnerId);
        partnerIntent.putExtras(bundle);
        startActivity(partnerIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Opens the partner loader for the fixed destination with an empty hotel id. The sub-partner
     * city and hotel are added only when both are known.
     */
    public final void openSubPartnerLoader(String cityId, String partnerId) {
        Intent partnerIntent = new Intent(this,
                HotelInfoStartPageLoadPartnerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("heightOfWelcomeLL", 0);
        bundle.putString("destinationIdFromWebLink", "550000ec0b75baa0b365dad9");
        bundle.putString("partnerIdFromWebLink", "");
        if (cityId != null && partnerId != null) {
            bundle.putString("subPartnerCityId", cityId);
            bundle.putString("subPartnerHotelId", partnerId);
        }
        partnerIntent.putExtras(bundle);
        startActivity(partnerIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Adds a marker for every city except the excluded id. A city that fails to add is skipped.
     */
    public final void addCityMarkers() {
        List<City> cities = AppData.getInstance().getCitiesInfo();
        for (City city : cities) {
            try {
                if (city.getId().equals("6013cb190c0ab3a3829adfdc")) {
                    continue;
                }
                mapView.addCityMarker(city);
            } catch (Exception exception) {
                // ignore
            }

        }

    }

    /**
     * Stores the footprint from the link, then opens the visitors screen.
     */
    public final void storeFootprint(String cityAndOtherParts) {
        FootprintHelper.storeFootprintQR(cityAndOtherParts);
        openVisitors();
    }

    /**
     * After restoring dashes, reads the city from the second "_"-separated field and the point
     * from the fourth; destination_c1_poi_p7 gives c1 and p7. The point is then stored and its
     * city entered.
     */
    public final void openPoiFromLink(String cityAndOtherParts) {
        String poiWithUnderscore = cityAndOtherParts.replace("dash", "-");
        String[] split1 = poiWithUnderscore.split("[_]");
        String cityId = split1[1];
        String poiId = split1[3];
        AppData.getInstance().setPoiIdFromLink(poiId);

        selectedDestinationId = cityId;
        pendingCityId = cityId;
        enterCity(cityId);

    }

    /**
     * Toggles every city of the tapped country in filteredCities, refreshing each row, and stops
     * at the first city after that run. Taps within 1000 ms of the last one are ignored. The first
     * newly expanded city beyond index 1 is scrolled to with a 10-pixel offset.
     */
    public void expandOrCollapseCountry(View countrySelected) {
        if (countrySelected == null) {
            return;
        }
        if (lastExpandClickTime != 0L && SystemClock.elapsedRealtime() - lastExpandClickTime < 1000L) {
            return;
        }
        lastExpandClickTime = SystemClock.elapsedRealtime();
        String countryId = (String) countrySelected.getTag();
        if (countryId != null) {
            // expand selected country
            boolean countryFound = false;
            boolean scrolled = false;
            for (int y = 0; y < filteredCities.size(); y++) {
                City city = filteredCities.get(y);
                if (city.getCountryId() != null) {
                    if (city.getCountryId().equals(countryId)
                            || (city.getUnionId() != null && city.getUnionId().equals(countryId))) {
                        if (!city.isExpanded()) {
                            city.setExpanded(true);
                            if (!scrolled && y > 1) {
                                // scroll up to handle case of expanding second country from the end of list
                                gridLayoutManager.scrollToPositionWithOffset(y, 10);
                                scrolled = true;
                            }
                        } else {
                            city.setExpanded(false);
                        }
                        listAdapter.notifyItemChanged(y);
                        countryFound = true;
                    } else if (countryFound) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Lets UrlResolver find the hotel and city of a link. Without a city, it falls back to the
     * stored hotel, then to the stored city, and otherwise restarts this page. With a city, it
     * opens the hotel or, if there is none, enters the city.
     */
    public final void resolveDeepLink(String systemLinkEncoded) {
        UrlResolverListener listener = new UrlResolverListener() {
            @Override
            public void onUrlResolved(String partnerId, String cityIdStringExtracted) {
                if (cityIdStringExtracted == null) {
                    // city id is not included, try to open last opened partner
                    String lastOpenedPartner = AppPreferences.instance.getHotelId();
                    String lastOpenedCity = AppPreferences.instance.getDestinationIdOrNull();
                    if (lastOpenedPartner != null) {
                        openPartnerLoader(lastOpenedCity, lastOpenedPartner);
                    } else if (lastOpenedCity == null) {
                        // nothing to open, show the start page
                        HotelInfoStartPageActivity.this.finish();
                        HotelInfoStartPageActivity.this.openActivity(
                                ".hotels.HotelInfoStartPageActivity", null);
                    } else {
                        selectedDestinationId = lastOpenedCity;
                        pendingCityId = lastOpenedCity;
                        enterCity(lastOpenedCity);
                    }

                } else {
                    if (partnerId == null) {
                        selectedDestinationId = cityIdStringExtracted;
                        pendingCityId = cityIdStringExtracted;
                        enterCity(cityIdStringExtracted);
                    } else {
                        openPartnerLoader(cityIdStringExtracted, partnerId);
                    }
                }

            }
        };
        UrlResolver.resolveUrl(this, systemLinkEncoded, listener);
    }

    /**
     * Shows the city logo behind the page only when the image came back loaded. A not-loaded
     * result leaves the view unchanged.
     */
    public final void setBackgroundImage(String cityLogoUrl) {
        ImageView imageView = (ImageView) findViewById(R.id.mainIV);
        BooleanHolder holder = new BooleanHolder();
        Drawable transitionDrawable = AppData.getInstance().getBackgroundImageByName2(cityLogoUrl,
                null, imageView, true, true, true, holder);
        if (transitionDrawable != null && !holder.value) {
            imageView.setImageDrawable(transitionDrawable);
        }
    }

    public void noAction(View view) {
    }

    /**
     * Back first hides a visible service list, then closes the map, and only after that leaves the
     * page.
     */
    @Override
    public final void onBackPressed() {
        FrameLayout flv = (FrameLayout) findViewById(R.id.serviceListContainer);
        Fragment fragment = this.serviceListFragment;
        if (fragment != null && fragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && flv != null) {
            // hide firms
            hideServiceList();
        } else {
            if (!listVisible) {
                onClickShowList(null);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Hides the map overlay, removes its markers and pauses the map again.
     */
    public void onClickShowList(View view) {
        listVisible = true;
        RelativeLayout mapRL = (RelativeLayout) findViewById(R.id.mapRL);
        if (mapRL != null) {
            mapRL.setVisibility(View.GONE);
        }
        if (mapView != null) {
            mapView.removeCityMarkers();
            mapView.removeCountryMarkers();
            mapView.setPause(true);
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * The flag lets routeStartup tell a restore from a fresh start.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("wasInstanceSaved", true);
    }

    /**
     * Clearing the flag makes the auto scroll end on its next step.
     */
    @Override
    public final void onStop() {
        super.onStop();
        autoScrollActive = false;
    }

    @Override
    public void onTermsPressed(View view) {
        view.startAnimation(AGActionBarActivity.alphaAnimation);
        Intent partnerIntent = new Intent(instance, BrowserActivity.class);
        startActivity(partnerIntent);
    }

    /**
     * Stops the auto scroll, then scrolls down by twice the smaller height of the first two bound
     * rows among positions 0–999; rows of 300 and 250 pixels give 500. With fewer than two bound
     * rows it scrolls 0.
     */
    public void shiftDown(View view) {
        autoScrollActive = false;
        int scrollBy = 0;
        int previousHeight = 0;
        // scroll by two rows of the smaller visible height
        for (int position = 0; position < 1000; position++) {
            CountryListAdapter.ViewHolder viewHolder = (CountryListAdapter.ViewHolder)
                    countriesRecyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {
                int height = viewHolder.cellView.getHeight();
                if (previousHeight > 0) {
                    scrollBy = Math.min(previousHeight, height) * 2;
                    break;
                }
                previousHeight = height;
            }
        }
        countriesRecyclerView.smoothScrollBy(0, scrollBy);
    }

    /**
     * Mirror of shiftDown: scrolls the same distance upwards.
     */
    public void shiftUp(View view) {
        autoScrollActive = false;
        int scrollBy = 0;
        int previousHeight = 0;
        // scroll back by two rows of the smaller visible height
        for (int position = 0; position < 1000; position++) {
            CountryListAdapter.ViewHolder viewHolder = (CountryListAdapter.ViewHolder)
                    countriesRecyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {
                int height = viewHolder.cellView.getHeight();
                if (previousHeight > 0) {
                    scrollBy = Math.min(previousHeight, height) * -1 * 2;
                    break;
                }
                previousHeight = height;
            }
        }
        countriesRecyclerView.smoothScrollBy(0, scrollBy);
    }

    /**
     * Hides the service list before the map opens over the page.
     */
    @Override
    public void showOnMap(View view) {
        view.startAnimation(AGActionBarActivity.alphaAnimation);
        hideServiceList();
        onClickShowMap(view);
    }

    /** The update info goes to AppUpdateSuccessListener; Play's flow is watched by StartPageInstallStateListener. */
    @Override
    public OnSuccessListener<AppUpdateInfo> appUpdateListener() {
        // The listener is kept in a field so unregisterInstallStateUpdListener can later remove
        // this same instance.
        installStateListener = new StartPageInstallStateListener(this);
        return new AppUpdateSuccessListener(this);
    }

    /**
     * Removes the install listener from the superclass's update manager, when both the manager and
     * the listener exist.
     */
    public final void unregisterInstallStateUpdListener() {
        AppUpdateManager manager = appUpdateManager;
        if (manager != null) {
            InstallStateUpdatedListener listener = installStateListener;
            if (listener != null) {
                manager.unregisterListener(listener);
            }
        }
    }

    /**
     * A country tap on the map adds city markers only at zoom 7 or more; lower zooms leave the
     * markers as they are.
     */
    private void onCountrySelect(int zoom, LatLng target, String countryId) {
        if (zoom >= 7) {
            addCityMarkers();
        }
    }

    /**
     * A map tap bypasses goToCity's guard, so the flag is cleared and the city goes straight to
     * the offline check and the loader.
     */
    private void mapToCity(String cityId) {
        cityOpeningInProgress = false;

        pendingCityId = cityId;

        boolean isInternetAvailable = NetworkUtils.isNetworkAvailable();

        openCityIfDataAvailable(isInternetAvailable, cityId);

    }

    /**
     * Selects a city image. It resets every image in the strip to normal size and style, shows the
     * city's name and logo, bolds the tapped name and shows its outline. A user click then opens
     * the city; an auto-scroll click, marked by the aux tag, only highlights the city and clears
     * the mark.
     */
    public View.OnClickListener cityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.startAnimation(AGActionBarActivity.alphaAnimation);
            try {
                // reset all city images
                float[] imageSizes = getImageSizes();
                LinearLayout imagesList = (LinearLayout) findViewById(R.id.imagesList);
                if (imagesList != null) {
                    for (int v = 0; v < imagesList.getChildCount(); v++) {
                        View rl2 = imagesList.getChildAt(v);
                        ImageView iv = (ImageView) rl2.findViewById(R.id.pictureIV);
                        iv.setLayoutParams(new LinearLayout.LayoutParams(
                                (int) ((imageSizes[1] * AGActionBarActivity.displayMetrics.density) / 0.5F),
                                (int) (imageSizes[1] * AGActionBarActivity.displayMetrics.density)));
                        iv.invalidate();
                        TextView tv = (TextView) rl2.findViewById(R.id.city_nameTV);
                        tv.setTypeface(null, Typeface.NORMAL);
                        tv.setTextSize(imageSizes[0]);
                        tv.invalidate();
                        ImageView teView = (ImageView) rl2.findViewById(R.id.white_contur_IV);
                        if (teView != null) {
                            teView.setVisibility(View.GONE);
                        }
                    }
                }

                String tag = (String) view.getTag();
                String[] split = tag.split("_");
                // The tag countryId_index identifies the city; x_2 is the third city of country x.
                City city = countriesMap.get(split[0]).cities.get(Integer.parseInt(split[1]));

                String cityId = city.getId();
                String cityName = city.getName();

                LinearLayout goToCityLLv = (LinearLayout) findViewById(R.id.goToCityLL);
                if (goToCityLLv != null) {
                    if (openedFromMenu || AGActionBarActivity.deviceSizeClass == 2) {
                        goToCityLLv.setVisibility(View.VISIBLE);
                    }
                    goToCityLLv.setTag(cityId);

                    TextView cityNameTV = (TextView) findViewById(R.id.selected_city_nameTV);
                    if (cityNameTV != null) {
                        cityNameTV.setText(cityName);

                        if (AGActionBarActivity.deviceSizeClass == 0) {
                            int letters = 24;
                            float textSize = 32;
                            if (cityName.length() > letters) {
                                textSize = 22;
                            }

                            // if small device and landscape mode then set smaller width
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                int screenWidth = AGActionBarActivity.displayMetrics.widthPixels;
                                float floatAddition = (40F * AGActionBarActivity.displayMetrics.density) +
                                        (220F * AGActionBarActivity.displayMetrics.density) +
                                        (10F * AGActionBarActivity.displayMetrics.density);
                                int addition = (int) floatAddition;
                                cityNameTV.setMaxWidth(screenWidth - addition);
                                float screenHeight = AGActionBarActivity.displayMetrics.heightPixels / AGActionBarActivity.displayMetrics.density;
                                if (screenHeight < 340F) {
                                    textSize = 26;
                                    if (cityName.length() > letters) {
                                        textSize = 20;
                                    }
                                    // here decrease bottom margin
                                    ViewGroup.LayoutParams layoutParams = goToCityLLv.getLayoutParams();
                                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                                        ViewGroup.MarginLayoutParams marginLayoutParams =
                                                (ViewGroup.MarginLayoutParams) layoutParams;
                                        marginLayoutParams.bottomMargin = 0;
                                    }
                                }
                            }

                            cityNameTV.setTextSize(textSize);
                        } else {
                            if (AGActionBarActivity.deviceSizeClass == 1) {
                                int letters = 24;
                                float textSize = 38;
                                if (cityName.length() > letters) {
                                    textSize = 28;
                                }
                                cityNameTV.setTextSize(textSize);

                                // if normal device and landscape mode then set smaller width
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    int screenWidth = AGActionBarActivity.displayMetrics.widthPixels;
                                    float floatAddition = (46F * AGActionBarActivity.displayMetrics.density) +
                                            (340F * AGActionBarActivity.displayMetrics.density) +
                                            (10F * AGActionBarActivity.displayMetrics.density);
                                    int addition = (int) floatAddition;
                                    cityNameTV.setMaxWidth(screenWidth - addition);
                                }
                            }
                        }
                    }
                }

                // load image of the city
                setBackgroundImage(city.getLogo());

                // highlight the selected city
                float screenHeight = AGActionBarActivity.displayMetrics.heightPixels / AGActionBarActivity.displayMetrics.density;
                // The name and the outline are found by searching the parent and grandparent for a
                // view whose toString contains the id's name. This relies on View.toString
                // including the view's id entry name.
                ViewParent parent = view.getParent();
                if (parent != null) {
                    ArrayList<View> allV = collectChildViews((View) parent);
                    for (int o = 0; o < allV.size(); o++) {
                        View child = allV.get(o);
                        if (child instanceof TextView) {
                            String vName = child.toString();
                            if (vName.contains("city_nameTV")) {
                                TextView tTV = (TextView) child;
                                tTV.setTypeface(null, Typeface.BOLD);
                                // Screens under 340 dp high keep the normal text size and only
                                // turn the name bold.
                                if (screenHeight >= 340F) {
                                    tTV.setTextSize(imageSizes[0] + 2);
                                }
                                tTV.invalidate();
                                break;
                            }
                        }
                    }
                    ViewParent rl2 = parent.getParent();
                    if (rl2 != null) {
                        ArrayList<View> allV2 = collectChildViews((View) rl2);
                        for (int o = 0; o < allV2.size(); o++) {
                            View child2 = allV2.get(o);
                            if (child2 instanceof ImageView) {
                                String vName2 = child2.toString();
                                if (vName2.contains("white_contur_IV")) {
                                    ImageView tTV2 = (ImageView) child2;
                                    tTV2.setVisibility(View.VISIBLE);
                                    tTV2.invalidate();
                                    break;
                                }
                            }
                        }
                    }
                }
                if (view.getTag(R.integer.aux_image_number) == null) {
                    // manual click opens the city
                    ImageView iv = new ImageView(AGApplication.appContext);
                    // goToCity reads only the tag, so a fresh ImageView tagged with the city id is
                    // passed to it, and that view also gets the tap animation.
                    iv.setTag(cityId);
                    goToCity(iv);
                } else {
                    view.setTag(R.integer.aux_image_number, null);
                }

            } catch (Exception exception) {
                Logger.error(TAG, "Exception!!!", exception);
            }
        }
    };

    /**
     * Blurs a bitmap with RenderScript's intrinsic blur at radius 4, returns a copy and recycles
     * the input. On any failure, including an Error, it returns the manhattan drawable instead.
     */
    public static final class BlurTransformation implements ImageTransformation {

        public final Context context;
        public final int blurRadius;

        public BlurTransformation(Context context) {
            this.context = context;
            // maximum blur radius for renderscript
            final int maxBlurRadius = 25;
            // RenderScript's blur radius must be within 0–25; min(4, 25) is 4.
            this.blurRadius = Math.min(4, maxBlurRadius);
        }

        @Override
        public final Bitmap transform(Bitmap bitmap) {
            try {
                // copyTo writes into this mutable copy of the same config.
                final Bitmap bitmap2 = bitmap.copy(bitmap.getConfig(), true);

                final RenderScript rs = RenderScript.create(context);
                final Allocation input = Allocation.createFromBitmap(rs,
                        bitmap, Allocation.MipmapControl.MIPMAP_FULL,
                        Allocation.USAGE_SCRIPT);
                final Allocation output = Allocation.createTyped(rs,
                        input.getType());
                final ScriptIntrinsicBlur script = ScriptIntrinsicBlur
                        .create(rs, Element.U8_4(rs));

                script.setInput(input);
                script.setRadius(blurRadius);
                script.forEach(output);

                output.copyTo(bitmap2);

                // The input is recycled after the copy, so callers must not use it afterwards.
                bitmap.recycle();

                return bitmap2;
            } catch (Exception | Error exception) {
                Logger.error(TAG, "Exception!!!", exception);
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.manhattan);
            }

        }

        @Override
        public final void key() {
            // nothing
        }
    }

    /** The map's city choice, handed back to this start page. */
    public abstract static class CitySelectedHandler implements CitySelectedListener {
        public final HotelInfoStartPageActivity activity;

        public CitySelectedHandler(HotelInfoStartPageActivity activity) {
            this.activity = activity;
        }
    }

    /** The map's country choice, handed back to this start page. */
    public abstract static class CountrySelectedHandler implements CountrySelectedListener {
        public final HotelInfoStartPageActivity activity;

        public CountrySelectedHandler(HotelInfoStartPageActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * The wait for pending notifications at start; its task opens them from the start page. The
     * page is in activity (this$0 would clash with the anonymous subclass's own outer instance).
     */
    public static class DelayedStartTask extends Thread {
        public static int delay;
        public final HotelInfoStartPageActivity activity;

        public DelayedStartTask(HotelInfoStartPageActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Sends an empty body to the last-query endpoint. The QRResponseDataHolder reply arrives under
     * the tag given when the request started, "C_C_H" or "C_C_H_O_F_P_S".
     */
    public static final class LastQueryTask extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            return HttpRequestHelper.sendHttpRequest("https://site-two.example/rest/qrresolver/lastmobileappquery", "",
                    QRResponseDataHolder.class);
        }
    }

    /**
     * Input format:
     * {"withDestinationIds": ["id1","id2"], "getActive":"true"}
     */
    public static final class CitiesFetchTask extends AGAsyncTask {

        /**
         * Posts the JSON body to the destinations endpoint for the app language. On success it
         * rewrites placesCache.json under AppData.CITIES_MONITOR, so readers never see a
         * half-written file. The holder is returned whether or not the write worked.
         */
        @Override
        public final Object doInBackground(Object[] params) {

            String urlToSendRequest = "https://site-two.example/rest/datapub/mobdestinations/"
                    + AppPreferences.instance.getCurrentLanguage();

            final ResponseHolder<CitiesContainer> citiesContainerResponseHolder =
                    HttpRequestHelper.sendHttpRequestForCities(urlToSendRequest, (String) params[0]);
            if (citiesContainerResponseHolder != null && citiesContainerResponseHolder.getResponse() != null) {
                CitiesContainer citiesContainer = citiesContainerResponseHolder.getResponse();
                synchronized (AppData.CITIES_MONITOR) {
                    BufferedWriter writer = null;
                    try {
                        String json = new Gson().toJson(citiesContainer);
                        String fileName = NetworkUtils.getStoragePath() + File.separator + "placesCache.json";
                        File file = new File(fileName);

                        writer = new BufferedWriter(new FileWriter(file));
                        writer.write(json);

                    } catch (Exception exception) {
                        Logger.error(TAG, "Exception!!!", exception);
                    } finally {
                        // The writer is closed in finally, so a failed write does not leave the
                        // file open.
                        if (writer != null) try {
                            writer.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            return citiesContainerResponseHolder;
        }


    }

    /**
     * Registers the device anonymously with its DeviceForm. The TokenHolder reply carries the
     * token, the user id and the partner history.
     */
    public static final class RegisterAnonymTask extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            return HttpRequestHelper.sendHttpRequest("https://site-two.example/rest/auth/registerAnonym", params[0],
                    TokenHolder.class);
        }
    }

    /**
     * Sets the stored token on HttpRequestHelper before sending, so the confirmation carries the
     * current account's token. The QRResponseDataHolder reply is handled under "G_C".
     */
    public static final class ConfirmDestinationTask extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            return HttpRequestHelper.sendHttpRequest("https://site-two.example/rest/qrresolver/validateWithConfirmation",
                    params[0], QRResponseDataHolder.class);
        }
    }
}
