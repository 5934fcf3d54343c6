/*
 * Shows one content node as a grid of its child nodes, with an optional HTML description, a map
 * button, POI search, voice input and push-subscription prompts. onCreate resolves currentNode
 * from the "nodeId" extra or the hotel root, picks layoutType and column sizes, and hands the
 * items list to HotelServicesAdapter. onStart records visits, may run the visitor-location
 * dialogs, then startBackgroundLoads posts runnables on HandlerThreads. buildServiceItems refills
 * items in place, and onScheduledUpdate and refreshUi redraw the grid. openItem routes taps to
 * other screens, and the static locationState, shared by all instances, decides which conditional
 * children appear or are locked.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.ServiceListFragment;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity2;
import com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode;
import com.cyrotia.audioguide.ui.activities.customtab.BottomBarManager;
import com.cyrotia.audioguide.ui.activities.customtab.WebviewActivity;
import com.cyrotia.audioguide.ui.components.hotels.TopOffersView;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import com.cyrotia.mtg.model.json.NodeIndexDoc;
import com.cyrotia.mtg.model.misc.Location;
import com.cyrotia.mtg.model.misc.NodeIndex;
import com.cyrotia.mtg.model.misc.RegionLocation;
import com.cyrotia.mtg.model.mobile.BoundingBox;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Poi;

import adapters.HotelServicesAdapter;
import audio.BackgroundMusicController;
import playback.PlaybackManager;
import dialogs.DialogFactory;
import bus.EventBus;
import utils.BitmapDecoder;
import poi.PoiItem;
import app.listeners.ActivityNavigator;
import app.listeners.DispatchClickListener;
import app.listeners.DrawableProvider;
import logging.Logger;
import events.NavigationEvent;
import utils.NetworkUtils;
import app.prefs.AppPreferences;
import repository.ItemRepository;
import speech.tts.TtsChecker;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HotelInfoServicesActivity extends AGActionBarActivity implements DrawableProvider, ActivityNavigator, RecognitionListener {

    /**
     * The grid of item rows; its touch listener from onCreate hides the top offers strip and the
     * keyboard, and its post queue runs ServicesReadyRunnable and ServicesStartRunnable.
     */
    public RecyclerView gridView;

    /**
     * Column count and item width for the adapter, worked out in onCreate from layoutType,
     * orientation and deviceSizeClass; its columnCount also seeds the GridLayoutManager span
     * count.
     */
    public AGActionBarActivity.ColumnConfig columnConfig;
    /**
     * Layout mode: 1 to 4 from lview subtypes GRID1 to GRID4, 0 when no subtype matches in hotel
     * mode, and -1 when none matches outside hotel mode. It selects the row layout, padding,
     * column rule, map button style and search bar styling.
     */
    public int layoutType;
    public boolean isGallery;
    public GridLayoutManager gridLayoutManager;
    /**
     * First visible row, saved in onStop and passed to scrollToPosition in onCreate; a new
     * instance starts at 0.
     */
    public int scrollPosition;

    /**
     * Row spacing; buildServiceItems lowers it to dpSizePixels whenever it is larger.
     */
    public int dpSpacing = 12;
    /**
     * Default background colour; getBackgroundDrawable replaces it with the node's gallery colour
     * when that string parses, and onCreate paints it behind the background image area.
     */
    public int bgColor = -2039584;
    /**
     * Gradient and font colours passed to the adapter when onCreate builds it; for gallery nodes
     * getBackgroundDrawable overwrites them with parsed node colours or the destination override
     * colours.
     */
    public int gradientColor = -10395039;
    public int fontColor = -1;

    /**
     * True when the node's link params carry type "SPE"; the search bar then stays hidden even
     * when POI ids exist.
     */
    public boolean isSpecialLink = false;

    /**
     * From the "startedBySearch" extra; when set, clearSearch also leaves this screen through
     * onBackPressed.
     */
    public boolean startedBySearch = false;

    /**
     * Renders the node description; built only when the description is not blank and either
     * cacheEnabled is off or this is not the root, so the adapter may receive null.
     */
    public WebView descriptionWebView;

    public TopOffersView topOffersView;

    /**
     * Node shown by this screen; when it can't be resolved onCreate stops early, and onDestroy,
     * onStart and showOnMapOrAnimation check it for null.
     */
    public Node currentNode;
    /**
     * Rows of HotelServiceItem. The same list object is given to the adapter, so buildServiceItems
     * clears and refills it in place and the adapter must then be notified.
     */
    public ArrayList items;
    /**
     * True only when a hotel id is stored and currentNode is the hotel DAO root; visit counting,
     * stay time and the music start depend on it.
     */
    public boolean isRootNode = false;

    /**
     * Created once in onCreate over items; onScheduledUpdate, refreshUi and ensureNoNetworkItem
     * notify it after items change.
     */
    public HotelServicesAdapter adapter;

    /**
     * POI ids of this node's index entry when that entry is searchable; a non-empty list shows the
     * search bar, and searchPois filters only these ids.
     */
    public ArrayList poiIds;
    /**
     * Title cache keyed by POI id, filled by searchPois; a null title is stored too, but get then
     * returns null, so that id is looked up again on the next search.
     */
    public HashMap poiTitles;

    /**
     * Full-screen progress overlay: startBackgroundLoads shows it only when online, and refreshUi
     * hides it through hideSpinner.
     */
    public RelativeLayout spinnerLayout;

    public volatile int loadState = 0;

    /**
     * Cleared at the start of every startBackgroundLoads call.
     */
    public volatile boolean isRefreshing;
    /**
     * Set by onStop and cleared when startBackgroundLoads starts the refresh thread, so it tells
     * whether the screen stopped after that refresh began.
     */
    public volatile boolean wasStopped;
    /** The context values last stored, as key:value@@key:value. */
    public String lastContextValues;
    /** Set once the grid is laid out; the context values are applied after it. */
    public volatile boolean viewsReady;
    public volatile boolean refreshDone;

    /**
     * Self reference set first in onCreate; processSpeechRecognizer uses it for the record-audio
     * permission check and request.
     */
    public HotelInfoServicesActivity activity = null;
    /**
     * Hotel mode: always for the root node, otherwise only for nodes with owner type "HTL" while a
     * hotel id is stored. It disables the service list, enables the push and GPS flows, and
     * changes which offline warnings and children buildServiceItems produces.
     */
    public boolean isHotelMode = false;

    /**
     * Sum of the stay spells that onStop measures for the root node during this instance.
     */
    public long totalStayMillis = 0L;

    /**
     * Wall-clock time of the latest onStart for the root node; 0 means onStart never set it, and
     * onStop then records nothing.
     */
    public long resumeMillis = 0L;

    /**
     * Makes onStart count a root visit only once per activity instance, however often it starts.
     */
    public boolean visitCounted;

    /**
     * Region handed to showGpsOffDialog, kept so the gpsSettingsLauncher callback can run
     * checkVisitorLocation again after the user returns from location settings.
     */
    public RegionLocation pendingRegion;

    /**
     * Static, so every instance sees the same answer. onStart decides from it whether to re-check,
     * and buildServiceItems reads it for "location" and "outsidelocation" conditions; an exception
     * in checkVisitorLocation resets it to STILL_NOT_KNOW.
     */
    public static volatile LocationState locationState = LocationState.STILL_NOT_KNOW;

    /**
     * Time of the last location prompt, compared in onStart: an OUTSIDE_BY_USER_ANSWER state is
     * checked again only after more than 1000 * 60 * 30 = 1,800,000 ms.
     */
    public static long lastGpsPromptMillis;

    /**
     * Update manager and its install state listener; unregisterInstallStateUpdListener removes the
     * listener only when both are non-null.
     */
    public AppUpdateManager appUpdateManager;

    public ServicesInstallStateListener installStateListener;

    public String lastMessage;

    // ── GPS step dialogs ─────────────────────────────────────────────────

    public boolean gpsDialogShown;

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * result API requires. Whatever result comes back, checkVisitorLocation runs again with
     * pendingRegion, so location turned on in settings is used at once.
     */
    public ActivityResultLauncher<Intent> gpsSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> checkVisitorLocation(pendingRegion));

    // ── Voice input ───────────────────────────────────────────────────────

    public SpeechRecognizer speechRecognizer;

    /**
     * Whether a recognition session is running; processSpeechRecognizer toggles on it, and
     * onError, onResults and a denied permission reset it.
     */
    public boolean isListening;

    /**
     * Speech intent with language, free-form model and a single result, built in onCreate and
     * reused for every start.
     */
    public Intent recognizerIntent;

    public ImageView voiceButton;

    public EditText searchField;

    // ── Lifecycle ─────────────────────────────────────────────────────────

    @SuppressLint("NewApi")
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        this.activity = this;
        isServiceBound = false;

        super.onCreate(savedInstanceState);

        // The node comes from the "nodeId" extra when extras exist, otherwise from the hotel DAO
        // root. Extras without "nodeId" leave currentNode null, and a null node stops onCreate
        // before any layout is set.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            startedBySearch = extras.getBoolean("startedBySearch");
            if ((currentNodeId = extras.getString("nodeId", null)) != null) {
                currentNode = AppData.getInstance().getNodeById(currentNodeId);
            }
        } else if (AppData.getInstance().getHotelDAO() != null) {
            currentNode = AppData.getInstance().getNodeById(currentNodeId = AppData.getInstance().getHotelDAO().getRootNodeId());
        }

        if (currentNode == null) {
            Logger.log("HotelInfoServicesActivity", "Node IS NULL!");
            return;
        }

        // isRootNode is only computed with a stored hotel id and a loaded hotel DAO; otherwise it
        // stays false.
        if (AppPreferences.instance.hasHotelId() && AppData.getInstance().getHotelDAO() != null) {
            isRootNode = currentNode.getId().equals(AppData.getInstance().getHotelDAO().getRootNodeId());
        }

        // Any exception while reading the owner type or hotel id leaves hotel mode off.
        if (isRootNode) {
            isHotelMode = true;
        } else {
            try {
                isHotelMode = (currentNode.getOwnerType() != null && currentNode.getOwnerType().equals("HTL") ? true : false) && AppPreferences.instance.getHotelId() != null;
            } catch (Exception e) {
                isHotelMode = false;
            }
        }

        // When this node is the hotel's configured root page, the HTML custom page opens instead,
        // and finishAffinity closes this screen and those below it in the task, so back does not
        // return to the grid.
        if (AppPreferences.instance.hasHotelId() && AppData.getInstance().getHotelDAO() != null) {
            String rootPageCustomNodeId = AppData.getInstance().getHotelDAO().getRootPageCustomNodeId();
            if (rootPageCustomNodeId != null && rootPageCustomNodeId.equals(currentNodeId)) {
                Intent prIntent = new Intent(this, WebActivityForHtmlCustomNode.class);
                prIntent.putExtra("nodeId", currentNodeId);
                startActivity(prIntent);
                finishAffinity();
                return;
            }
        }

        // Maps the lview subtype to layoutType: "GRID3" gives 3, while any other value keeps 0.
        this.layoutType = 0;

        if (currentNode.getLviewSubType() != null && !currentNode.getLviewSubType().isEmpty()) {
            switch (currentNode.getLviewSubType()) {
                case "GRID1":
                    this.layoutType = 1;
                    break;
                case "GRID2":
                    this.layoutType = 2;
                    break;
                case "GRID3":
                    this.layoutType = 3;
                    break;
                case "GRID4":
                    this.layoutType = 4;
                    break;
            }
        }

        // With no grid subtype outside hotel mode the screen uses layout -1 and is locked to
        // portrait.
        if (layoutType == 0 && !isHotelMode) {
            layoutType = -1;
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_hotel_info_services_first_page);

        // A news node opened here is read: the grid's news badge counts the others.
        if (IHotelNode.NODE_TYPE.NEWS.name().equals(currentNode.getType())) {
            AppData.getInstance().getLastReadNews().add(currentNode.getId());
        }
        // Visiting the hotel's news node stores the current time, as a string, in the
        // "newsLastVisitTimes" map under the hotel id. The whole map is read, changed and written
        // back, so other hotels' entries are kept.
        if (isHotelMode) {
            String newsNodeId = AppData.getInstance().getHotelDAO().getJsonDoc().hotelInfoDoc.newsNodeId;
            if (newsNodeId != null && currentNode.getId().equals(newsNodeId)) {
                Map<String, String> newsLastVisitTimes = AppPreferences.instance.getStringMap("newsLastVisitTimes");
                newsLastVisitTimes.put(AppPreferences.instance.getHotelId(), "" + System.currentTimeMillis());
                AppPreferences.instance.setMap(newsLastVisitTimes, "newsLastVisitTimes");
            }
        }

        // Voice input is offered only when some activity handles ACTION_RECOGNIZE_SPEECH;
        // otherwise speechRecognizer stays null and the mic is hidden. Any exception during setup
        // also hides the mic button instead of failing onCreate.
        voiceButton = (ImageView) findViewById(R.id.voice_recognition);
        try {
            recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            isListening = false;

            if (getPackageManager().queryIntentActivities(recognizerIntent, 0).size() != 0) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechRecognizer.setRecognitionListener(this);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getString(R.string.current_language));
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Only one result is requested, and onResults reads index 0.
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                voiceButton.setVisibility(View.VISIBLE);
            } else {
                voiceButton.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
            voiceButton.setVisibility(View.GONE);
        }

        spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerRL);
        spinnerLayout.setVisibility(View.GONE);
        ProgressBar spinnerPb = (ProgressBar) findViewById(R.id.spinnerPB);
        // Size class 1 makes the spinner 150 dp and class 2 makes it 200 dp; at density 2.0 that
        // is 300 and 400 pixels. Class 0 keeps the layout size.
        if (deviceSizeClass == 1) {
            spinnerPb.getLayoutParams().height = (int) (displayMetrics.density * 150);
            spinnerPb.getLayoutParams().width = (int) (displayMetrics.density * 150);
        } else if (deviceSizeClass == 2) {
            spinnerPb.getLayoutParams().height = (int) (displayMetrics.density * 200);
            spinnerPb.getLayoutParams().width = (int) (displayMetrics.density * 200);
        }

        setActivityBackground();

        boolean isCityNode = AppData.getInstance().isCityNode(currentNode.getId());

        boolean destNode = AppPreferences.instance.getDestinationId().equals(currentNode.getId());

        boolean offersNode = currentNode.getId().equals(AppData.getInstance().getOffersRootNodeId());

        boolean offersMainCategory = currentNode.getId().startsWith("offers_");

        CardView buttonShowOnMapCV = (CardView) findViewById(R.id.buttonShowOnMapCV);

        // The map button is styled only for layoutType 0 and above; layout -1 keeps it as
        // inflated, and the visibility rules further down never show it.
        if (buttonShowOnMapCV != null && layoutType >= 0) {
            if (layoutType == 0) {
                adjustShowOnMapButton();
            } else {

                // Larger size classes get a 60 dp tall button with 26 sp text, reduced to 24 for
                // class 1, so only class 2 keeps 26.
                if (deviceSizeClass > 0) {
                    buttonShowOnMapCV.getLayoutParams().height = (int) (displayMetrics.density * 60);
                    TextView buttonShowOnMapTV = (TextView) findViewById(R.id.buttonShowOnMapTV);
                    buttonShowOnMapTV.setTextSize(26);
                    if (AGActionBarActivity.deviceSizeClass == 1) {
                        buttonShowOnMapTV.setTextSize(24);
                    }
                }

                // Layout 1 uses a square, edge-to-edge button with a 2 dp top margin; the other
                // grid layouts round it with a 16 dp radius and give it 2 * dpSizePixels on the
                // left, top and right.
                if (layoutType == 1) {
                    buttonShowOnMapCV.setRadius(0);
                    ViewGroup.LayoutParams layoutParams = buttonShowOnMapCV.getLayoutParams();
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                        marginLayoutParams.leftMargin = 0;
                        marginLayoutParams.topMargin = (int) (displayMetrics.density * 2);
                        marginLayoutParams.rightMargin = 0;
                        marginLayoutParams.bottomMargin = 0;
                    }
                } else {
                    buttonShowOnMapCV.setRadius(16 * displayMetrics.density);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) buttonShowOnMapCV.getLayoutParams();
                    marginLayoutParams.leftMargin = 2 * dpSizePixels;
                    marginLayoutParams.topMargin = 2 * dpSizePixels;
                    marginLayoutParams.rightMargin = 2 * dpSizePixels;
                    marginLayoutParams.bottomMargin = 0 * dpSizePixels;
                }
            }
        }

        // Gallery nodes switch getBackgroundDrawable to its gallery colour and image path.
        if ("GALLERY".equals(currentNode.getLview())) {
            isGallery = true;
        }

        searchField = (EditText) findViewById(R.id.simpleSearchView);
        // Pressing the keyboard's search action runs searchPois; setupSearchField later installs
        // its own listener with the same effect, replacing this one.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPois(v);
                    return true;
                }
                return false;
            }
        });

        // Background music needs an "HTL" owner and a POI with id "poi" that has audio files. Only
        // the root node starts it, and only when playback wasn't stopped by the user; otherwise
        // the play button just reflects the stopped state. A restored instance is handled the same
        // way as a new one.
        if (currentNode.getOwnerType() != null && currentNode.getOwnerType().equals("HTL")) {
            PoiItem poiById = AppData.getInstance().getPoiById("poi");
            if (poiById != null && !poiById.getAudioFiles().isEmpty()) {
                hasBackgroundMusic = true;
                AppData.getInstance().setShowPlay(true);
                if (isRootNode) {
                    boolean stoppedViaFinger = AppData.getInstance().isStoppedByFinger();
                    if (savedInstanceState != null) {
                        if (!stoppedViaFinger) {
                            startBackgroundMusic();
                        } else {
                            updatePlayButton();
                        }
                    } else if (!stoppedViaFinger) {
                        startBackgroundMusic();
                    } else {
                        updatePlayButton();
                    }
                }
            }
        }

        // The service list exists only outside hotel mode. After recreation the retained fragment
        // is found again by tag "777" and given this new activity; a missing fragment is ignored.
        if (!isHotelMode) {
            if (savedInstanceState != null) {
                try {
                    serviceListFragment = (ServiceListFragment) getSupportFragmentManager().findFragmentByTag("777");
                    serviceListFragment.activity = this;
                } catch(Exception e) {
                }
            } else {
                // A new fragment is added only when a non-empty services cache file exists or the
                // network is up; otherwise hasServiceList is turned off.
                File servicesCacheFile = new File(NetworkUtils.getStoragePath() + File.separator + "servicesCache.json");
                boolean servicesCacheFileCreated = servicesCacheFile.exists() && servicesCacheFile.length() != 0 ? true : false;

                if (servicesCacheFileCreated || NetworkUtils.isNetworkAvailable()) {
                    serviceListFragment = new ServiceListFragment();
                    serviceListFragment.activity = this;
                    serviceListFragment.setRetainInstance(true);
                    serviceListFragment.cacheFile = servicesCacheFile;

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().add(R.id.serviceListContainer, serviceListFragment, "777").commit();
                } else {
                    hasServiceList = false;
                }
            }
        } else {
            hasServiceList = false;
        }

        parentActivity = this;

        // Title: for the destination node, the real destination name, else the destination's name,
        // else the generic city string; any other node uses its own name.
        String destinationTitle = AppPreferences.instance.getDestinationId().equals(currentNode.getId()) ? AppPreferences.instance.getRealDestinationName() != null ? AppPreferences.instance.getRealDestinationName() : AppData.getInstance().getDestination() != null ? AppData.getInstance().getDestination().getName() : getResources().getString(R.string.city) : currentNode.getName();
        updateToolbar(destinationTitle);

        // The description WebView and the subdestination reset are skipped for the root node while
        // cacheEnabled is on.
        if (!cacheEnabled || !isRootNode) {
            // A stored subdestination that is a direct child of this node is cleared on entering
            // it.
            if (AppData.getInstance().getCurrentSubdestinationId() != null) {
                if (currentNode.getChildNodeIds().contains(AppData.getInstance().getCurrentSubdestinationId())) {
                    AppData.getInstance().setCurrentSubdestinationId(null);
                }
            }

            if (currentNode.getDescription() != null && !currentNode.getDescription().trim().isEmpty()) {
                this.descriptionWebView = new WebView(this);
                descriptionWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String mgcHref) {
                        // Links in the description never navigate the WebView itself: http links
                        // that useEmbededBrowser accepts open in WebActivity, and every other href
                        // goes to ACTION_VIEW. Returning true tells the WebView the load was
                        // handled.
                        Intent openHrefIntent;
                        if (mgcHref.startsWith("http") && AppData.useEmbededBrowser(mgcHref)) {
                            openHrefIntent = new Intent(HotelInfoServicesActivity.this, WebActivity.class);
                            openHrefIntent.putExtra("key_url", mgcHref);
                        } else {
                            openHrefIntent = new Intent("android.intent.action.VIEW", Uri.parse(mgcHref));
                        }
                        startActivity(openHrefIntent);
                        return true;
                    }
                });
                descriptionWebView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                WebSettings webSettings = descriptionWebView.getSettings();
                // JavaScript, storage, geolocation and form saving are off, so the description is
                // shown as static HTML.
                webSettings.setCacheMode(2);
                webSettings.setDatabaseEnabled(false);
                webSettings.setDomStorageEnabled(false);
                webSettings.setGeolocationEnabled(false);
                webSettings.setSaveFormData(false);
                webSettings.setJavaScriptEnabled(false);
                webSettings.setLoadWithOverviewMode(false);
                webSettings.setUseWideViewPort(false);
                descriptionWebView.setBackgroundColor(0x0);
                // Default font 16, raised to 18 for size class 1 and 22 for size class 2.
                webSettings.setDefaultFontSize(16);
                if (deviceSizeClass == 1) {
                    webSettings.setDefaultFontSize(18);
                }
                if (deviceSizeClass == 2) {
                    webSettings.setDefaultFontSize(22);
                }
                // The description is wrapped in a body with no margin and a transparent background
                // over the activity background; text is black for layout -1 and white for the grid
                // layouts.
                descriptionWebView.loadDataWithBaseURL(null, (new StringBuilder("<html><body style='margin:0;padding:0;background-color:transparent;color:")).append(layoutType == -1 ? "black" : "white").append(";' >").append(currentNode.getDescription()).append("</body></html>").toString(), "text/html", "utf-8", null);
            }
        }

        if (items == null) {
            items = new ArrayList();
        }
        // The grid starts with no rows until buildServiceItems fills this list.
        items.clear();

        topOffersView = (TopOffersView) findViewById(R.id.servicesTopOffersView);

        gridView = (RecyclerView) findViewById(R.id.hotelInfoGridView);
        // Any touch on the grid hides the top offers strip, closes the keyboard and drops focus
        // from the search field; returning false lets the grid still scroll and handle taps.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                topOffersView.setVisibility(View.GONE);
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                searchField.clearFocus();
                return false;
            }
        });

        // Layouts 0 and -1 use 2 columns in orientation 1 and 3 otherwise, with itemWidth = (width
        // - spacing) / columns - spacing. For a 1080 px screen, dpSizePixels 30 and 2 columns:
        // (1080 - 30) / 2 - 30 = 495 px.
        if (layoutType == 0 || layoutType == -1) {
            displayMetrics = getResources().getDisplayMetrics();
            columnConfig = new ColumnConfig();
            int columnsNumber = getResources().getConfiguration().orientation == 1 ? 2 : 3;
            columnConfig.columnCount = columnsNumber;
            float spacing = dpSizePixels;
            columnConfig.itemWidth = ((float) (displayMetrics.widthPixels) - spacing) / columnsNumber - spacing;
        } else {
            displayMetrics = getResources().getDisplayMetrics();
            columnConfig = new ColumnConfig();
            int orientation = getResources().getConfiguration().orientation;
            // Grid layouts: orientation 1 gives 2 columns for size class 0 and 3 otherwise; other
            // orientations give 3, 4 or 5 for classes 0, 1 and higher. Layout 2 overrides this
            // with 1 column, or 2 in orientation 2.
            int columnsNumber = orientation == 1 ? deviceSizeClass == 0 ? 2 : 3 : deviceSizeClass == 0 ? 3 : deviceSizeClass == 1 ? 4 : 5;
            columnConfig.columnCount = columnsNumber;
            if (layoutType == 2) {
                columnConfig.columnCount = 1;
                if (orientation == 2) {
                    columnConfig.columnCount = 2;
                }
            }
            // Only layouts 2 to 4 set itemWidth = (width - 2 * spacing) / columns - 2 * spacing;
            // for 1080 px, spacing 30 and 3 columns that is 1020 / 3 - 60 = 280 px. Layout 1
            // leaves the default width.
            if (layoutType > 1) {
                columnConfig.itemWidth = ((float) displayMetrics.widthPixels - dpSizePixels * 2.0F) / columnConfig.columnCount - dpSizePixels * 2;
            }
        }

        // Grid padding: half the spacing on each side by default, a 3 dp negative right padding
        // for layout 1, and full spacing for layouts 2 to 4; layout -1 keeps the inflated padding.
        if (layoutType > -1) {
            int halfSpacing = dpSizePixels / 2;
            gridView.setPadding(halfSpacing, 0, halfSpacing, 0);
            if (layoutType == 1) {
                gridView.setPadding(0, 0, -(int) (displayMetrics.density * 3), 0);
            } else if (layoutType > 1) {
                gridView.setPadding(dpSizePixels, 0, dpSizePixels, 0);
            }
        }

        applyBackground();

        LinearLayout backgroundImageLL = (LinearLayout) findViewById(R.id.backgroundImageLL);
        ImageView activityBackground = (ImageView) findViewById(R.id.activityBackground);

        // A loaded background image is shown fully, with the shadow layer tinted bgColor; with no
        // image the picture is made invisible and the container is painted bgColor. With
        // cacheEnabled the image is always fully opaque.
        if (backgroundImageLL != null && activityBackground != null) {
            if (activityBackground.getDrawable() != null) {
                activityBackground.setAlpha(1.0f);
                LinearLayout shadowNotRootNode = (LinearLayout) findViewById(R.id.shadow_not_root_node);
                if (shadowNotRootNode != null) {
                    shadowNotRootNode.setBackgroundColor(bgColor);
                }
            } else {
                activityBackground.setAlpha(0.0f);
                backgroundImageLL.setBackgroundColor(bgColor);
            }
            if (cacheEnabled) {
                activityBackground.setAlpha(1.0f);
            }
        }

        // An existing layout manager is kept, so its span count is not recomputed here; a new one
        // uses columnConfig's count, or 1 when there is none.
        int spanCount = 1;
        if (gridLayoutManager == null) {
            ColumnConfig config = columnConfig;
            if (config != null) {
                spanCount = config.columnCount;
            }
            gridLayoutManager = new GridLayoutManager(HotelInfoServicesActivity.this, spanCount);
        }
        // ServicesSpanSizeLookup decides how many columns each row spans.
        gridLayoutManager.setSpanSizeLookup(new ServicesSpanSizeLookup(HotelInfoServicesActivity.this));

        // Row layout per layoutType; 0 keeps the default grid_item_first_page.
        int layoutResId = R.layout.grid_item_first_page;
        if (layoutType == -1) {
            layoutResId = R.layout.grid_item_first_page_mgc;
        } else if (layoutType == 1) {
            layoutResId = R.layout.grid_item_first_page_p_1;
        } else if (layoutType == 2) {
            layoutResId = R.layout.grid_item_first_page_p_2;
        } else if (layoutType == 3) {
            layoutResId = R.layout.grid_item_first_page_p_3;
        } else if (layoutType == 4) {
            layoutResId = R.layout.grid_item_first_page_p_4;
        }
        // The adapter receives the same items list object, the description WebView (possibly null)
        // and the colours as they stand at this point.
        adapter = new HotelServicesAdapter(this, items, descriptionWebView, columnConfig, layoutResId, deviceSizeClass, currentNode.getMoreInfoLinkTitle(), gradientColor, fontColor, currentNode.isHasChildConditions(), isHotelMode, currentNode.getId());
        gridView.setAdapter(adapter);
        gridLayoutManager.setSmoothScrollbarEnabled(true);
        gridView.setLayoutManager(gridLayoutManager);
        // Restores the row saved by onStop; for a new instance this is 0.
        gridLayoutManager.scrollToPosition(scrollPosition);

        // Posted so ServicesReadyRunnable runs only after onCreate returns and the grid has its
        // adapter and layout manager.
        gridView.post(new ServicesReadyRunnable(this));

        // Push prompt for non-news hotel-mode screens: it needs a stored hotel id, push enabled on
        // the hotel DAO, a network, and the hotel in neither the enabled nor the disabled owners
        // list. A must-be-push hotel is subscribed silently; any other gets a yes/no dialog.
        if (!isNewsNode(currentNode)) {
            if (AppPreferences.instance.getHotelId() != null && AppData.getInstance().getHotelDAO() != null && AppData.getInstance().getHotelDAO().isPushEnabled() && isHotelMode) {
                String hotelId = AppPreferences.instance.getHotelId();
                if (!AppPreferences.instance.getDisPushOwners().contains(hotelId) && !AppPreferences.instance.getEnPushOwners().contains(hotelId)) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        boolean mustBePushHotel = AppPreferences.instance.getMustBePushOwners().contains(hotelId);
                        if (mustBePushHotel) {
                            FirebaseService.subscribe();
                        } else {
                            String cityName = getString(R.string.receive_notifications_question) + " " + AppPreferences.instance.getHotelName();
                            DialogInterface.OnClickListener yesOnClickListener = new PushEnableClickListener(HotelInfoServicesActivity.this);
                            DialogInterface.OnClickListener noOnClickListener = new LogoutClickListener(HotelInfoServicesActivity.this);
                            Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(HotelInfoServicesActivity.this, "", cityName, getString(R.string.answer_yes), getString(R.string.answer_no), yesOnClickListener, noOnClickListener, R.layout.alert_dialog_3);
                            dialog.show();
                        }
                    }
                }
            }
        } else {
            if (currentNode != null) {
                // For news nodes, a silent subscribe needs network, areNotificationsEnabled
                // returning true for the app_name_any string, and the hotel in the must-be-push
                // list but in neither the enabled nor the disabled list.
                if (NetworkUtils.isNetworkAvailable() && areNotificationsEnabled(HotelInfoServicesActivity.this, AGApplication.appContext.getString(R.string.app_name_any))
                        && AppPreferences.instance.getMustBePushOwners().contains(AppPreferences.instance.getHotelId()) && !AppPreferences.instance.getDisPushOwners().contains(AppPreferences.instance.getHotelId()) && !AppPreferences.instance.getEnPushOwners().contains(AppPreferences.instance.getHotelId())) {
                    FirebaseService.subscribe();
                } else if ((isNewsNode(currentNode) || (currentNode.getId().equals(AppPreferences.instance.getHotelId()) && AppData.getInstance().getHotelDAO().isPushEnabled())) && (isNewsNode(currentNode) || (!AppPreferences.instance.getEnPushOwners().contains(AppPreferences.instance.getHotelId()) && !AppPreferences.instance.getDisPushOwners().contains(AppPreferences.instance.getHotelId())))) {
                    showSubscribeLayout();
                    // Size class 2 enlarges the prompt text to 24 sp with 20 dp padding and makes
                    // both buttons 200 by 60 dp.
                    if (deviceSizeClass == 2) {

                        TextView infoText = (TextView) findViewById(R.id.info_text);
                        infoText.setTextSize(24f);
                        int dp20 = (int) (20 * displayMetrics.density);
                        infoText.setPadding(dp20, dp20, dp20, dp20);

                        TextView yesText = (TextView) findViewById(R.id.yes_buttonTV);
                        TextView noText  = (TextView) findViewById(R.id.no_buttonTV);
                        yesText.setTextSize(24f);
                        noText.setTextSize(24f);

                        CardView yesCard = (CardView) findViewById(R.id.yes_buttonCV);
                        CardView noCard  = (CardView) findViewById(R.id.no_buttonCV);
                        ViewGroup.MarginLayoutParams lp_yes = new LinearLayout.LayoutParams(
                                (int)(200 * displayMetrics.density),
                                (int)(60 * displayMetrics.density));
                        ViewGroup.MarginLayoutParams lp_no = new LinearLayout.LayoutParams(
                                (int)(200 * displayMetrics.density),
                                (int)(60 * displayMetrics.density));
                        lp_yes.setMargins(0, 0, 1 * dpSizePixels, 1 * dpSizePixels);
                        lp_no.setMargins(1 * dpSizePixels, 0, 0, 1 * dpSizePixels);

                        yesCard.setLayoutParams(lp_yes);
                        noCard.setLayoutParams(lp_no);
                    }
                }
            }
        }

        // The map button is shown for the current subdestination and the destination. The hotel's
        // own node needs a hotel city id and a hotel POI with a position, and then gets the
        // partner label. Any other node needs coordinates that aren't both near zero.
        if (currentNode.getId().equals(AppData.getInstance().getCurrentSubdestinationId())) {
            if (buttonShowOnMapCV != null && layoutType >= 0) {
                buttonShowOnMapCV.setVisibility(View.VISIBLE);
            }
        } else if (currentNode.getId().equals(AppPreferences.instance.getDestinationId())) {
            if (buttonShowOnMapCV != null && layoutType >= 0) {
                buttonShowOnMapCV.setVisibility(View.VISIBLE);
            }
        } else if (AppPreferences.instance.getHotelId() != null && currentNode.getId().equals(AppPreferences.instance.getHotelId()) && AppPreferences.instance.getHotelCityId() != null) {

            boolean showOnMapButton = false;
            try {
                Poi pOi = AppData.getInstance().getHotelPoi();
                if (pOi != null) {
                    PoiItem poi = new PoiItem(pOi);
                    double lat = poi.location.getLat();
                    double lng = poi.location.getLng();
                    // Shown unless both coordinates are within 0.0001 of zero: lat 0 with lng 30.3
                    // still shows it. Any exception while reading the POI keeps it hidden.
                    if (!(Math.abs( lat - 0 ) < 0.0001) || !(Math.abs( lng - 0 ) < 0.0001)) {
                        showOnMapButton = true;
                    }
                }
            } catch (Exception e) {}

            if (showOnMapButton && buttonShowOnMapCV != null && layoutType >= 0) {
                buttonShowOnMapCV.setVisibility(View.VISIBLE);
                TextView buttonShowOnMapTV = (TextView) findViewById(R.id.buttonShowOnMapTV);
                if (buttonShowOnMapTV != null) {
                    buttonShowOnMapTV.setText(getResources().getString(R.string.partner_on_map_2));
                }
            }
        } else {
            // Same near-zero rule: a node at (0.00005, 0.00002) counts as having no position and
            // the button stays hidden.
            boolean showOnMap = (Math.abs( this.currentNode.getLat() - 0 ) < 0.0001) && (Math.abs( this.currentNode.getLng() - 0 ) < 0.0001) ? false : true;
            if (showOnMap && buttonShowOnMapCV != null && layoutType >= 0) {
                buttonShowOnMapCV.setVisibility(View.VISIBLE);
            }
        }

        // Search ids come from the container's node index entry for this node, copied into a new
        // list, and only when that entry is searchable and has POI ids.
        NodeIndexDoc nodeIndexDoc;
        if (AppData.getInstance().getContainer() != null && (nodeIndexDoc = (AppData.getInstance().getContainer()).nodeIndexDoc) != null) {
            Map<String, NodeIndex> nodeIndex;
            if ((nodeIndex = nodeIndexDoc.nodeIndex) != null) {
                NodeIndex nodeIndexItem;
                if ((nodeIndexItem = nodeIndex.get(this.currentNode.getId())) != null) {
                    if (nodeIndexItem.isSearchable() && nodeIndexItem.getPoiIds() != null) {
                        poiIds = new ArrayList(nodeIndexItem.getPoiIds());
                    }
                }
            }
        }

        if (this.currentNode.getLink() != null && this.currentNode.getLink().getParams() != null && !this.currentNode.getLink().getParams().isEmpty()) {
            Object valueType = this.currentNode.getLink().getParams().get("type");
            if ("SPE".equals(valueType)) {
                isSpecialLink = true;
            }
        }

        RelativeLayout simpleSearchViewRL = (RelativeLayout) findViewById(R.id.simpleSearchViewRL);
        simpleSearchViewRL.setVisibility(View.GONE);

        // The search bar is shown and wired only when the node isn't a special link and has POI
        // ids to search.
        if (!this.isSpecialLink && poiIds != null && !poiIds.isEmpty()) {
            simpleSearchViewRL.setVisibility(View.VISIBLE);
            this.setupSearchField();
        }

        AppDataContainer container = AppData.getInstance().getContainer();
        // Hotel mode with a region defined and location turned off shows a dialog leading to
        // location settings, unless the "hideGPSDialog" preference is "true".
        if (isHotelMode && container != null) {
            HotelInfoDoc hotelInfoDoc = container.hotelInfoDoc;
            if (hotelInfoDoc != null && hotelInfoDoc.region != null && !NetworkUtils.locationTracker.isLocationEnabled() && !"true".equals(AppPreferences.instance.getPreference("hideGPSDialog"))) {
                Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, "", getString(R.string.gps_off_notification_2), getString(R.string.menu_action_settings), getString(R.string.cancel), (d, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)), new DismissDialogListener(), R.layout.alert_dialog_checkbox);
                dialog.setOnDismissListener(new DialogDismissListener2(dialog));
                dialog.show();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Removes this node's "node:<id>" preference and unbinds the music service; isServiceBound
        // is cleared to match.
        super.onDestroy();
        if (currentNode != null) {
            AppPreferences.instance.removePreference("node:" + currentNode.getId());
        }
        unbindMusicService();
        isServiceBound = false;
    }

    @Override
    public final void onPause() {
        // Nothing happens across a configuration change. isPlaying, set by openItem and by back
        // from a child node, is consumed here and leaves the music running. Other pauses, such as
        // back from the root node, call toggleBackgroundMusic while hotel background music is
        // active.
        super.onPause();
        if (isChangingConfigurations()) {
            // Configuration change: nothing to do
        } else if (isPlaying) {
            isPlaying = false;
        } else if (AppData.getInstance().isBackroundMusicPlaying() && BackgroundMusicController.getInstance().isActive()) {
            if (AppPreferences.instance.hasHotelId() && AppData.getInstance().getHotelDAO() != null) {
                PoiItem poi = AppData.getInstance().getPoiById("poi");
                if (poi != null && !poi.getAudioFiles().isEmpty()) {
                    toggleBackgroundMusic();
                }
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (gridLayoutManager != null) {
            scrollPosition = gridLayoutManager.findFirstVisibleItemPosition();
        }
        wasStopped = true;
        // Stay time is recorded only for the root node, and only after onStart has set
        // resumeMillis. Each stop adds its own spell in whole seconds (the database sums them).
        // A non-positive elapsed value, as after a clock change, is ignored.
        if (currentNode != null && isRootNode && resumeMillis > 0) {
            long elapsed = System.currentTimeMillis() - resumeMillis;
            if (elapsed > 0) {
                totalStayMillis += elapsed;
                // Seconds are whole: an elapsed 95,400 ms adds 95 under the node id with kind
                // "ROOT"; the leftover 400 ms is lost for the database, though totalStayMillis
                // keeps it.
                PushHistoryDB.getInstance().insertOrUpdateStayTime(currentNode.getId(), "ROOT", (int) (elapsed / 1000));
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A clear request left by clearSearch is consumed here: the field empties and the shared
        // flag goes back to false, so only the first screen resumed clears its text this way.
        if (AppData.getInstance().isClearSearch() && searchField != null) {
            searchField.setText("");
            AppData.getInstance().setClearSearch(false);
        }
    }

    // ── Navigation ────────────────────────────────────────────────────────

    @Override
    public final void onBackPressed() {
        // Back first closes a visible service list. Only when the fragment, its view or the
        // container is missing, or the list is hidden, does the activity go back.
        FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);

        Fragment fragment = serviceListFragment;
        if (fragment == null
                || fragment.getView() == null
                || serviceListFragment.getView().getVisibility() != View.VISIBLE
                || serviceListContainer == null) {

            super.onBackPressed();

            if (!this.isRootNode) {
                // Leaving a child node sets isPlaying so the following onPause keeps background
                // music playing; backing out of the root leaves it false, so music is paused.
                isPlaying = true;
            }

        } else {
            hideServiceList();
        }
    }

    // ── User interactions ────────────────────────────────────────────────

    /**
     * Show on map button handler.
     */
    @Override
    public void showOnMap(View view) {
        showOnMapOrAnimation(view);
    }

    public void showOnMapOrAnimation(View view) {
        // Map launch. Nothing happens without a destination id. Offline, the destination must be
        // fully stored, marked "100" in "citiesViewMode", or a network toast is shown.
        String destId = AppPreferences.instance.getDestinationIdOrNull();
        if (destId == null) return;
        if (!NetworkUtils.isNetworkAvailable()) {
            HashMap<String, String> citiesViewMode = (HashMap) AppPreferences.instance.getStringMap("citiesViewMode");
            if (citiesViewMode.get(destId) == null || !citiesViewMode.get(destId).equals("100")) {
                showToast(getResources().getString(R.string.network_unavailable));
                return;
            }
        }

        if (currentNode == null) return;
        String hotelId = AppPreferences.instance.getHotelId();
        // The hotel's own node is shown on the map by BottomBarManager.
        if (hotelId != null && currentNode.getId().equals(hotelId)) {
            new BottomBarManager().showHotelOnMap(this);
            return;
        }

        // A node with no position, both coordinates within 0.0001 of zero, opens the
        // "mobile_guide" item instead; from the destination node openItem turns that into the
        // attractions node.
        boolean hasNoCoordinates = (Math.abs(currentNode.getLat()) < 0.0001) && (Math.abs(currentNode.getLng()) < 0.0001);
        if (hasNoCoordinates) {
            openItem(view, "mobile_guide", null);
            return;
        }

        // Offline, positions are checked against the first map's bounding box before
        // FastMapActivity opens; a missing destination, map list, first map or box each ends with
        // the network toast.
        if (!NetworkUtils.isNetworkAvailable()) {
            HashMap<String, String> citiesViewMode2 = (HashMap) AppPreferences.instance.getStringMap("citiesViewMode");
            if (citiesViewMode2.get(AppPreferences.instance.getDestinationId()) == null ||
                    !citiesViewMode2.get(AppPreferences.instance.getDestinationId()).equals("100")
                    || AppData.getInstance().getDestination() == null) {
                showToast(getResources().getString(R.string.network_unavailable));
                return;
            }
            List<MapArea> maps = AppData.getInstance().getDestination().getMaps();

            if (maps == null || maps.size() == 0 || maps.get(0) == null) {
                showToast(getResources().getString(R.string.network_unavailable));
                return;
            }

            BoundingBox boundingBox = maps.get(0).getBoundingBox();
            if (boundingBox == null) {
                showToast(getResources().getString(R.string.network_unavailable));
                return;
            }

            // With rows present, every row whose node has both coordinates non-zero is collected.
            // One such node outside the box blocks the whole map with the outside-city toast; an
            // empty collection gives object not found.
            if (!items.isEmpty()) {
                boolean isOutOfCity = false;
                ArrayList<String> nodeList = new ArrayList<>();
                Iterator<HotelServiceItem> it = items.iterator();
                while (it.hasNext()) {
                    HotelServiceItem next = it.next();
                    double lat = next.node.getLat();
                    double lng = next.node.getLng();
                    if (0 != lat && 0 != lng) {
                        nodeList.add(next.node.getId());
                        // Bounds are strict: a node exactly on the east edge counts as outside.
                        if (!(lng < boundingBox.getEast()) || !(lng > boundingBox.getWest()) ||
                                !(lat < boundingBox.getNorth()) || !(lat > boundingBox.getSouth())) {
                            isOutOfCity = true;
                        }
                    }
                }
                if (isOutOfCity) {
                    showToast(getResources().getString(R.string.point_is_outside_city));
                    return;
                }
                if (nodeList.isEmpty()) {
                    showToast(getResources().getString(R.string.object_not_found));
                    return;
                }
                Bundle extras = new Bundle();
                extras.putInt("key_route_id", 0);
                extras.putStringArrayList("nodeList", nodeList);
                Intent intent = new Intent(this, FastMapActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
                return;
            }

            // Without rows, only the current node is checked against the box and shown.
            double lat = currentNode.getLat();
            double lng = currentNode.getLng();
            if (!((lng < boundingBox.getEast()) && (lng > boundingBox.getWest())
                    && (lat < boundingBox.getNorth()) && (lat > boundingBox.getSouth()))) {
                showToast(getResources().getString(R.string.point_is_outside_city));
                return;
            }

            ArrayList<String> nodeList2 = new ArrayList<>();
            nodeList2.add(currentNode.getId());
            Bundle extras = new Bundle();
            extras.putInt("key_route_id", 0);
            extras.putStringArrayList("nodeList", nodeList2);
            Intent intent = new Intent(this, FastMapActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
            return;
        }

        // Online with no rows, the current node alone is sent as the node list.
        if (items.isEmpty()) {
            ArrayList<String> nodeList3 = new ArrayList<>();
            nodeList3.add(currentNode.getId());
            Bundle extras = new Bundle();
            extras.putInt("key_route_id", 0);
            extras.putStringArrayList("nodeList", nodeList3);
            Intent intent = new Intent(this, FastMapActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
            return;
        }

        // Online, every row whose node has both coordinates non-zero goes to the map; a row at lat
        // 59.9, lng 0 is left out. FastMapActivity gets route id 0 and the id list under
        // "nodeList".
        ArrayList<String> catNids = new ArrayList<>();
        Iterator<HotelServiceItem> it2 = items.iterator();
        while (it2.hasNext()) {
            HotelServiceItem next2 = it2.next();
            if (0 != next2.node.getLat() && 0 != next2.node.getLng()) {
                catNids.add(next2.node.getId());
            }
        }
        if (catNids.isEmpty()) {
            showToast(getResources().getString(R.string.object_not_found));
            return;
        }

        Bundle extras = new Bundle();
        extras.putInt("key_route_id", 0);
        extras.putStringArrayList("nodeList", catNids);
        Intent intent = new Intent(this, FastMapActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void goToChild(View view) {
        if (view == null) {
            return;
        }
        // Scans the tapped view's tree for the first ImageView whose toString contains "rightIV"
        // and opens the node id before the first underscore of its tag: tag "spa_3" opens "spa". A
        // tag without an underscore opens nothing, and only that first match is tried.
        for (View childView : collectChildViews(view)) {
            if (!(childView instanceof ImageView) || !childView.toString().contains("rightIV")) {
                continue;
            }
            ImageView imageView = (ImageView) childView;
            String tag = (String) imageView.getTag();
            if (tag != null && tag.contains("_")) {
                openItem(imageView, tag.split("_")[0], null);
            }
            break;
        }
    }

    /**
     * Opens the screen for the clicked item.
     * @param view        Clicked view
     * @param nodeId      Node ID from node.getId()
     * @param className   Link type; "CUSTOM" opens the custom HTML page
     */
    public final void openItem(View view, String nodeId, String className) {
        if (nodeId == null || nodeId.isEmpty()) {
            return;
        }

        // ── click-debounce ────────────────────────────────────────────────
        long now = SystemClock.elapsedRealtime();
        // Taps within 1000 ms of the last accepted one are dropped: with a tap accepted at 5000
        // ms, one at 5800 ms is ignored and one at 6100 ms opens. Only accepted taps move
        // lastClickTime, and the check runs before every route below.
        if (now - lastClickTime <= 1000) return;
        lastClickTime = now;

        // ── CUSTOM link ──────────────────────────────────────────────────
        if (className != null && className.equals("CUSTOM")) {
            Intent customPage = new Intent(this, WebActivityForHtmlCustomNode.class);
            customPage.putExtra("nodeId", nodeId);
            startActivity(customPage);
            return;
        }

        // ── news "more info" virtual item ────────────────────────────────
        if (nodeId.equals("hotelNewsMoreInfoLink")
                && currentNode.getMoreInfoLink() != null
                && !currentNode.getMoreInfoLink().isEmpty()) {
            // The "hotelNewsMoreInfoLink" row added by buildServiceItems opens the node's
            // more-info URL in WebActivity2 with its title.
            String linkUrl = currentNode.getMoreInfoLink();
            Intent webIntent = new Intent(this, WebActivity2.class);
            webIntent.putExtra("key_url", linkUrl);
            webIntent.putExtra("title", currentNode.getMoreInfoLinkTitle());
            startActivity(webIntent);
            return;
        }

        // ── item known to the repository: nothing to open ────────────────
        if (ItemRepository.getInstance().getItem(nodeId) != null) {
            return;
        }

        // ── offers root ──────────────────────────────────────────────────
        if (nodeId.equals(AppData.getInstance().getOffersRootNodeId())) {
            openOffersNode();
            return;
        }

        // ── resolve node by ID ───────────────────────────────────────────
        Node targetNode = null;
        // From the destination node, "mobile_guide" means the attractions node, found by its slug
        // after clearing the current filter; a failed lookup shows an error toast.
        if (nodeId.equals("mobile_guide") && currentNode.getId().equals(AppPreferences.instance.getDestinationId())) {
            AppData.clearFilter();
            targetNode = AppData.getInstance().getDestinationNodeByLikeParameter("\"slug\":\"attractions\"");
            if (targetNode == null) {
                showToast(getResources().getString(R.string.something_went_wrong));
                return;
            }
        } else {
            targetNode = AppData.getInstance().getNodeById(nodeId);
        }

        // ── fallback: register the offers root node and retry ────────────
        if (targetNode == null) {
            ItemRepository.getInstance().register(AppData.getInstance().getNodeById(AppData.getInstance().getOffersRootNodeId()));
            targetNode = AppData.getInstance().getNodeById(nodeId);
        }

        // ── still null? give up ──────────────────────────────────────────
        if (targetNode == null) {
            return;
        }

        // ── remember subdestination ──────────────────────────────────────
        if (targetNode.getLocation() != null) {
            // Any node with a location becomes the current subdestination, which later decides the
            // map button and whether the offers root is registered again.
            AppData.getInstance().setCurrentSubdestinationId(nodeId);
        }

        // ── map with TTS check ───────────────────────────────────────────
        if (targetNode.getActivityClassName() != null
                && targetNode.getActivityClassName().equals(".FastMapActivity")) {

            // Map nodes: when TTS isn't available, no download is running and the network is up,
            // an install dialog is shown, but the map opens straight away without waiting for the
            // answer. Music and playback stop, isPlaying keeps onPause from toggling music, and a
            // NavigationEvent is posted.
            if (!TtsChecker.instance.isAvailable()
                    && !NetworkUtils.state.isDownloadManagerActive()
                    && NetworkUtils.isNetworkAvailable()) {
                DialogInterface.OnClickListener onTtsInstall = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            Intent ttsIntent = new Intent("android.intent.action.VIEW")
                                    .setData(Uri.parse("market://details?id=com.google.android.tts"));
                            startActivityForResult(ttsIntent, 103);
                        } catch (ActivityNotFoundException e2) {
                            Logger.error("HotelInfoServicesActivity", "Failed ti install Google TTS from Google Play", e2);
                        }
                    }
                };
                Dialog ttsDialog = DialogFactory.DialogBuilders.INSTANCE.createYesNoDialog(this, R.string.attention, R.string.tts_install_text, R.string.dialog_ok, android.R.string.no, onTtsInstall);
                ttsDialog.show();
            }
            isPlaying = true;
            BackgroundMusicController.getInstance().stop();
            PlaybackManager.getInstance().stop();
            openNode(targetNode);

            EventBus.getInstance().post(new NavigationEvent());
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> emptyMap = new HashMap<>();
        // A node without params gets an empty map here, so the "isShowHeaderText" put below cannot
        // hit null.
        if (targetNode.getParams() == null) {
            targetNode.setParams(emptyMap);
        }

        // ── propagate speType ────────────────────────────────────────────
        if (currentNode.getParams() != null && currentNode.getParams().get("speType") != null) {
            // The current node's speType, turned into a string, is stored in AppData before the
            // target opens.
            AppData.getInstance().setCurrentSpeType("" + currentNode.getParams().get("speType"));
        }

        // ── file attachment info node ────────────────────────────────────
        if (IHotelNode.NODE_TYPE.INFO.name().equals(targetNode.getType())
                && targetNode.isFromAttachment()) {
            // Info nodes built from a file attachment open the information screen at document "0"
            // with the node name as title.
            params.put("nodeId",         targetNode.getId());
            params.put("documentNumber", "0");
            params.put("activityTitle",  targetNode.getName());
            openActivity(".hotels.HotelInfoInformationActivity", params);
            return;
        }

        setBackgroundNodeParams(targetNode);
        // When a different subdestination is current, the offers root is registered again in
        // ItemRepository and the returned node is opened instead.
        if (targetNode.getId().equals(AppData.getInstance().getOffersRootNodeId())
                && AppData.getInstance().getCurrentSubdestinationId() != null
                && !AppData.getInstance().getCurrentSubdestinationId().equals(nodeId)) {
            targetNode = ItemRepository.getInstance().register(targetNode);
        }

        // The "city_services_jourlal" node is opened with its header text shown.
        if (nodeId.equals("city_services_jourlal")) {
            targetNode.getParams().put("isShowHeaderText", Boolean.TRUE);
        }

        // Set before the routes below, so the onPause that follows this navigation keeps music
        // playing.
        isPlaying = true;

        // ── link resolution ──────────────────────────────────────────────
        boolean onLinkActivity = false;
        String  externalUrl    = null;

        try {
            // External link routing applies only once isServiceBound is set, which
            // buildServiceItems does when a row has an HREF link. Weather links while offline and
            // currency converter links skip it and go to openNode, as do links with an "mgc_href".
            if (isServiceBound
                    && IHotelNode.NODE_TYPE.LINK.name().equals(targetNode.getType())
                    && targetNode.getLink() != null
                    && targetNode.getLink().getActivity() != null
                    && targetNode.getLink().getActivity().equals("HREF")) {

                Map<String, Object> linkParams = targetNode.getLink().getParams();
                if (linkParams != null) {
                    boolean skipWeather  = linkParams.get("weather") != null && !NetworkUtils.isNetworkAvailable();
                    boolean skipCurrency = !skipWeather && linkParams.get("currencyconverter") != null
                            && (Boolean) linkParams.get("currencyconverter");

                    if (!skipWeather && !skipCurrency) {
                        Object rawHref = linkParams.get("href");
                        Object rawMgc  = linkParams.get("mgc_href");

                        String href     = rawHref != null ? rawHref.toString() : null;
                        String mgcHref  = rawMgc  != null ? rawMgc.toString()  : null;

                        // Links with an mgc_href are opened inside the app
                        if (mgcHref == null) {
                            // A plain href needs the network; offline the user gets a toast and
                            // nothing opens. Hrefs the embedded browser doesn't take, and tel: or
                            // mailto links, are marked as external.
                            if (!NetworkUtils.isNetworkAvailable()) {
                                showToast(getResources().getString(R.string.network_unavailable));
                                return;
                            }
                            if (!AppData.useEmbededBrowser(href)
                                    || href.startsWith("tel:")
                                    || href.contains("mailto")) {
                                externalUrl    = href;
                                onLinkActivity = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here is logged and the target falls back to openNode below.
            Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
        }

        // ── open external URL or navigate to activity ────────────────────
        if (!onLinkActivity || externalUrl == null) {
            openNode(targetNode);
            return;
        }

        // ── log external link visit ──────────────────────────────────────
        if (AppPreferences.instance.getHotelId() != null && currentNode != null) {
            // External visits from an "HTL"-owned screen are counted per node and URL in
            // PushHistoryDB; a failure there is only logged and doesn't block opening.
            try {
                boolean isHtlOwner = currentNode.getOwnerType() != null
                        && currentNode.getOwnerType().equals("HTL");
                if (isHtlOwner) {
                    PushHistoryDB.getInstance().insertOrUpdateExternalLinkCounter(
                            currentNode.getId(), externalUrl);
                }
            } catch (Exception e) {
                Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
            }
        }

        // ── try Chrome Custom Tabs ───────────────────────────────────────
        boolean openedInTab = false;
        CustomTabsSession navHelper = getCustomTabSession();
        // The tab path needs a custom tabs session, partner mode, an active dialog, and the session
        // to accept the URI. When any of these is missing, or any step throws, openNode is used
        // instead.
        if (navHelper != null && isPartnerMode) {

            // Add a scheme to a bare domain
            String tabUrl = externalUrl.startsWith("http")
                    ? externalUrl
                    : "https://" + externalUrl;

            if (activeDialog != null && navHelper.mayLaunchUrl(Uri.parse(tabUrl), null, null)) {
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    // OR-ing 0xff000000 makes the toolbar fully opaque: a colour value 0x33CCCCCC
                    // becomes 0xFFCCCCCC. The secondary bar keeps the resource colour unchanged.
                    Integer toolbarColorInt        = getResources().getColor(
                                    R.color.color_gray_border) | 0xff000000;
                    Integer secondaryToolbarColorInt = getResources().getColor(
                            R.color.color_gray_border);

                    builder.setToolbarColor(toolbarColorInt);
                    builder.setSecondaryToolbarColor(secondaryToolbarColorInt);
                    builder.setShowTitle(true);
                    builder.setUrlBarHidingEnabled(true);
                    builder.setInstantAppsEnabled(true);

                    // The home action button fires a PendingIntent for
                    // HotelInfoHotelAndCityEnterActivity in a new task.
                    Intent crmIntent = new Intent(this, HotelInfoHotelAndCityEnterActivity.class);
                    crmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            this, 0, crmIntent, 67108864);
                    builder.setActionButton(
                            BitmapFactory.decodeResource(getResources(), R.drawable.home_7_128),
                            getString(R.string.web_home), pendingIntent);

                    // The secondary toolbar carries BottomBarManager's remote views, clickable ids
                    // and click intent, built with beaconScanner.
                    builder.setSecondaryToolbarViews(
                            BottomBarManager.buildRemoteViews(this, beaconScanner),
                            BottomBarManager.getClickableIds(),
                            BottomBarManager.createPendingIntent(this));
                    builder.setStartAnimations(AGApplication.appContext, R.anim.move_in, R.anim.move_out);
                    builder.setExitAnimations(AGApplication.appContext, R.anim.move_in, R.anim.move_out);
                    CustomTabsIntent tabsIntent = builder.build();

                    Uri uri = Uri.parse(tabUrl);
                    // With no custom tabs browser package, the URL opens in WebviewActivity
                    // instead; both paths count as opened, so openNode is skipped.
                    String packageName = CustomTabsClient.getPackageName(this, null);
                    if (packageName == null) {
                        Intent fallback = new Intent(this, WebviewActivity.class);
                        fallback.putExtra("extra.url", uri.toString());
                        startActivity(fallback);
                    } else {
                        tabsIntent.intent.setPackage(packageName);
                        tabsIntent.launchUrl(this, uri);
                    }
                    openedInTab = true;
                } catch (Exception e) {
                    Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
                }
            }
        }
        if (!openedInTab) {
            openNode(targetNode);
        }
    }

    // ── GPS step dialogs ──────────────────────────────────────────────────

    public final void checkVisitorLocation(RegionLocation region) {
        try {
            // Uses the last known location only; with none, nothing changes, no dialog appears and
            // locationState keeps its value. Inside the region the visitor question is shown and
            // gpsDialogShown set; outside, the state becomes OUTSIDE_BY_CODE_DECISION. Any
            // exception resets the state to STILL_NOT_KNOW.
            final LatLng lastLatLng = NetworkUtils.locationTracker.getLastLocation();
            if (lastLatLng != null) {
                final double lat = lastLatLng.getLat();
                final double lng = lastLatLng.getLng();
                Location locationDTO = new Location(lat, lng);
                if (region.pointLiesIn(locationDTO)) {
                    // Size class 0 in orientation 1 uses the vertical dialog layout; all other
                    // cases use the standard one.
                    int layoutId = AGActionBarActivity.deviceSizeClass == 0 && getResources().getConfiguration().orientation == 1 ? R.layout.alert_dialog_vertical_2 : R.layout.alert_dialog;
                    Dialog tmp = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, "", getString(R.string.you_are_visitor), getString(R.string.yes_correct), getString(R.string.not_visitor), new DialogOptionClickListener(this, 1), new OutsideAnswerClickListener(this), layoutId);
                    // Touches outside the dialog don't dismiss it, so the user has to answer it.
                    tmp.setCanceledOnTouchOutside(false);
                    tmp.show();
                    gpsDialogShown = true;
                } else {
                    locationState = LocationState.OUTSIDE_BY_CODE_DECISION;
                }
            }
        } catch (Exception e) {
            Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
            locationState = LocationState.STILL_NOT_KNOW;
        }
    }

    public final void showGpsOffDialog(final RegionLocation region) {
        // The region is kept for gpsSettingsLauncher. Settings opens through the launcher, so
        // returning re-checks the visitor location; cancel checks at once with whatever location
        // is known.
        pendingRegion = region;
        Dialog tmp = DialogFactory.DialogBuilders.INSTANCE.createDialog(
                this, "",
                getString(R.string.gps_off_notification_2),
                getString(R.string.menu_action_settings),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        gpsSettingsLauncher.launch(intent);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkVisitorLocation(region);
                    }
                },
                R.layout.alert_dialog_checkbox);
        tmp.setOnDismissListener(new DialogDismissListener2(tmp));
        tmp.show();
    }

    public final void showGpsPermissionDialog(RegionLocation region) {
        // The positive answer goes to LocationRegionClickListener and the negative one to
        // DispatchClickListener with code 3, both with the region.
        DialogInterface.OnClickListener positiveListener = new LocationRegionClickListener(this, region);
        DialogInterface.OnClickListener negativeListener = new DispatchClickListener(this, region, 3);
        Dialog tmp = DialogFactory.DialogBuilders.INSTANCE.createDialog(
                this, "GPS",
                getString(R.string.permissions_request_gps_comments),
                getString(R.string.going_on),
                getString(android.R.string.cancel),
                positiveListener, negativeListener,
                R.layout.alert_dialog_3);
        tmp.setCanceledOnTouchOutside(false);
        tmp.show();
        // Recorded as shown as soon as the dialog appears, before any answer.
        AppPreferences.instance.setPreference("gps_popup_shown", "yes");
    }

    // ── Subscribe / unsubscribe ───────────────────────────────────────────

    /**
     * Unsubscribe button handler.
     */
    public void onClickNotifyNo(View view) {
        // Offline, nothing changes. Outside news nodes the unsubscribe happens at once; on a news
        // node the user first confirms in a dialog naming the hotel.
        if (!NetworkUtils.isNetworkAvailable()) {
            showToast(getResources().getString(R.string.network_unavailable));
            return;
        }

        if (!isNewsNode(currentNode)) {
            unsubscribeFromNotifications();
        } else {
            DialogInterface.OnClickListener unsubListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    unsubscribeFromNotifications();
                }
            };
            String unsubText = getResources().getString(R.string.latest_news_and_special_offers_tip) + " " + AppPreferences.instance.getHotelName();
            Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(view.getContext(), "", unsubText, view.getContext().getString(R.string.going_on), view.getContext().getString(R.string.text_button_cancel), unsubListener, null, R.layout.alert_dialog_white);
            dialog.show();
        }
    }

    public final void unsubscribeFromNotifications() {
        // The hotel id moves to the disabled owners and leaves the enabled and must-be-push lists,
        // so onCreate no longer subscribes it silently or shows the yes/no dialog.
        AppPreferences.instance.addDisPushOwners(AppPreferences.instance.getHotelId());
        AppPreferences.instance.removeEnPushOwners(AppPreferences.instance.getHotelId());
        AppPreferences.instance.removeMustBePushOwners(AppPreferences.instance.getHotelId());
        AppPreferences.instance.setOwnerIdToUnsubscribe(null);
        View viewById = findViewById(R.id.subscribe_layout);
        if (viewById != null) {
            // A news node keeps the layout and redraws it with the subscribe button; other screens
            // hide it.
            if (isNewsNode(currentNode)) {
                showSubscribeLayout();
            } else {
                viewById.setVisibility(View.GONE);
            }
        }
        // FirebaseService.unsubscribe runs last, after the preferences already record the choice.
        FirebaseService.unsubscribe();
    }

    /**
     * Subscribe button handler.
     */
    public void onClickNotifyYes(View view) {
        // Three outcomes: offline gives a toast; notifications off for the app give a dialog whose
        // settings button is handled by ImageLoadListener; otherwise the hotel joins the enabled
        // owners, leaves the disabled ones and is subscribed.
        if (!NetworkUtils.isNetworkAvailable()) {
            showToast(getResources().getString(R.string.network_unavailable));
        } else if (!areNotificationsEnabled(this, AGApplication.appContext.getString(R.string.app_name_any))) {
            String text = getString(R.string.allow_push);
            Dialog tmp = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, "", text, getString(R.string.go_to_settings), getString(R.string.text_button_cancel), new ImageLoadListener(this), null, R.layout.alert_dialog_white);
            tmp.show();
        } else {
            AppPreferences.instance.addEnPushOwners(AppPreferences.instance.getHotelId());
            AppPreferences.instance.removeDisPushOwners(AppPreferences.instance.getHotelId());
            FirebaseService.subscribe();
            View viewById = findViewById(R.id.subscribe_layout);
            if (viewById != null) {
                if (isNewsNode(currentNode)) {
                    showSubscribeLayout();
                } else {
                    viewById.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Show Subscribed/Unsubscribe message
     */
    public final void showSubscribeLayout() {
        // Shows the question with the hotel name. On news nodes the text and buttons follow the
        // enabled owners list: a subscribed hotel sees only the unsubscribe button, any other only
        // subscribe.
        findViewById(R.id.subscribe_layout).setVisibility(View.VISIBLE);
        TextView textView = (TextView) findViewById(R.id.info_text);
        textView.setText(getString(R.string.receive_notifications_question) + " " + AppPreferences.instance.getHotelName());
        if (isNewsNode(currentNode)) {
            CardView yesButton = (CardView) findViewById(R.id.yes_buttonCV);
            CardView noButton = (CardView) findViewById(R.id.no_buttonCV);
            TextView yesText = (TextView) findViewById(R.id.yes_buttonTV);
            TextView noText = (TextView) findViewById(R.id.no_buttonTV);
            if (AppPreferences.instance.getEnPushOwners().contains(AppPreferences.instance.getHotelId())) {
                textView.setText(getString(R.string.receive_title, AppPreferences.instance.getHotelName()));
                yesButton.setVisibility(View.GONE);
                noButton.setVisibility(View.VISIBLE);
                noText.setText(R.string.unsubscribe);
            } else {
                textView.setText(getString(R.string.dont_receive_title, AppPreferences.instance.getHotelName()));
                noButton.setVisibility(View.GONE);
                yesButton.setVisibility(View.VISIBLE);
                yesText.setText(getString(R.string.subscribe));
            }
        }
    }

    // ── Misc helpers ──────────────────────────────────────────────────────

    public final boolean isNewsNode(Node node) {
        // True only when the node's link params hold "news" as Boolean true; a missing link,
        // params or key gives false.
        if (node.getLink() == null || node.getLink().getParams() == null || node.getLink().getParams().get("news") == null) {
            return false;
        }
        return (Boolean) node.getLink().getParams().get("news");
    }

    /**
     * Clear search field handler.
     */
    public void clearSearch(View view) {
        // The shared clear flag makes other screens empty their own field on resume or setup; a
        // screen opened from search also goes back.
        searchField.setText("");
        AppData.getInstance().setClearSearch(true);
        if (startedBySearch) {
            onBackPressed();
        }
    }

    public void noAction(View view) {
        // Click handler that intentionally does nothing.
    }

    /**
     * Create a list with the view and its full recursive tree of children.
     *
     * @param view View.
     * @return List with a view and its full recursive tree of children.
     */
    public final ArrayList<View> collectChildViews(View view) {
        // A view that isn't a ViewGroup gives a one-element list holding itself.
        if (!(view instanceof ViewGroup)) {
            ArrayList<View> viewList = new ArrayList<View>();
            viewList.add(view);
            return viewList;
        }
        ArrayList<View> result = new ArrayList<View>();
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            ArrayList<View> viewList = new ArrayList<View>();
            viewList.add(view);
            viewList.addAll(collectChildViews(child));
            result.addAll(viewList);
        }
        return result;
    }

    /**
     * Opens the system notification settings of this app.
     */
    public final void openNotificationSettings(Context context) {
        // Above API 26 the app notification settings get the package extra and a new-task flag;
        // API 26 gets the same extra without the flag; older releases pass "app_package" and
        // "app_uid". A missing settings screen is only logged.
        String packageName = context.getPackageName();
        try {
            Intent intent = new Intent();
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt > 26) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (sdkInt == 26) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
            } else {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            startActivity(intent);
        } catch (Exception e) {
            Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
        }
    }

    public final void unregisterInstallStateUpdListener() {
        AppUpdateManager updateManager = this.appUpdateManager;
        if (updateManager != null) {
            ServicesInstallStateListener listener = this.installStateListener;
            if (listener != null) {
                updateManager.unregisterListener(listener);
            }
        }
    }

    @Override
    public final void onStart() {
        // ServicesStartRunnable is posted to the grid, so it runs after the current lifecycle
        // callback. The currentNode check also covers an onCreate that stopped early, when
        // gridView was never found.
        super.onStart();
        if (currentNode != null) gridView.post(new ServicesStartRunnable(this));

        // Root node only: the visit counter goes up once per instance, and resumeMillis opens the
        // stay spell that onStop closes.
        if (currentNode != null && isRootNode) {
            // Record visit (once per activity lifecycle)
            if (!visitCounted) {
                visitCounted = true;
                try {
                    PushHistoryDB.getInstance().insertOrUpdateVisitsCounter(currentNode.getId(), "ROOT");
                } catch (Exception e) {
                    Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
                }
            }
            // Start tracking stay time
            resumeMillis = System.currentTimeMillis();
        }

        // Reset on each start; checkVisitorLocation sets it again if it shows the visitor
        // question.
        gpsDialogShown = false;

        // Location checks run only in hotel mode with location services on and a hotel region
        // defined.
        if (isHotelMode && NetworkUtils.locationTracker.isLocationEnabled()) {
            RegionLocation hotelCoords = null;
            AppDataContainer container = AppData.getInstance().getContainer();
            if (container != null && container.hotelInfoDoc != null) {
                hotelCoords = container.hotelInfoDoc.region;
            }
            if (hotelCoords != null) {
                // When "time_count" exceeds 30, the stored answer drops to
                // OUTSIDE_BY_CODE_DECISION and the counter is reset, which forces a fresh check
                // below.
                if (AppPreferences.instance.preferences.getInt("time_count", 0) > 30) {
                    locationState = LocationState.OUTSIDE_BY_CODE_DECISION;
                    AppPreferences.instance.setTimeCount(0);
                }

                long now = System.currentTimeMillis();
                // Re-check when the state is unknown or was decided by code, or when the user said
                // outside more than 30 minutes (1,800,000 ms) ago; an answer 20 minutes old is
                // kept. An inside answer is re-checked only after the time_count reset above.
                boolean shouldCheck = locationState == LocationState.STILL_NOT_KNOW
                        || locationState == LocationState.OUTSIDE_BY_CODE_DECISION
                        || (locationState == LocationState.OUTSIDE_BY_USER_ANSWER
                            && (now - lastGpsPromptMillis) > 1000 * 60 * 30);
                if (shouldCheck) {
                    // With location permission granted, location off and "hideGPSDialog" unset,
                    // the GPS-off dialog is shown; in every other case the last known location is
                    // checked directly.
                    String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
                    if (hasPermissions(perms) && !NetworkUtils.locationTracker.isLocationEnabled()
                            && AppPreferences.instance.getPreference("hideGPSDialog") == null) {
                        showGpsOffDialog(hotelCoords);
                    } else {
                        checkVisitorLocation(hotelCoords);
                    }
                }
            }
        }

        // While the visitor question is open, background loading is not started here.
        if (currentNode != null && !gpsDialogShown) {
            startBackgroundLoads();
        }
    }

    public final void startBackgroundLoads() {
        // Each call starts a new HandlerThread, named with a random prefix, and posts
        // ServicesContextRunnable on it with the online flag and the thread. The spinner appears
        // only when online; refreshUi hides it.
        this.isRefreshing = false;

        boolean isOnline = NetworkUtils.isNetworkAvailable();
        if (isOnline) {
            spinnerLayout.setVisibility(View.VISIBLE);
        }

        String threadName = AppData.getInstance().getRandomString() + "_HotelInfoServices";
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        new Handler(handlerThread.getLooper()).post(new ServicesContextRunnable(this, isOnline, handlerThread));

        // A second thread fetches new info only for a stored hotel id and a node with child
        // conditions. The random name without its suffix is stored in AppData as the latest, so
        // each call replaces the previous one.
        if (AppPreferences.instance.getHotelId() != null && currentNode.isHasChildConditions() && AppPreferences.instance.getHotelId() != null) {
            wasStopped = false;
            Map<String, String> partnersSubscribedOnSystemMessages = AppPreferences.instance.getStringMap("partnersSubscribedOnSystemMessages");
            // Being subscribed to system messages means the hotel id has any entry in
            // "partnersSubscribedOnSystemMessages"; the value itself isn't looked at.
            final boolean isSubscribedOnSystemMessages = partnersSubscribedOnSystemMessages.get(AppPreferences.instance.getHotelId()) != null ? true : false;

            String infoThreadName = AppData.getInstance().getRandomString();
            AppData.getInstance().setLastThreadName_1(infoThreadName);
            infoThreadName += "_getNewInfoFromServer";

            HandlerThread infoThread = new HandlerThread(infoThreadName);
            infoThread.start();
            new Handler(infoThread.getLooper()).post(new HotelInfoServicesRefreshRunnable(this, infoThread, isSubscribedOnSystemMessages));
        }
    }

    // ── Voice input ───────────────────────────────────────────────────────

    /**
     * Mic button handler.
     * Starts/stops speech recognition.
     *
     * @param view mic button view.
     */
    public void processSpeechRecognizer(View view) {
        // Toggles listening. Starting needs RECORD_AUDIO; without it the permission is requested
        // with code 100, and onRequestPermissionsResult starts listening once granted. The icon
        // turns red while listening and grey otherwise.
        voiceButton = (ImageView) findViewById(R.id.voice_recognition);

        if (isListening) {
            speechRecognizer.stopListening();
            isListening = false;
            voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_grey));
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                return;
            }
            speechRecognizer.startListening(recognizerIntent);
            isListening = true;
            voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_red));
        }
    }

    // ── RecognitionListener ───────────────────────────────────────────────

    @Override
    public final void onBeginningOfSpeech() {
        // SpeechRecognizer callback stub
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {
        // SpeechRecognizer callback stub
    }

    @Override
    public final void onEndOfSpeech() {
        // SpeechRecognizer callback stub
    }

    @Override
    public final void onError(int error) {
        // Any recognition error ends the session and resets the mic icon.
        isListening = false;
        voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_grey));
    }

    @Override
    public final void onEvent(int eventType, Bundle params) {
        // SpeechRecognizer callback stub
    }

    @Override
    public final void onPartialResults(Bundle partialResults) {
        // SpeechRecognizer callback stub
    }

    @Override
    public final void onReadyForSpeech(Bundle params) {
        // SpeechRecognizer callback stub
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 100 from processSpeechRecognizer is handled. An empty result array, as on a
        // cancelled request, counts as denied; if starting fails after a grant, a generic error
        // toast is shown.
        if (requestCode == 100) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                try {
                    speechRecognizer.startListening(recognizerIntent);
                    isListening = true;
                    voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_red));
                } catch (Exception e) {
                    showToast(getResources().getString(R.string.something_went_wrong));
                }
            } else {
                isListening = false;
                voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_grey));
            }
        }
    }

    @Override
    public final void onResults(Bundle results) {
        // Only the best match is used, since one result was requested; it is written into the
        // search field but the search isn't started.
        ArrayList<String> result_arr = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        searchField.setText(result_arr.get(0));
        isListening = false;
        voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_grey));
    }

    @Override
    public final void onRmsChanged(float rmsdB) {
        // SpeechRecognizer callback stub
    }

    // ── Search ────────────────────────────────────────────────────────────

    /**
     * Search button handler.
     * Searches all POI within this Node.
     *
     * @param view view that triggered the search.
     */
    public void searchPois(View view) {
        // Without POI ids there is nothing to search. The trimmed query needs at least 3
        // characters: " ab " trims to "ab" and only gets the too-short toast.
        if (poiIds == null) {
            return;
        }
        String query = searchField.getText().toString().trim();
        if (query.length() < 3) {
            showToast(getString(R.string.search_too_short));
            return;
        }

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        searchField.clearFocus();

        // Each POI id matches when its lower-cased title contains the lower-cased query: "Muse"
        // matches "City Museum". Titles are cached in poiTitles, and ids without a title never
        // match.
        ArrayList<String> resultPoiIds = new ArrayList<>();
        if (poiTitles == null) {
            poiTitles = new HashMap();
        }
        Iterator<String> it = poiIds.iterator();
        while (it.hasNext()) {
            String poiId = it.next();
            String title = (String) poiTitles.get(poiId);
            if (title == null) {
                title = AppData.getInstance().getDestinationPoiTitleById(poiId);
                poiTitles.put(poiId, title);
            }
            if (query.isEmpty() || (title != null && title.toLowerCase(getResources().getConfiguration().locale).contains(query.toLowerCase()))) {
                resultPoiIds.add(poiId);
            }
        }

        // The query is saved as the search word of this node's FilterWrapper, creating the filter
        // map and the entry when missing, before the results open.
        if (AppData.getInstance().getMapOfNodeFilters() == null) {
            AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
        }
        if (AppData.getInstance().getMapOfNodeFilters().get(currentNode.getId()) == null) {
            AppData.getInstance().getMapOfNodeFilters().put(currentNode.getId(), new FilterWrapper());
        }
        if (AppData.getInstance().getMapOfNodeFilters().get(currentNode.getId()).getSearchWord() == null) {
            AppData.getInstance().getMapOfNodeFilters().get(currentNode.getId()).setSearchWord("");
        }

        AppData.getInstance().getMapOfNodeFilters().get(currentNode.getId()).setSearchWord(query);

        // Matches open HotelInfoPOIStaticGridActivity with the id list, this node's id and name,
        // and startedBySearch set, so its clear button can go back here.
        if (resultPoiIds.isEmpty()) {
            showToast(getResources().getString(R.string.search_no_results));
        } else {
            Intent intent = new Intent(this, HotelInfoPOIStaticGridActivity.class);
            Bundle extras = new Bundle();
            extras.putStringArrayList("poiList", resultPoiIds);
            extras.putString("nodeId", currentNode.getId());
            extras.putString("activityTitle", currentNode.getName());
            extras.putBoolean("startedBySearch", true);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    public final void setupSearchField() {
        // Layout -1 restyles the search bar with 2 * dpSizePixels side and bottom margins, the
        // red-stroke background, tinted icons and hint colour; requestLayout applies the new
        // margins.
        if (layoutType == -1) {
            RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.simpleSearchViewRL);
            ViewGroup.LayoutParams searchLayoutParams = searchLayout.getLayoutParams();
            if (searchLayoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) searchLayoutParams;
                margin.leftMargin = 2 * dpSizePixels;
                margin.topMargin = 0 * dpSizePixels;
                margin.rightMargin = 2 * dpSizePixels;
                margin.bottomMargin = 2 * dpSizePixels;
                searchLayout.setBackground(getResources().getDrawable(R.drawable.background_red_stroke, null));

                ImageView magnifyIcon = (ImageView) findViewById(R.id.magnify_icon);
                ImageView clearIcon = (ImageView) findViewById(R.id.clear_icon);
                ImageView voiceIcon = (ImageView) findViewById(R.id.voice_recognition);

                magnifyIcon.setColorFilter(Color.argb(255, 231, 52, 63));
                clearIcon.setColorFilter(Color.argb(255, 231, 52, 63));
                voiceIcon.setColorFilter(Color.argb(255, 231, 52, 63));

                searchField.setHintTextColor(Color.parseColor("#77EB2128"));

                searchLayout.requestLayout();
            }
        }

        // Focusing the field clears it when a clear is pending or it holds the text "NAME".
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (AppData.getInstance().isClearSearch() || searchField.getText().toString().equals("NAME")) {
                        searchField.setText("");
                    }
                }
            }
        });
        // Keyboard search runs searchPois; other editor actions are left to the default handling.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                searchPois(v);
                return true;
            }
        });
        // The clear icon is visible only while the field has text.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                ImageView clearIcon = (ImageView) findViewById(R.id.clear_icon);
                clearIcon.setVisibility(searchField.getText().length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        // A pending clear from another screen is consumed here as well as in onResume.
        if (AppData.getInstance().isClearSearch()) {
            searchField.setText("");
            AppData.getInstance().setClearSearch(false);
        }
    }

    public static void hideSpinner(HotelInfoServicesActivity activity) {
        activity.spinnerLayout.setVisibility(View.GONE);
    }

    public static void ensureNoNetworkItem(HotelInfoServicesActivity activity) {
        // Adds a no-network row when none is among the first two rows; only those two are scanned.
        // A header among them puts the new row at index 1, otherwise at index 0: [header, child]
        // becomes [header, warning, child]. The grid then scrolls to the top so the warning is
        // visible; any exception is just logged.
        try {
            Iterator<HotelServiceItem> it = activity.items.iterator();
            int index = 0;
            boolean needHeader = false;
            boolean found = false;

            while (it.hasNext()) {
                HotelServiceItem item = it.next();
                index++;
                if (index > 2) {
                    break;
                }
                if (item.node.getType().equals("header")) {
                    needHeader = true;
                }
                if (item.node.getType().equals("noNetworkItem")) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                HotelServiceItem item = new HotelServiceItem();
                item.node.setType("noNetworkItem");
                int headerIndex = needHeader ? 1 : 0;
                activity.items.add(headerIndex, item);
                activity.adapter.notifyItemInserted(headerIndex);
                activity.gridLayoutManager.scrollToPosition(0);
            }
        } catch (Exception e) {
            Logger.error("HotelInfoServicesActivity", "Exception!!!", e);
        }
    }

    public final void buildServiceItems(Map<String, Boolean> conditions) {
        boolean hotelNewsNode;
        // Rebuilds items in place in a fixed order: top tile, header above children, offline
        // warning, visible children, the "city_services_jourlal" child, header below children,
        // then the more-info or empty trailing row. The caller's conditions map is extended with
        // passed-question entries.
        if (items == null) {
            items = new ArrayList<>();
        }

        items.clear();

        // Layout -1 starts with a topTile row.
        if (layoutType == -1) {
            HotelServiceItem emptyItem = new HotelServiceItem();
            emptyItem.node.setType("topTile");
            items.add(emptyItem);
        }

        // The header row goes first when the description is set and isn't placed under the
        // children.
        if (!currentNode.isTextUnderChildren() && currentNode.getDescription() != null && !currentNode.getDescription().trim().isEmpty()) {
            HotelServiceItem headerItem = new HotelServiceItem();
            headerItem.node.setType("header");
            items.add(headerItem);
        }

        // Offline, a warning row is added unless content is fully stored: hotel data counts as
        // complete when "hotelsLoad" holds "100" for the hotel id, city data when "citiesViewMode"
        // holds "100" for the destination. Hotel nodes with child conditions always warn offline.
        if (!NetworkUtils.isNetworkAvailable()) {
            if (isHotelMode) {
                if (!currentNode.isHasChildConditions()) {
                    Map<String, String> hotelsLoad = AppPreferences.instance.getStringMap("hotelsLoad");
                    String hotelId = AppPreferences.instance.getHotelId();
                    if (hotelsLoad.get(hotelId) == null || !hotelsLoad.get(hotelId).equals("100")) {
                        HotelServiceItem warningItem = new HotelServiceItem();
                        warningItem.node.setType("noNetworkItem");
                        items.add(warningItem);
                    }
                } else {
                    HotelServiceItem warningItem = new HotelServiceItem();
                    warningItem.node.setType("noNetworkItem");
                    items.add(warningItem);
                }
            } else {
                String destId = AppPreferences.instance.getDestinationId();
                HashMap<String, String> cityViewModes = (HashMap<String, String>) AppPreferences.instance.getStringMap("citiesViewMode");
                if (cityViewModes.get(destId) == null || !cityViewModes.get(destId).equals("100")) {
                    HotelServiceItem warningItem = new HotelServiceItem();
                    warningItem.node.setType("noNetworkItem");
                    items.add(warningItem);
                }
            }
        }

        // The current subdestination with no child list gets an empty one, so it shows no children
        // and the null checks below pass.
        if (currentNode.getId().equals(AppData.getInstance().getCurrentSubdestinationId()) && currentNode.getChildNodeIds() == null) {
            currentNode.setChildNodeIds(new ArrayList<>());
        }

        // The hotel news node is detected through the hotel DAO; any exception reading it leaves
        // the flag false.
        hotelNewsNode = false;
        if (currentNode.getOwnerType() != null && currentNode.getOwnerType().equals("HTL")) {
            try {
                String newsNodeId = AppData.getInstance().getHotelDAO().getJsonDoc().hotelInfoDoc.newsNodeId;
                if (currentNode.getId().equals(newsNodeId)) {
                    hotelNewsNode = true;
                }
            } catch (Exception e) {}
        }

        Map<String, Node> nodeMap = new HashMap<>();
        if (currentNode.getChildNodeIds() != null) {
            // A partner's children are the partner's nodes, which the destination does not hold.
            for (String childId : currentNode.getChildNodeIds()) {
                Node childNode = AppData.getInstance().getNodeById(childId);
                // Ids with no node are dropped and never become rows.
                if (childNode != null) nodeMap.put(childId, childNode);
            }
        }

        // Questions marked "passed..." in either the skipped or the answered map become
        // "node_<id>_passed" = true: answered {"n7": "passed"} adds "node_n7_passed". Nothing is
        // set to false here.
        if (isHotelMode && currentNode.getChildNodeIds() != null && currentNode.isHasChildConditions()) {
            Map<String, String> skipped = QuestionsHelper.getSkipped();
            Map<String, String> answered = QuestionsHelper.getAnswered();
            if (!skipped.isEmpty() || !answered.isEmpty()) {
                for (String childId : currentNode.getChildNodeIds()) {
                    Node childNode = nodeMap.get(childId);
                    if (childNode != null) {
                        if (skipped.get(childNode.getId()) != null && skipped.get(childNode.getId()).startsWith("passed")) {
                            conditions.put("node_" + childNode.getId() + "_passed", true);
                        } else if (answered.get(childNode.getId()) != null && answered.get(childNode.getId()).startsWith("passed")) {
                            conditions.put("node_" + childNode.getId() + "_passed", true);
                        }
                    }
                }
            }
        }

        HotelServiceItem localItem = null;
        if (currentNode.getChildNodeIds() != null) {
            boolean hasMap = false;
            boolean hasAnimation = false;

            for (String childId : currentNode.getChildNodeIds()) {
                Node childNode = nodeMap.get(childId);
                if (childNode == null) {
                    continue;
                }
                // Children owned by "HTL" are always kept; others are dropped when their id is
                // "my_points" or their slug contains "weather" or "emergency".
                if ((childNode.getOwnerType() != null && childNode.getOwnerType().equals("HTL"))
                        || (!childNode.getId().equals("my_points")
                        && (childNode.getSlug() == null || !childNode.getSlug().contains("weather"))
                        && (childNode.getSlug() == null || !childNode.getSlug().contains("emergency")))) {
                    // Only the first "mobile_guide" and the first "city_services_jourlal" child
                    // are used; repeats are skipped.
                    if (childNode.getId().equals("mobile_guide") && hasMap) {
                        continue;
                    }
                    if (childNode.getId().equals("mobile_guide") && !hasMap) {
                        hasMap = true;
                    }
                    if (childNode.getId().equals("city_services_jourlal") && hasAnimation) {
                        continue;
                    }
                    if (childNode.getId().equals("city_services_jourlal") && !hasAnimation) {
                        hasAnimation = true;
                    }
                    // The journal child isn't added in order: it is held in localItem and appended
                    // after all other children.
                    if (!childNode.getId().equals("city_services_jourlal")) {
                        HotelServiceItem child = new HotelServiceItem(childNode);
                        // In hotel mode with child conditions, each child is checked against its
                        // visibility rules, then its unlock rules.
                        if (isHotelMode && currentNode.isHasChildConditions()) {
                            try {
                                boolean shouldShow = true;
                                // Visibility needs every comma-separated condition: "location"
                                // requires INSIDE_BY_USER_ANSWER, "outsidelocation" any other
                                // state, and other names a true entry in conditions; with an empty
                                // conditions map any named condition hides the child.
                                // "location,node_n7_passed" shows only inside with n7 passed.
                                if (childNode.getVisibleConditions() != null && !childNode.getVisibleConditions().isEmpty()) {
                                    for (String condition : childNode.getVisibleConditions().split(",")) {
                                        if (condition.equals("location")) {
                                            if (locationState != LocationState.INSIDE_BY_USER_ANSWER) {
                                                shouldShow = false;
                                                break;
                                            }
                                        } else if (condition.equals("outsidelocation")) {
                                            if (locationState == LocationState.INSIDE_BY_USER_ANSWER) {
                                                shouldShow = false;
                                                break;
                                            }
                                        } else if (!conditions.isEmpty()) {
                                            Boolean passed = conditions.get(condition);
                                            if (passed == null || !passed) {
                                                shouldShow = false;
                                                break;
                                            }
                                        } else {
                                            shouldShow = false;
                                            break;
                                        }
                                    }
                                }
                                if (shouldShow) {
                                    boolean unlocked = true;
                                    // Unlock rules work the same way, but failing them keeps the
                                    // child listed with locked set instead of hiding it.
                                    if (childNode.getUnlockConditions() != null && !childNode.getUnlockConditions().isEmpty()) {
                                        boolean allMet = true;
                                        for (String condition : childNode.getUnlockConditions().split(",")) {
                                            if (condition.equals("location")) {
                                                if (locationState != LocationState.INSIDE_BY_USER_ANSWER) {
                                                    allMet = false;
                                                    break;
                                                }
                                            } else if (condition.equals("outsidelocation")) {
                                                if (locationState == LocationState.INSIDE_BY_USER_ANSWER) {
                                                    allMet = false;
                                                    break;
                                                }
                                            } else if (!conditions.isEmpty()) {
                                                Boolean passed = conditions.get(condition);
                                                if (passed == null || !passed) {
                                                    allMet = false;
                                                    break;
                                                }
                                            } else {
                                                allMet = false;
                                                break;
                                            }
                                        }
                                        unlocked = allMet;
                                    }
                                    if (!unlocked) {
                                        child.locked = true;
                                    }
                                    items.add(child);
                                }
                            } catch (Exception e2) {
                            }
                        } else {
                            items.add(child);
                        }
                    } else {
                        localItem = new HotelServiceItem(childNode);
                    }
                }
            }
            if (localItem != null) {
                items.add(localItem);
            }
        }

        // A header row built on a new Node goes after the children when the description is placed
        // under them.
        if (currentNode.isTextUnderChildren() && currentNode.getDescription() != null && !currentNode.getDescription().trim().isEmpty()) {
            Node headerNode = new Node();
            headerNode.setType("header");
            HotelServiceItem headerItem = new HotelServiceItem(headerNode);
            items.add(headerItem);
        }

        boolean moreInfoAdded = false;
        // Only the hotel news node with both a more-info link and title gets the
        // "hotelNewsMoreInfoLink" row that openItem opens; every other list ends with an
        // "emptyAuxiliaryItem" row, so exactly one of the two closes the list.
        if (hotelNewsNode && currentNode.getMoreInfoLink() != null && !currentNode.getMoreInfoLink().isEmpty() && currentNode.getMoreInfoLinkTitle() != null && !currentNode.getMoreInfoLinkTitle().isEmpty()) {
            Node moreInfoNode = new Node();
            moreInfoNode.setId("hotelNewsMoreInfoLink");
            moreInfoNode.setType("hotelNewsMoreInfoLink");
            HotelServiceItem moreInfoItem = new HotelServiceItem(moreInfoNode);
            items.add(moreInfoItem);
            moreInfoAdded = true;
        }

        if (!moreInfoAdded) {
            Node emptyNode = new Node();
            emptyNode.setId("emptyAuxiliaryItem");
            emptyNode.setType("emptyAuxiliaryItem");
            HotelServiceItem emptyItem = new HotelServiceItem(emptyNode);
            items.add(emptyItem);
        }

        // dpSpacing never exceeds dpSizePixels; with values 12 and 9 it becomes 9.
        if (dpSpacing > dpSizePixels) {
            dpSpacing = dpSizePixels;
        }

        // The first row with an HREF link binds the music service and sets isServiceBound, which
        // openItem requires before it treats links as external; once set, later rebuilds don't
        // bind again.
        if (!isServiceBound && !items.isEmpty()) {
            Iterator<HotelServiceItem> it = items.iterator();
            while (it.hasNext()) {
                HotelServiceItem item = it.next();
                if (item.node.getLink() != null && item.node.getLink().getActivity() != null && item.node.getLink().getActivity().equals("HREF")) {
                    isServiceBound = true;
                    bindMusicService();
                    break;
                }
            }
        }
    }

    /**
     * Returns the background drawable for the current screen.
     *
     * @return proper background drawable for current screen.
     */
    @Override
    public final Drawable getBackgroundDrawable() {
        // Gallery nodes take their colours from the node, falling back to the defaults; a colour
        // string that doesn't parse keeps the previous value.
        if (isGallery) {
            if (cacheEnabled && currentNode != null) {
                ImageView imageView;
                Drawable drawable;
                String bgColor = currentNode.getGalleryBGColor() != null ? currentNode.getGalleryBGColor() : getDefaultBgColor();
                String textColor = currentNode.getGalleryFontColor() != null ? currentNode.getGalleryFontColor() : getDefaultFontColor();
                String gradientColor = currentNode.getGalleryGradientBGColor() != null ? currentNode.getGalleryGradientBGColor() : getDefaultGradientColor();
                try {
                    this.bgColor = Color.parseColor(bgColor);
                } catch (Exception e) {
                }
                try {
                    fontColor = Color.parseColor(textColor);
                } catch (Exception e2) {
                }
                try {
                    this.gradientColor = Color.parseColor(gradientColor);
                } catch (Exception e3) {
                }
                // Outside hotel mode, destination override colours replace the gradient and font
                // colours when both are set.
                if (!isHotelMode && AppPreferences.instance.getOverwriteDestColorText() != null && AppPreferences.instance.getOverwriteDestColor() != null) {
                    this.gradientColor = Color.parseColor(AppPreferences.instance.getOverwriteDestColor());
                    this.fontColor = Color.parseColor(AppPreferences.instance.getOverwriteDestColorText());
                }
                // A cached non-hotel gallery returns an empty drawable, and layout -1 switches
                // bgColor to the gray border colour.
                if (!isHotelMode) {
                    if (layoutType == -1) {
                        this.bgColor = getResources().getColor(R.color.color_gray_border);
                    }
                    return getResources().getDrawable(R.drawable.empty, null);
                }
                try {
                    drawable = null;
                    // Hotel gallery images are looked for in the "hotel_<id>" folder:
                    // "img/mobile/bg.jpg" becomes "img/tablet/bg.jpg", then its last segment
                    // "bg.jpg". A readable file is decoded; any failure leaves drawable null.
                    if (AppPreferences.instance.hasHotelId()) {
                        String hotelFolder = NetworkUtils.getStoragePath() + File.separator + "hotel_" + AppPreferences.instance.getHotelId();
                        File hotelFolderFile = new File(hotelFolder);
                        if (hotelFolderFile.exists()) {
                            String backgroundImz = AppPreferences.instance.getHotelImage();
                            if (backgroundImz != null && !backgroundImz.isEmpty()) {
                                String tImz0B = backgroundImz.replace("mobile", "tablet");
                                int ID = tImz0B.lastIndexOf("/");
                                if (ID > 0) {
                                    tImz0B = tImz0B.substring(ID + 1);
                                }
                                File bgFile = new File(hotelFolder + File.separator + tImz0B);
                                if (bgFile.exists() && !bgFile.isDirectory() && bgFile.canRead()) {
                                    drawable = BitmapDecoder.decodeDrawable("", new FileInputStream(bgFile), 0, 0);
                                }
                            }
                        }
                    }
                } catch (Exception e4) {
                    drawable = null;
                }
                if (drawable != null) {
                    return drawable;
                }
                // Otherwise the image is loaded through ResourceProvider into the background view.
                // A null result falls back to a bgColor drawable; otherwise null is returned,
                // since the view holds the image, and the hotel shadow is tinted bgColor. With no
                // view or image name, the uncached gallery path below runs.
                imageView = (ImageView) findViewById(R.id.activityBackground);
                String hotelImage = AppPreferences.instance.getHotelImage();
                if (imageView != null && hotelImage != null) {
                    Drawable result = ResourceProvider.getInstance().getDrawableWithGlide(this, hotelImage.replace("mobile", "tablet"), imageView);
                    backgroundSet = true;
                    if (result == null) {
                        return new ColorDrawable(this.bgColor);
                    }
                    if (isHotelMode) {
                        LinearLayout ll = (LinearLayout) findViewById(R.id.shadow_not_root_node);
                        if (ll != null) {
                            ll.setBackgroundColor(this.bgColor);
                        }
                    }
                    return null;
                }
            }
            // Without cache: the horizontal background first in orientation 2, then the vertical
            // one, then the same checks on up to 11 ancestors (i from 0 to 10), stopping at the
            // first missing parent; with none found a bgColor drawable is returned.
            if (currentNode != null) {
                String bgColor = currentNode.getGalleryBGColor() != null ? currentNode.getGalleryBGColor() : getDefaultBgColor();
                String textColor = currentNode.getGalleryFontColor() != null ? currentNode.getGalleryFontColor() : getDefaultFontColor();
                String gradientColor = currentNode.getGalleryGradientBGColor() != null ? currentNode.getGalleryGradientBGColor() : getDefaultGradientColor();
                try {
                    this.bgColor = Color.parseColor(bgColor);
                } catch (Exception e) {
                }
                try {
                    fontColor = Color.parseColor(textColor);
                } catch (Exception e2) {
                }
                try {
                    this.gradientColor = Color.parseColor(gradientColor);
                } catch (Exception e3) {
                }
                if (!isHotelMode && AppPreferences.instance.getOverwriteDestColorText() != null && AppPreferences.instance.getOverwriteDestColor() != null) {
                    this.gradientColor = Color.parseColor(AppPreferences.instance.getOverwriteDestColor());
                    this.fontColor = Color.parseColor(AppPreferences.instance.getOverwriteDestColorText());
                }
                Node tmp = currentNode;
                if (getResources().getConfiguration().orientation == 2 && hasBackgroundHorizontal(currentNode)) {
                    return AppData.getInstance().getImageByName(currentNode.getBgHorizontal()[0]);
                }

                if (hasVerticalBackground(currentNode)) {
                    return AppData.getInstance().getImageByName(currentNode.getBgVertical()[0]);
                }
                // Walk up to the nearest ancestor that has a background
                for (int i = 0; i <= 10; i++) {
                    if (i == 0) {
                        tmp = currentNode;
                    }
                    if (tmp == null) {
                        break;
                    }
                    String parentId = tmp.getParentId();
                    if (parentId == null) {
                        break;
                    }
                    tmp = AppData.getInstance().getNodeById(parentId);
                    if (tmp == null) {
                        break;
                    }
                    if (getResources().getConfiguration().orientation == 2 && hasBackgroundHorizontal(tmp)) {
                        return AppData.getInstance().getImageByName(tmp.getBgHorizontal()[0]);
                    }

                    if (hasVerticalBackground(tmp)) {
                        return AppData.getInstance().getImageByName(tmp.getBgVertical()[0]);
                    }
                }
            }
            return new ColorDrawable(this.bgColor);
        }

        // Non-gallery: a node whose parent isn't the destination gets null, so only nodes whose
        // parent is the destination, or that have no parent, reach the checks below.
        if (currentNode != null && currentNode.getParentId() != null && !currentNode.getParentId().equals(AppPreferences.instance.getDestinationId())) {
            return null;
        }
        // The destination, when set to show a background, takes entry 2 of PreferenceReadHelper.getDestinationLogos() for both
        // orientations. It also remembers itself as the background source.
        if (currentNode != null && currentNode.getId().equals(AppPreferences.instance.getDestinationId()) && currentNode.isShowBackground()
                && app.prefs.PreferenceReadHelper.getDestinationLogos() != null && app.prefs.PreferenceReadHelper.getDestinationLogos().length > 2) {
            String[] backgrounds = {app.prefs.PreferenceReadHelper.getDestinationLogos()[2]};
            currentNode.setBgHorizontal(backgrounds);
            currentNode.setBgVertical(backgrounds);
            backgroundNodeId = currentNode.getId();
        }
        // Own background first, then the backgroundNodeId node's, each in the same orientation
        // order; with neither, null.
        if (getResources().getConfiguration().orientation == 2 && hasBackgroundHorizontal(currentNode)) {
            return AppData.getInstance().getImageByName(currentNode.getBgHorizontal()[0]);
        }
        if (hasVerticalBackground(currentNode)) {
            return AppData.getInstance().getImageByName(currentNode.getBgVertical()[0]);
        }
        if (backgroundNodeId != null) {
            Node parent = AppData.getInstance().getNodeById(backgroundNodeId);
            if (getResources().getConfiguration().orientation == 2 && hasBackgroundHorizontal(parent)) {
                return AppData.getInstance().getImageByName(parent.getBgHorizontal()[0]);
            }
            if (hasVerticalBackground(parent)) {
                return AppData.getInstance().getImageByName(parent.getBgVertical()[0]);
            }
        }
        return null;
    }

    /**
     * Visitor location answer. STILL_NOT_KNOW is the start and the reset after an error, and
     * OUTSIDE_BY_CODE_DECISION comes from a location outside the region or the time_count limit.
     * Only INSIDE_BY_USER_ANSWER satisfies "location" conditions, and only it fails
     * "outsidelocation".
     */
    public enum LocationState {
        STILL_NOT_KNOW,
        OUTSIDE_BY_CODE_DECISION,
        OUTSIDE_BY_USER_ANSWER,
        INSIDE_BY_USER_ANSWER
    }

    /**
     * One grid row: a node plus the locked flag that buildServiceItems sets when unlock conditions
     * fail. The no-argument form wraps a new empty Node for synthetic rows, whose type, such as
     * "header" or "noNetworkItem", is set afterwards.
     */
    public static final class HotelServiceItem {
        public Node node;
        public boolean locked;

        public HotelServiceItem() {
            this.node = new Node();
            this.locked = false;
        }

        public HotelServiceItem(Node node) {
            this.node = node;
            this.locked = false;
        }
    }

    /** Set when new rows came before the grid had its adapter; refreshUi shows them. */
    public volatile boolean pendingDataUpdate;

    /** The context load rebuilt the rows off the UI thread: the grid shows them. */
    public static void onScheduledUpdate(HotelInfoServicesActivity activity) {
        // Redraws the whole grid, since the list was rebuilt in place; before the adapter exists
        // it only marks the update for refreshUi.
        if (activity.adapter != null && activity.items != null) {
            activity.adapter.notifyDataSetChanged();
        } else {
            activity.pendingDataUpdate = true;
        }
    }

    /** The context load has ended, well or not: the spinner goes, and rows held back are shown. */
    public static void refreshUi(HotelInfoServicesActivity activity) {
        // The flag is cleared before notifying, so a pending update is shown once.
        hideSpinner(activity);
        if (activity.pendingDataUpdate && activity.adapter != null) {
            activity.pendingDataUpdate = false;
            activity.adapter.notifyDataSetChanged();
        }
    }

    /** Set once the screen has started (ServicesStartRunnable). */
    public volatile boolean isStarted;
}
