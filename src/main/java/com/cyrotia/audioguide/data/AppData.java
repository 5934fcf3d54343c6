/*
 * Keeps one lazily made instance that screens and workers share, with its state held only in
 * memory. The lookups read the current AppDataContainer, which setContainer may swap and the
 * update thread refills, so each call sees whichever container is current. Images go through
 * getImageBitmap: a 64-entry memory cache first, then the downloaded file found by
 * getLocalMediaFile, then a background fetch from the media server whose result is posted to the
 * main thread and set only on views still waiting for that path. Downloads each run on a one-shot
 * Timer registered by id, so one id never downloads twice at once.
 */
package com.cyrotia.audioguide.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.audioguide.data.sqllite.HotelDAO;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.model.WorkingMode;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import poi.PoiItem;
import promotions.ContentItem;
import repository.ItemRepository;

import app.prefs.AppPreferences;
import app.ui.listeners.BooleanHolder;
import components.ReturnToCityInfo;
import logging.Logger;
import utils.NetworkUtils;

/**
 * The app's data in memory: the container of the selected partner and destination with the
 * lookups over it, the cities list, images by media path, and the state that screens hand on to
 * each other (links to open, filters, map and route settings, downloads in progress).
 */
public final class AppData {

    /** Which file of an image's [mobile, tablet] pair to take. */
    public enum ImageFilter {
        /**
         * MOBILE's ordinal 0 serves as the index into each [mobile, tablet] pair, so the order of
         * these constants matters.
         */
        MOBILE, TABLET
    }

    /** How the last fill of the container ended. */
    public enum ContainerUpdateStatus {
        /**
         * Starts at NONE; AppData only stores what callers set.
         */
        NONE, UPDATING, OK, ERROR
    }

    /** Guards the cities list and its cache file. */
    public static final Object CITIES_MONITOR = new Object();
    /** The media server's base; media paths start with "/city/..." or "/hotel/...". */
    public static final String MEDIA_BASE = "https://media.example/pub";
    /** How often the container is refilled while an update runs. */
    public static final long APP_DATA_UPDATE_PERIOD_MS = 5 * 60 * 1000;

    public static boolean cachingFinished;

    private static AppData instance;
    /**
     * Three worker threads fetch images, so at most three downloads run at once and any further
     * fetches wait in the queue.
     */
    private static final ExecutorService IMAGE_LOADER = Executors.newFixedThreadPool(3);

    /**
     * Access-ordered LinkedHashMap keyed by full media path: each get moves an entry to the end,
     * and once a put makes 65 entries the least recently used one is dropped, so at most 64
     * bitmaps stay. It is wrapped as synchronized because the loader threads and the UI thread
     * both use it.
     */
    private final Map<String, Bitmap> imageCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 64;
        }
    });
    /**
     * Full paths with a fetch in progress. A false from add tells getImageBitmap that a fetch is
     * already running, and each entry is removed in that fetch's finally block whatever the
     * outcome.
     */
    private final Set<String> imagesLoading = Collections.synchronizedSet(new HashSet<String>());
    /** The image each view waits for, so that a recycled view takes only its latest one. */
    private final Map<View, String> awaitedImages = Collections.synchronizedMap(new WeakHashMap<View, String>());

    /**
     * Volatile so that a swap by setContainer is seen at once by the update thread and the UI
     * thread; the update job fills whichever container is current when it runs.
     */
    private volatile AppDataContainer container = new AppDataContainer();
    private volatile boolean wasContainerUpdated;
    private volatile ContainerUpdateStatus containerUpdateStatus = ContainerUpdateStatus.NONE;
    /**
     * Both fields are null until startAppDataUpdate. A non-null handler is what getAppDataUpdate
     * reports and what keeps a second start from running.
     */
    private HandlerThread appDataUpdateThread;
    private Handler appDataUpdateHandler;

    /**
     * Iterated under CITIES_MONITOR by getCityInfoById.
     */
    private CitiesContainer citiesInfo;
    private ReturnToCityInfo returnToCityInfo;

    private final Map<String, Timer> checkDlsTimer2 = new ConcurrentHashMap<>();
    /**
     * Like checkDlsTimerForMap2 below: running timers by id, with an entry present while that id's
     * download runs.
     */
    private final Map<String, Timer> checkDlsTimerForHotel2 = new ConcurrentHashMap<>();
    private final Map<String, Timer> checkDlsTimerForMap2 = new ConcurrentHashMap<>();
    private final Map<String, Integer> hotelsPercents = new ConcurrentHashMap<>();
    private final Map<String, Integer> citiesTotalPercents = new ConcurrentHashMap<>();
    /**
     * startDownload clears an id's entry before each new download, so a stop request from an
     * earlier run does not carry over.
     */
    public final Map<String, Boolean> isInterruptLoading = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> loadedPdfProgress = new ConcurrentHashMap<>();

    private String nodeIdFromLink;
    private String poiIdFromLink;
    private boolean splashForMainPage;
    private String currentSubdestinationId;
    private String currentSpeType;
    private boolean showPlay;
    private boolean clearSearch;
    private boolean backroundMusicPlaying;
    private boolean stoppedByFinger;
    private boolean beaconsChildActive;
    private boolean forceOnlineMap;
    private boolean skipAskingAfterScan;
    private String selectedCurrencyTo;
    private long servicesLoaded;
    private long timeOfLastCall;
    private long timeOfLastCheckOfDbTimestamp;
    private long timeOfLastCycle;
    private String partnersHistorySearchWord;

    private String lastThreadName_1 = "";
    private String lastThreadName_3 = "";
    private String lastChatName = "";
    public long lastChatGetCallTime;
    private Map<String, WorkingMode> mapOfWorkingHoursOfHotel = new HashMap<>();

    /**
     * Null until set, and clearFilter sets it back to null, so callers must check it.
     */
    private Map<String, FilterWrapper> mapOfNodeFilters;
    private FilterWrapper mapFilter;
    private List<?> listOfAllPossibleFilterMenuItems;
    private String mapSearchWordFilter = "";
    /**
     * These final collections are handed out by reference and callers change them in place;
     * clearFilter empties them rather than replacing them, so references held by screens stay
     * current.
     */
    private final Set<PoiTagIndex> selectedTags = new HashSet<>();
    private final Map<String, Set<PoiTagIndex>> subTagIndexMap = new HashMap<>();
    private final Set<String> loadedNodesAsAsync = new HashSet<>();
    private final Set<String> lastReadNews = new HashSet<>();

    private boolean settingRoute;
    private boolean settingTransport;
    private boolean favoritesMode;
    /** Routes start from the base point once one is set, until its notification switches them to the GPS position. */
    private boolean calcFromDistancePoi = true;
    private boolean transportRouteOpen;
    private boolean transportDetailsOpen;
    private int transportMenuType = -1;
    /**
     * 254 is binary 11111110: bits 1 to 7 set and bit 0 clear. resetTransportFlags restores it.
     */
    private int transportFlags = 254;
    private long transportStartTime;
    private LatLng transportStartPoint;
    private LatLng transportEndPoint;
    private float savedBearing;
    private String selectedPoiId;
    /**
     * -1 means no route; getSelectedRoute returns null for any number outside the route list, -1
     * included.
     */
    private int selectedRouteId = -1;
    private Point editedRoutePoint;
    private UserRoute editedUserRoute;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private AppData() {
    }

    public static synchronized AppData getInstance() {
        // Made on the first call; the method is synchronized so that concurrent first calls still
        // make a single instance.
        if (instance == null) instance = new AppData();
        return instance;
    }

    // ---- container -------------------------------------------------------------------------

    public AppDataContainer getContainer() {
        return container;
    }

    /** Drops the container (null when the partner or city changes) for a new, empty one. */
    public void setContainer(AppDataContainer container) {
        // Ensures the lookups below never meet a null container, even right after a partner or
        // city change.
        this.container = container != null ? container : new AppDataContainer();
    }

    public boolean getWasContainerUpdated() {
        return wasContainerUpdated;
    }

    public void setWasContainerUpdated(boolean wasContainerUpdated) {
        this.wasContainerUpdated = wasContainerUpdated;
    }

    public ContainerUpdateStatus getContainerUpdateStatus() {
        return containerUpdateStatus;
    }

    public void setContainerUpdateStatus(ContainerUpdateStatus containerUpdateStatus) {
        this.containerUpdateStatus = containerUpdateStatus;
    }

    public HotelDAO getHotelDAO() {
        // Read from the current container, so after setContainer it answers for the new one.
        return container.hotelDAO;
    }

    public DestinationDAO getDestination() {
        return container.destinationDAO;
    }

    public void setDestination(DestinationDAO destination) {
        // Writes into the current container, so a later setContainer drops it along with the rest.
        container.destinationDAO = destination;
    }

    /** Refills the container now and then every APP_DATA_UPDATE_PERIOD_MS, off the UI thread. */
    public synchronized void startAppDataUpdate() {
        // Already running: without this check a second call would start a second thread refilling
        // the same container.
        if (appDataUpdateHandler != null) return;
        appDataUpdateThread = new HandlerThread("AppDataUpdate");
        appDataUpdateThread.start();
        // The handler runs on the new thread's looper, so the fill and its reposting run off the
        // UI thread, one after the other.
        final Handler handler = new Handler(appDataUpdateThread.getLooper());
        appDataUpdateHandler = handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Refills whichever container is current at each run, so a setContainer in between
                // is picked up on the next cycle.
                JsonRequestHelper.fillAppDataContainer(getContainer(), true, false);
                // Reposts itself only after the fill returns, so the five-minute gap counts from
                // the end of one fill, and fills never overlap.
                handler.postDelayed(this, APP_DATA_UPDATE_PERIOD_MS);
            }
        });
    }

    public synchronized boolean getAppDataUpdate() {
        return appDataUpdateHandler != null;
    }

    public synchronized void stopAppDataUpdate() {
        // Drops the pending next fill; a fill that is already running still finishes.
        if (appDataUpdateHandler != null) appDataUpdateHandler.removeCallbacksAndMessages(null);
        // quitSafely ends the looper after the messages already due. The handler field stays set,
        // so getAppDataUpdate still answers true and startAppDataUpdate does nothing until
        // clearAppDataUpdateHandler runs.
        if (appDataUpdateThread != null) appDataUpdateThread.quitSafely();
    }

    public synchronized void clearAppDataUpdateHandler() {
        stopAppDataUpdate();
        // Clearing both fields is what lets startAppDataUpdate make a fresh thread afterwards.
        appDataUpdateHandler = null;
        appDataUpdateThread = null;
    }

    // ---- nodes and points ------------------------------------------------------------------

    /** A node of the partner or, failing that, of the destination. */
    public Node getNodeById(String nodeId) {
        if (nodeId == null) return null;
        // Partner nodes win: an id found in both maps gives the partner's node.
        Node node = container.hotelNodes.get(nodeId);
        return node != null ? node : container.destinationNodes.get(nodeId);
    }

    public Node getPartnerNodeById(String nodeId) {
        return nodeId == null ? null : container.hotelNodes.get(nodeId);
    }

    public Node getDestinationNodeById(String nodeId) {
        return nodeId == null ? null : container.destinationNodes.get(nodeId);
    }

    /** The first destination node whose JSON, as the backend sent it, contains the given text. */
    public Node getDestinationNodeByLikeParameter(String part) {
        for (Node node : container.destinationNodes.values()) {
            // Searches the raw JSON text, so a match can come from any field, keys included. The
            // destination map's iteration order decides which of several matches comes back.
            String json = container.nodeJson.get(node.getId());
            if (json != null && json.contains(part)) return node;
        }
        return null;
    }

    public boolean isCityNode(String nodeId) {
        // The current destination's own id counts as a city node even when it is not among the
        // destination's nodes.
        return nodeId != null && (nodeId.equals(AppPreferences.instance.getDestinationId())
                || container.destinationNodes.containsKey(nodeId));
    }

    /** The partner's node whose slug is "offers", the root of its offers. */
    public String getOffersRootNodeId() {
        for (Node node : container.hotelNodes.values()) {
            // The first such node in the map's iteration order; null when the partner has none.
            if ("offers".equals(node.getSlug())) return node.getId();
        }
        return null;
    }

    /** The ids of all news nodes of the partner and the destination. */
    public List<String> getAllNewsNodesIds() {
        List<String> ids = new ArrayList<>();
        // Partner news comes first, then the destination's; an id present in both maps appears
        // twice.
        for (Map<String, Node> nodes : List.of(container.hotelNodes, container.destinationNodes)) {
            for (Node node : nodes.values()) {
                // Compares the node's type string with the enum constant's name, so a node matches
                // when its type is "NEWS".
                if (IHotelNode.NODE_TYPE.NEWS.name().equals(node.getType())) ids.add(node.getId());
            }
        }
        return ids;
    }

    /** The ids of the news nodes the user has read. */
    public Set<String> getLastReadNews() {
        // Returned live: callers add read ids to this set directly.
        return lastReadNews;
    }

    /** The partner's own point, "hotel_location" among its points. */
    public Poi getHotelPoi() {
        for (Poi poi : container.hotelPois) {
            if ("hotel_location".equals(poi.getId())) return poi;
        }
        return null;
    }

    /** The ids of the destination's points on the map (and, withPartner, the partner's), joined by ",". */
    public String getAllPoiIdsInSingleString(boolean withPartner) {
        StringBuilder ids = new StringBuilder();
        // Destination ids come first, then the partner's; points without a location are left out.
        for (List<Poi> pois : withPartner ? List.of(container.destinationPois, container.hotelPois) : List.of(container.destinationPois)) {
            for (Poi poi : pois) {
                // The separator goes before every id but the first. Example: points a and b with a
                // location and c without give "a,b".
                if (poi.getLocation() != null) ids.append(ids.length() == 0 ? "" : ",").append(poi.getId());
            }
        }
        return ids.toString();
    }

    public String getDestinationPoiTitleById(String poiId) {
        for (Poi poi : container.destinationPois) {
            // Every point must have an id; the first one whose id equals poiId wins.
            if (poi.getId().equals(poiId)) return poi.getTitle();
        }
        return null;
    }

    // ---- cities ----------------------------------------------------------------------------

    public CitiesContainer getCitiesInfo() {
        return citiesInfo;
    }

    public void setCitiesInfo(CitiesContainer citiesInfo) {
        this.citiesInfo = citiesInfo;
    }

    public City getCityInfoById(String cityId) {
        // Checked before taking the lock; a missing list or id gives null.
        if (citiesInfo == null || cityId == null) return null;
        synchronized (CITIES_MONITOR) {
            for (City city : citiesInfo) {
                if (cityId.equals(city.getId())) return city;
            }
        }
        return null;
    }

    public ReturnToCityInfo getReturnToCityInfo() {
        return returnToCityInfo;
    }

    public void setReturnToCityInfo(ReturnToCityInfo returnToCityInfo) {
        this.returnToCityInfo = returnToCityInfo;
    }

    /** A partner's content is offline once its download reached 100 (prefs map hotelsLoad). */
    public static boolean isHotelAvaliableOffline(String hotelId) {
        // Reads the hotelsLoad preference map; any value other than exactly "100", including no
        // value, counts as not offline.
        return "100".equals(AppPreferences.instance.getStringMap("hotelsLoad").get(hotelId));
    }

    // ---- images ----------------------------------------------------------------------------

    /** The gray stand-in shown while an image loads. */
    public static Drawable getSpinner() {
        // A new drawable on each call, so one caller's changes to it do not reach another's.
        return new ColorDrawable(Color.LTGRAY);
    }

    /** Links on the web open in the app's browser; store, map, phone and mail links do not. */
    public static boolean useEmbededBrowser(String url) {
        if (url == null) return false;
        // Case and surrounding spaces are ignored, so an http address ending in ".PDF" also
        // returns false.
        String lower = url.trim().toLowerCase();
        return (lower.startsWith("http://") || lower.startsWith("https://"))
                && !lower.contains("play.google.com") && !lower.contains("maps.google.")
                && !lower.endsWith(".pdf") && !lower.endsWith(".mp4");
    }

    /**
     * Where a media file stands once its partner or city was downloaded: in the folder of the
     * partner's or the destination's media map that names it (JsonRequestHelper.getMediaFolder).
     */
    public File getLocalMediaFile(String name) {
        if (name == null) return null;
        // Only the last path segment is looked up. Example: "a/b/c.jpg" gives "c.jpg", and a name
        // without "/" is taken whole, since lastIndexOf returns -1 and -1 + 1 = 0.
        String file = name.substring(name.lastIndexOf('/') + 1);
        AppPreferences prefs = AppPreferences.instance;
        // The two lists line up by index: maps[i] names the map in urls.get(i). The first two
        // belong to the partner and are read with the partner id and language, the last two to the
        // destination.
        String[] maps = {"hotelLangMediaUrls", "hotelMediaUrls", "cityLangMediaUrls", "cityMediaUrls"};
        List<Map<String, String>> urls = Arrays.asList(container.hotelLangMediaUrls, container.hotelMediaUrls,
                container.cityLangMediaUrls, container.cityMediaUrls);
        for (int i = 0; i < maps.length; i++) {
            // Order decides: a file named in a language map wins over the general map, and the
            // partner wins over the destination.
            if (urls.get(i) == null || !urls.get(i).containsKey(file)) continue;
            String folder = i < 2 ? JsonRequestHelper.getMediaFolder(maps[i], prefs.getHotelId(), prefs.getHotelLanguage())
                    : JsonRequestHelper.getMediaFolder(maps[i], prefs.getDestinationId(), prefs.getDestinationLanguage());
            // Returns the path even when the file is not there yet, so callers check exists().
            return new File(NetworkUtils.getStoragePath(), folder + File.separator + file);
        }
        // Null when no media map names the file; callers then go to the network.
        return null;
    }

    public Drawable getImageByName(String name) {
        return getImageByName(name, null);
    }

    public Drawable getImageByName(String name, ImageView imageView) {
        return getImageByName(name, imageView, null, null, false);
    }

    /**
     * The image from memory or from the downloaded files; else the placeholder, while it is
     * fetched from the media server and then set on the view (if it still shows that image).
     */
    public Drawable getImageByName(String name, ImageView imageView, Activity activity,
                                   Drawable placeholder, boolean showWhenLoaded) {
        // Fetches on a miss when there is a view to set or showWhenLoaded is true. With
        // showWhenLoaded but no view, the fetch only fills the cache for a later call; with
        // neither, only memory and disk are searched.
        Bitmap bitmap = getImageBitmap(name, imageView, null, imageView != null || showWhenLoaded);
        // A new BitmapDrawable each time, wrapping the shared cached bitmap.
        if (bitmap != null) return new BitmapDrawable(AGApplication.appContext.getResources(), bitmap);
        // The placeholder goes on the view now; when a fetch finishes, getImageBitmap replaces it
        // if the view is still waiting for this path.
        if (imageView != null && placeholder != null) imageView.setImageDrawable(placeholder);
        return placeholder;
    }

    public Drawable getBackgroundImageByName(String name, View backgroundView, ImageView imageView,
                                             boolean keepInCache, boolean loadIfMissing, boolean showWhenLoaded) {
        return getBackgroundImageByName2(name, backgroundView, imageView, keepInCache, loadIfMissing, showWhenLoaded, null);
    }

    /** As the six-argument form; tabletFirst takes the "-tablet" file of a "-mobile" name. */
    public Drawable getBackgroundImageByName(String name, View backgroundView, ImageView imageView,
                                             boolean keepInCache, boolean loadIfMissing, boolean showWhenLoaded,
                                             boolean tabletFirst) {
        // Example: "x-mobile.jpg" with tabletFirst becomes "x-tablet.jpg". A name without
        // "-mobile" stays as it is, and replace changes every occurrence.
        return getBackgroundImageByName(tabletFirst && name != null ? name.replace("-mobile", "-tablet") : name,
                backgroundView, imageView, keepInCache, loadIfMissing, showWhenLoaded);
    }

    /**
     * The image at hand, or null; a missing image is fetched when loadIfMissing, and is then set
     * on the views when showWhenLoaded. pending (if given) tells whether a fetch is under way.
     */
    public Drawable getBackgroundImageByName2(String name, View backgroundView, ImageView imageView,
                                              boolean keepInCache, boolean loadIfMissing, boolean showWhenLoaded,
                                              BooleanHolder pending) {
        // The views are registered for the fetched image only when showWhenLoaded; otherwise
        // getImageBitmap may still fetch, but only into the cache.
        Bitmap bitmap = getImageBitmap(name, showWhenLoaded ? imageView : null,
                showWhenLoaded ? backgroundView : null, loadIfMissing);
        // True only when nothing was at hand, a fetch was allowed and there was a name. It is also
        // true when getImageBitmap started no fetch because one for the path was already running.
        if (pending != null) pending.value = bitmap == null && loadIfMissing && name != null;
        if (bitmap == null) return null;
        // Takes the image back out of memory, so the next call reads the file or fetches again;
        // the returned drawable still holds the bitmap.
        if (!keepInCache) imageCache.remove(MediaPathHelper.getFullImagePath(name));
        return new BitmapDrawable(AGApplication.appContext.getResources(), bitmap);
    }

    /** The caption of an image: the text after "@@" in its name, if it has one. */
    public String getImageInfoByName(String name) {
        if (name == null) return null;
        int at = name.indexOf("@@");
        // Example: "a.jpg@@Old town" gives "Old town". The first "@@" splits the name, so any
        // later ones stay in the caption.
        return at < 0 ? null : name.substring(at + 2);
    }

    /** Whether the node has an image the screens can show: one it names that can be had. */
    public boolean checkNodeImage(Node node) {
        if (node == null || node.getImages() == null) return false;
        for (String[] image : node.getImages()) {
            // Index 0 of each pair is the mobile file, and one available image is enough.
            if (image != null && image.length > 0 && isImageAvailable(image[ImageFilter.MOBILE.ordinal()])) return true;
        }
        return false;
    }

    public boolean checkNodeMainImage(Node node) {
        String[] images = node == null ? null : node.getMainImages();
        // Only the first main image counts.
        return images != null && images.length > 0 && isImageAvailable(images[ImageFilter.MOBILE.ordinal()]);
    }

    private boolean isImageAvailable(String name) {
        if (name == null || name.isEmpty()) return false;
        File file = getLocalMediaFile(name);
        // Counts as available whenever the network is up, without checking that the server has the
        // file.
        return (file != null && file.exists()) || NetworkUtils.isNetworkAvailable();
    }

    /** Fetches the main images of the partner's and the destination's nodes into memory. */
    public void cacheSights() {
        for (Map<String, Node> nodes : List.of(container.hotelNodes, container.destinationNodes)) {
            // Iterates a copy, so a refill of the node map during the loop cannot break the
            // iteration.
            for (Node node : new ArrayList<>(nodes.values())) {
                if (node.getImages() != null && !node.getImages().isEmpty() && node.getImages().get(0).length > 0) {
                    // With no views and load set, a fetch is queued only for images that are not
                    // in memory, not on disk and not already being fetched. The results only fill
                    // the 64-entry cache, so with many nodes the early ones may be evicted again.
                    getImageBitmap(node.getImages().get(0)[ImageFilter.MOBILE.ordinal()], null, null, true);
                }
            }
        }
    }

    /** A video (or other media file): the downloaded file, else a stream from the media server. */
    public InputStream getVideoResourceInputStream(String name) {
        try {
            File file = getLocalMediaFile(name);
            // The caller owns the returned stream and must close it.
            if (file != null && file.exists()) return new FileInputStream(file);
            // Opens the connection on the calling thread. On Android a network open on the main
            // thread throws, which lands in the catch and gives null.
            return new URL(HttpRequestHelper.route(getMediaUrl(name))).openStream();
        } catch (Exception e) {
            Logger.error("AppData", "Exception!!!", e);
            // Null on any failure; the cause goes only to the log.
            return null;
        }
    }

    /** A video's thumbnail image, as any image. */
    public Drawable getVideoThumbnail(String name) {
        // Neither a view nor showWhenLoaded is given, so this never fetches: it looks only in
        // memory and on disk and otherwise returns the gray placeholder.
        return getImageByName(name, null, null, getSpinner(), false);
    }

    private String getMediaUrl(String name) {
        String path = MediaPathHelper.getFullImagePath(name);
        // Example: "/city/1/v.mp4" becomes MEDIA_BASE followed by that path, while a path already
        // starting with "http" is used as it is.
        return path.startsWith("http") ? path : MEDIA_BASE + path;
    }

    private Bitmap getImageBitmap(final String name, final ImageView imageView, final View backgroundView, boolean load) {
        final String path = MediaPathHelper.getFullImagePath(name);
        // A new request for a view first cancels what that view was waiting for, so an older fetch
        // finishing later cannot overwrite a recycled view.
        if (imageView != null) awaitedImages.remove(imageView);
        if (backgroundView != null) awaitedImages.remove(backgroundView);
        // A null path gives nothing to look up, and the view's earlier wait stays cancelled.
        if (path == null) return null;
        Bitmap bitmap = imageCache.get(path);
        if (bitmap != null) return bitmap;
        File file = getLocalMediaFile(name);
        if (file != null && file.exists()) {
            // Decoded at full size on the calling thread.
            bitmap = BitmapFactory.decodeFile(file.getPath());
            // A file that fails to decode falls through to the network fetch.
            if (bitmap != null) {
                imageCache.put(path, bitmap);
                return bitmap;
            }
        }
        // Without load, a miss just gives null and no view is registered.
        if (!load) return null;
        // The view now waits for this path, and only this registration lets the fetch set the
        // view.
        if (imageView != null) awaitedImages.put(imageView, path);
        if (backgroundView != null) awaitedImages.put(backgroundView, path);
        // A fetch for this path is already running. With no view to serve, no second fetch starts;
        // with a view, a second one starts, and whichever finishes first sets the view while the
        // other finds it no longer waiting.
        if (!imagesLoading.add(path) && imageView == null && backgroundView == null) return null;
        IMAGE_LOADER.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(HttpRequestHelper.route(getMediaUrl(name))).openStream()) {
                    final Bitmap loaded = BitmapFactory.decodeStream(in);
                    // A stream that does not decode to an image is dropped without a log entry.
                    if (loaded == null) return;
                    // Cached from the loader thread before the main-thread post, so a call made in
                    // between already finds the image.
                    imageCache.put(path, loaded);
                    // Views may only be touched on the main thread, hence the post.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Drawable drawable = new BitmapDrawable(AGApplication.appContext.getResources(), loaded);
                            // remove(view, path) succeeds only when the view still waits for this
                            // very path, and it consumes the wait, so each wait is served once.
                            if (imageView != null && awaitedImages.remove(imageView, path)) imageView.setImageDrawable(drawable);
                            if (backgroundView != null && awaitedImages.remove(backgroundView, path)) backgroundView.setBackground(drawable);
                        }
                    });
                } catch (Exception e) {
                    Logger.warn("AppData", "no image " + path + ": " + e);
                } finally {
                    // Always cleared, so a failed path can be tried again on the next request.
                    imagesLoading.remove(path);
                }
            }
        });
        return null;
    }

    // ---- downloads -------------------------------------------------------------------------

    public Map<String, Timer> getCheckDlsTimer2() {
        return checkDlsTimer2;
    }

    public Map<String, Timer> getCheckDlsTimerForHotel2() {
        return checkDlsTimerForHotel2;
    }

    /**
     * The map startDownload uses for city downloads: an id present means that city's download is
     * running.
     */
    public Map<String, Timer> getCheckDlsTimerForMap2() {
        return checkDlsTimerForMap2;
    }

    /**
     * These percentage maps are returned by reference, so a change by any caller is seen by every
     * reader.
     */
    public Map<String, Integer> getHotelsPercents() {
        return hotelsPercents;
    }

    public Map<String, Integer> getCitiesTotalPercents() {
        return citiesTotalPercents;
    }

    /** Downloads the destination for offline use on a timer of its own, kept in getCheckDlsTimerForMap2. */
    public void startTimerForCityMap(final String cityId, final String language) {
        // Ignored while a download for this city id runs; otherwise the download starts at once on
        // a timer thread of its own.
        startDownload(checkDlsTimerForMap2, cityId, new Runnable() {
            @Override
            public void run() {
                // Runs on the timer thread, so the download never blocks the caller.
                JsonRequestHelper.downloadCityBasesAndFiles(cityId, language);
            }
        });
    }

    /** Downloads the selected partner for offline use on a timer of its own, kept in getCheckDlsTimerForHotel2. */
    public void startTimerForHotel() {
        final String hotelId = AppPreferences.instance.getHotelId();
        // The partner is read at call time, and with none selected nothing starts.
        if (hotelId == null) return;
        // The language is captured now, so a later language change does not affect this run.
        final String language = AppPreferences.instance.getHotelLanguage();
        startDownload(checkDlsTimerForHotel2, hotelId, new Runnable() {
            @Override
            public void run() {
                JsonRequestHelper.downloadHotelBasesAndFiles(hotelId, language);
            }
        });
    }

    private void startDownload(final Map<String, Timer> timers, final String id, final Runnable download) {
        // One download per id in each map: a second call while one runs does nothing.
        if (timers.containsKey(id)) return;
        // Clears a stop request left over from a previous download of this id before the new one
        // starts.
        isInterruptLoading.remove(id);
        final Timer timer = new Timer("download-" + id);
        // Registered before scheduling, so a call that comes right after this one already sees the
        // id.
        timers.put(id, timer);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    download.run();
                } finally {
                    // Removes only its own timer, so it cannot drop an entry that another timer
                    // holds for the id.
                    timers.remove(id, timer);
                    // A Timer's thread stays alive until cancel, so without this each download
                    // would leave a thread behind.
                    timer.cancel();
                }
            }
        }, 0);
    }

    public AtomicInteger getLoadedPdfProgress(String fileName) {
        // Null for a file with no recorded progress.
        return loadedPdfProgress.get(fileName);
    }

    /**
     * Replaces any progress already held for the name.
     */
    public void setLoadedPdfProgress(String fileName, AtomicInteger progress) {
        loadedPdfProgress.put(fileName, progress);
    }

    public Map<String, AtomicInteger> getLoadedPdfProgressMap() {
        return loadedPdfProgress;
    }

    // ---- links and screens -----------------------------------------------------------------

    public String getNodeIdFromLink() {
        return nodeIdFromLink;
    }

    public void setNodeIdFromLink(String nodeIdFromLink) {
        this.nodeIdFromLink = nodeIdFromLink;
    }

    public String getPoiIdFromLink() {
        return poiIdFromLink;
    }

    public void setPoiIdFromLink(String poiIdFromLink) {
        this.poiIdFromLink = poiIdFromLink;
    }

    public boolean isSplashForMainPage() {
        return splashForMainPage;
    }

    public void setSplashForMainPage(boolean splashForMainPage) {
        this.splashForMainPage = splashForMainPage;
    }

    public String getCurrentSubdestinationId() {
        return currentSubdestinationId;
    }

    public void setCurrentSubdestinationId(String currentSubdestinationId) {
        this.currentSubdestinationId = currentSubdestinationId;
    }

    public void setCurrentSpeType(String currentSpeType) {
        this.currentSpeType = currentSpeType;
    }

    public boolean isShowPlay() {
        return showPlay;
    }

    public void setShowPlay(boolean showPlay) {
        this.showPlay = showPlay;
    }

    public boolean isClearSearch() {
        return clearSearch;
    }

    public void setClearSearch(boolean clearSearch) {
        this.clearSearch = clearSearch;
    }

    public boolean isBackroundMusicPlaying() {
        return backroundMusicPlaying;
    }

    public boolean isStoppedByFinger() {
        return stoppedByFinger;
    }

    public boolean isBeaconsChildActive() {
        return beaconsChildActive;
    }

    public void setBeaconsChildActive(boolean beaconsChildActive) {
        this.beaconsChildActive = beaconsChildActive;
    }

    public boolean isForceOnlineMap() {
        return forceOnlineMap;
    }

    public void setForceOnlineMap(boolean forceOnlineMap) {
        this.forceOnlineMap = forceOnlineMap;
    }

    public void setSkipAskingAfterScan(boolean skipAskingAfterScan) {
        this.skipAskingAfterScan = skipAskingAfterScan;
    }

    public void setSelectedCurrencyTo(String selectedCurrencyTo) {
        this.selectedCurrencyTo = selectedCurrencyTo;
    }

    public void setServicesLoaded(long servicesLoaded) {
        this.servicesLoaded = servicesLoaded;
    }

    public void setTimeOfLastCall(long timeOfLastCall) {
        this.timeOfLastCall = timeOfLastCall;
    }

    public void setTimeOfLastCheckOfDbTimestamp(long timeOfLastCheckOfDbTimestamp) {
        this.timeOfLastCheckOfDbTimestamp = timeOfLastCheckOfDbTimestamp;
    }

    public void setTimeOfLastCycle(long timeOfLastCycle) {
        this.timeOfLastCycle = timeOfLastCycle;
    }

    public String getPartnersHistorySearchWord() {
        return partnersHistorySearchWord;
    }

    /** A device narrower than 360 dp. */
    public boolean isSmallDevice() {
        // Example: a smallest width of 320 dp counts as small, while 360 dp does not.
        return AGApplication.appContext.getResources().getConfiguration().smallestScreenWidthDp < 360;
    }

    // ---- threads and chat ------------------------------------------------------------------

    /** A fresh name, for the polling threads that check they are still the latest. */
    public String getRandomString() {
        // 32 hex characters: the random UUID without its four dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String getLastThreadName_1() {
        return lastThreadName_1;
    }

    /**
     * Holds the name of the latest poll thread of this kind; getRandomString supplies fresh names,
     * and a thread whose name no longer matches is not the latest.
     */
    public void setLastThreadName_1(String lastThreadName_1) {
        this.lastThreadName_1 = lastThreadName_1;
    }

    public String getLastThreadName_3() {
        return lastThreadName_3;
    }

    public void setLastThreadName_3(String lastThreadName_3) {
        this.lastThreadName_3 = lastThreadName_3;
    }

    public String getLastChatName() {
        return lastChatName;
    }

    public void setLastChatName(String lastChatName) {
        this.lastChatName = lastChatName;
    }

    /** Ends the chat polling: no running poll thread's name holds the new name. */
    public void stopChatDataUpdate() {
        lastChatName = getRandomString();
    }

    public Map<String, WorkingMode> getMapOfWorkingHoursOfHotel() {
        return mapOfWorkingHoursOfHotel;
    }

    public void setMapOfWorkingHoursOfHotel(Map<String, WorkingMode> mapOfWorkingHoursOfHotel) {
        this.mapOfWorkingHoursOfHotel = mapOfWorkingHoursOfHotel;
    }

    // ---- filters ---------------------------------------------------------------------------

    /** Clears the points filter: the chosen tags, their sub-tags and the search word. */
    public static void clearFilter() {
        // Changes the shared instance in place; mapFilter and listOfAllPossibleFilterMenuItems are
        // left as they are.
        AppData data = getInstance();
        data.selectedTags.clear();
        data.subTagIndexMap.clear();
        data.mapSearchWordFilter = "";
        data.mapOfNodeFilters = null;
    }

    public Map<String, FilterWrapper> getMapOfNodeFilters() {
        return mapOfNodeFilters;
    }

    public void setMapOfNodeFilters(Map<String, FilterWrapper> mapOfNodeFilters) {
        this.mapOfNodeFilters = mapOfNodeFilters;
    }

    public void setMapFilter(FilterWrapper mapFilter) {
        this.mapFilter = mapFilter;
    }

    public void setListOfAllPossibleFilterMenuItems(List<?> listOfAllPossibleFilterMenuItems) {
        this.listOfAllPossibleFilterMenuItems = listOfAllPossibleFilterMenuItems;
    }

    public String getMapSearchWordFilter() {
        return mapSearchWordFilter;
    }

    public void setMapSearchWordFilter(String mapSearchWordFilter) {
        this.mapSearchWordFilter = mapSearchWordFilter;
    }

    public Set<PoiTagIndex> getSelectedTags() {
        return selectedTags;
    }

    public Map<String, Set<PoiTagIndex>> getSubTagIndexMap() {
        return subTagIndexMap;
    }

    /** The destination's tag tree of its points, for the map's filter. */
    public PoiTagIndex getFilterPoiCache() {
        // Taken from the current container, so it changes along with it.
        return container.poiTagIndex;
    }

    public Set<String> getLoadedNodesAsAsync() {
        return loadedNodesAsAsync;
    }

    // ---- map, routes and transport ---------------------------------------------------------

    public boolean isSettingRoute() {
        return settingRoute;
    }

    public void setSettingRoute(boolean settingRoute) {
        this.settingRoute = settingRoute;
    }

    public boolean isSettingTransport() {
        return settingTransport;
    }

    public void setSettingTransport(boolean settingTransport) {
        this.settingTransport = settingTransport;
    }

    public boolean isFavoritesMode() {
        return favoritesMode;
    }

    public void setFavoritesMode(boolean favoritesMode) {
        this.favoritesMode = favoritesMode;
    }

    public boolean isCalcFromDistancePoi() {
        return calcFromDistancePoi;
    }

    public void setCalcFromDistancePoi(boolean calcFromDistancePoi) {
        this.calcFromDistancePoi = calcFromDistancePoi;
    }

    public boolean isTransportRouteOpen() {
        return transportRouteOpen;
    }

    public boolean isTransportDetailsOpen() {
        return transportDetailsOpen;
    }

    public int getTransportMenuType() {
        return transportMenuType;
    }

    public void setTransportMenuType(int transportMenuType) {
        this.transportMenuType = transportMenuType;
    }

    /** The transit types allowed, one bit each; 254 allows them all. */
    public int getTransportFlags() {
        return transportFlags;
    }

    public void resetTransportFlags() {
        transportFlags = 254;
    }

    public long getTransportStartTime() {
        return transportStartTime;
    }

    public void setTransportStartTime(long transportStartTime) {
        this.transportStartTime = transportStartTime;
    }

    public LatLng getTransportStartPoint() {
        return transportStartPoint;
    }

    public void setTransportStartPoint(LatLng transportStartPoint) {
        this.transportStartPoint = transportStartPoint;
    }

    public LatLng getTransportEndPoint() {
        return transportEndPoint;
    }

    public void setTransportEndPoint(LatLng transportEndPoint) {
        this.transportEndPoint = transportEndPoint;
    }

    /** Where routes on the map start: the base point, unless its notification switched them to the GPS position (null). */
    public LatLng getDistanceLocation() {
        // Both conditions must hold: a base point is set and calcFromDistancePoi is true, which is
        // its default. Null also when no base point is set.
        return distancePoi != null && calcFromDistancePoi ? distancePoi.location : null;
    }

    public float getSavedBearing() {
        return savedBearing;
    }

    public void setSavedBearing(float savedBearing) {
        this.savedBearing = savedBearing;
    }

    public String getSelectedPoiId() {
        return selectedPoiId;
    }

    public void setSelectedPoiId(String selectedPoiId) {
        this.selectedPoiId = selectedPoiId;
    }

    public int getSelectedRouteId() {
        return selectedRouteId;
    }

    public void setSelectedRouteId(int selectedRouteId) {
        this.selectedRouteId = selectedRouteId;
    }

    public Point getEditedRoutePoint() {
        return editedRoutePoint;
    }

    public void setEditedRoutePoint(Point editedRoutePoint) {
        this.editedRoutePoint = editedRoutePoint;
    }

    public UserRoute getEditedUserRoute() {
        return editedUserRoute;
    }

    /** A point of the partner or of the destination. */
    public PoiItem getPoiById(String poiId) {
        // Partner points are searched first, and the item comes from getPoiItem, so the same point
        // gives the same PoiItem for as long as the point is referenced.
        for (List<Poi> pois : List.of(container.hotelPois, container.destinationPois)) {
            for (Poi poi : pois) {
                // A null poiId matches nothing, because equals(null) is false.
                if (poi.getId().equals(poiId)) return getPoiItem(poi);
            }
        }
        return null;
    }

    /** The picture of the offer with this id. */
    public Drawable getBannerAdById(String adId) {
        ContentItem item = ItemRepository.getInstance().getItem(adId);
        // Null when the repository has no item for the id.
        return item == null ? null : item.getDrawable();
    }

    public boolean checkSpecialOfferImage(SpecialOffer offer) {
        // Only checks that the offer names an image, not that the image can be loaded, unlike
        // checkNodeImage.
        return offer != null && offer.getImage() != null && !offer.getImage().isEmpty();
    }

    /**
     * Only a flag: setting it neither starts nor stops music, and BackgroundMusicController.stop
     * clears it.
     */
    public void setBackroundMusicPlaying(boolean backroundMusicPlaying) {
        this.backroundMusicPlaying = backroundMusicPlaying;
    }

    public void setStoppedByFinger(boolean stoppedByFinger) {
        this.stoppedByFinger = stoppedByFinger;
    }

    /** How the map follows the user (FOLLOW, FOLLOW_BEARING or NONE); the map view reads it. */
    private com.cyrotia.audioguide.data.map.TrackingMode userLocationTrackingMode = com.cyrotia.audioguide.data.map.TrackingMode.NONE;

    public com.cyrotia.audioguide.data.map.TrackingMode getUserLocationTrackingMode() {
        return userLocationTrackingMode;
    }

    public void setUserLocationTrackingMode(com.cyrotia.audioguide.data.map.TrackingMode userLocationTrackingMode) {
        this.userLocationTrackingMode = userLocationTrackingMode;
    }

    /** The destination's guide routes; a route's number is its place in this list. */
    public List<routes.Route> getRoutes() {
        // Builds a new list of new GuideRoute objects on each call, in the destination's order.
        List<routes.Route> list = new ArrayList<>();
        if (getDestination() == null) return list;
        for (com.cyrotia.mtg.model.mobile.Route route : getDestination().getRoutes()) {
            // list.size() before the add is the route's index, so the first route gets 0 and the
            // second 1.
            list.add(new routes.GuideRoute(list.size(), route));
        }
        return list;
    }

    /** The destination's route ids -> their numbers. */
    public Map<String, Integer> getRoutesStringIdsToIntegers() {
        Map<String, Integer> ids = new LinkedHashMap<>();
        if (getDestination() == null) return ids;
        for (com.cyrotia.mtg.model.mobile.Route route : getDestination().getRoutes()) {
            // ids.size() before the put gives the same numbering as getRoutes when the ids are
            // unique.
            ids.put(route.getId(), ids.size());
        }
        return ids;
    }

    public routes.Route getRoute(String routeId) {
        Integer number = getRoutesStringIdsToIntegers().get(routeId);
        // Builds both the id map and the whole route list on every call.
        return number == null ? null : getRoutes().get(number);
    }

    /** The route's photo, from memory or the downloaded files (else fetched); null without a photo. */
    public model.ImageSet getImages(routes.Route route) {
        // Only the first photo counts; no photo array, an empty one or a null first entry gives
        // null.
        if (route.getPhoto() == null || route.getPhoto().length == 0 || route.getPhoto()[0] == null) return null;
        model.ImageSet images = new model.ImageSet();
        // getImageByName with no view never fetches, so a photo that is neither in memory nor
        // downloaded gives an ImageSet with a null image.
        images.image = getImageByName(route.getPhoto()[0]);
        return images;
    }

    /** The end marker of the walking route set on the map. */
    private com.cyrotia.audioguide.data.map.Marker calculatedRouteEndMarker;

    public com.cyrotia.audioguide.data.map.Marker getCalculatedRouteEndMarker() {
        return calculatedRouteEndMarker;
    }

    public void setCalculatedRouteEndMarker(com.cyrotia.audioguide.data.map.Marker calculatedRouteEndMarker) {
        this.calculatedRouteEndMarker = calculatedRouteEndMarker;
    }

    /** The walking route calculated to it. */
    private app.ui.listeners.Route2 calculatedRoutePath;

    public app.ui.listeners.Route2 getCalculatedRoutePath() {
        return calculatedRoutePath;
    }

    public void setCalculatedRoutePath(app.ui.listeners.Route2 calculatedRoutePath) {
        this.calculatedRoutePath = calculatedRoutePath;
    }

    /** The green area within which a route end may be set. */
    private app.ui.listeners.Route2 routeCalculationArea;

    public app.ui.listeners.Route2 getRouteCalculationArea() {
        return routeCalculationArea;
    }

    public void setRouteCalculationArea(app.ui.listeners.Route2 routeCalculationArea) {
        this.routeCalculationArea = routeCalculationArea;
    }

    /** The guide route's start and end markers. */
    private com.cyrotia.audioguide.data.map.Marker startPoint;

    public com.cyrotia.audioguide.data.map.Marker getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(com.cyrotia.audioguide.data.map.Marker startPoint) {
        this.startPoint = startPoint;
    }

    private com.cyrotia.audioguide.data.map.Marker endPoint;

    public com.cyrotia.audioguide.data.map.Marker getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(com.cyrotia.audioguide.data.map.Marker endPoint) {
        this.endPoint = endPoint;
    }

    /** The public-transport search's start and end markers, its drawn legs and their markers. */
    private com.cyrotia.audioguide.data.map.Marker transportStartMarker;

    public com.cyrotia.audioguide.data.map.Marker getTransportStartMarker() {
        return transportStartMarker;
    }

    public void setTransportStartMarker(com.cyrotia.audioguide.data.map.Marker transportStartMarker) {
        this.transportStartMarker = transportStartMarker;
    }

    private com.cyrotia.audioguide.data.map.Marker transportEndMarker;

    public com.cyrotia.audioguide.data.map.Marker getTransportEndMarker() {
        return transportEndMarker;
    }

    public void setTransportEndMarker(com.cyrotia.audioguide.data.map.Marker transportEndMarker) {
        this.transportEndMarker = transportEndMarker;
    }

    /** The itinerary shown and the leg picked in it. */
    private com.cyrotia.audioguide.data.transport.Itinerary currentItinerary;

    public com.cyrotia.audioguide.data.transport.Itinerary getCurrentItinerary() {
        return currentItinerary;
    }

    public void setCurrentItinerary(com.cyrotia.audioguide.data.transport.Itinerary currentItinerary) {
        this.currentItinerary = currentItinerary;
    }

    private com.cyrotia.audioguide.data.transport.Leg currentLeg;

    public com.cyrotia.audioguide.data.transport.Leg getCurrentLeg() {
        return currentLeg;
    }

    public void setCurrentLeg(com.cyrotia.audioguide.data.transport.Leg currentLeg) {
        this.currentLeg = currentLeg;
    }

    /** The base point that distances and routes start from (null: the GPS position). */
    private poi.PoiItem distancePoi;

    public poi.PoiItem getDistancePoi() {
        return distancePoi;
    }

    /**
     * Setting a point does not reset calcFromDistancePoi, so if that flag was switched off,
     * getDistanceLocation stays null.
     */
    public void setDistancePoi(poi.PoiItem distancePoi) {
        this.distancePoi = distancePoi;
    }

    /** The user's own POI being edited on the map. */
    private poi.PoiItem editedUserPoi;

    public poi.PoiItem getEditedUserPoi() {
        return editedUserPoi;
    }

    public void setEditedUserPoi(poi.PoiItem editedUserPoi) {
        this.editedUserPoi = editedUserPoi;
    }

    /** The marker selected on the map. */
    private com.cyrotia.audioguide.data.map.Marker selectedMarker;

    public com.cyrotia.audioguide.data.map.Marker getSelectedMarker() {
        return selectedMarker;
    }

    public void setSelectedMarker(com.cyrotia.audioguide.data.map.Marker selectedMarker) {
        this.selectedMarker = selectedMarker;
    }

    /** The guide route chosen in the tours panel: the route numbered selectedRouteId. */
    public routes.Route getSelectedRoute() {
        List<routes.Route> routes = getRoutes();
        // A selectedRouteId of -1, or one past the end of the list after the destination changed,
        // gives null.
        return selectedRouteId >= 0 && selectedRouteId < routes.size() ? routes.get(selectedRouteId) : null;
    }

    /** Takes the next map tap or marker tap as a position (moving a point, adding one). */
    private app.listeners.MarkerFilter positionSelector;

    public app.listeners.MarkerFilter getPositionSelector() {
        return positionSelector;
    }

    public void setPositionSelector(app.listeners.MarkerFilter positionSelector) {
        this.positionSelector = positionSelector;
    }

    /**
     * Final lists handed out live: callers add to them and clear them in place.
     */
    private final List<app.ui.listeners.Route2> transportPaths = new ArrayList<>();

    private final List<com.cyrotia.audioguide.data.map.Marker> transportMarkers = new ArrayList<>();

    public List<app.ui.listeners.Route2> getTransportPaths() {
        return transportPaths;
    }

    public List<com.cyrotia.audioguide.data.map.Marker> getTransportMarkers() {
        return transportMarkers;
    }

    /** The destination's points on the map (and, withPartner, the partner's), as the map shows them. */
    public List<PoiItem> getPOIs(boolean withPartner) {
        List<PoiItem> items = new ArrayList<>();
        // Destination points come first; points without a location are left out.
        for (List<Poi> pois : withPartner ? List.of(container.destinationPois, container.hotelPois) : List.of(container.destinationPois)) {
            for (Poi poi : pois) {
                if (poi.getLocation() != null) items.add(getPoiItem(poi));
            }
        }
        return items;
    }

    /** The map's points (the partner's too) with these ids, in the order of the ids. */
    public List<PoiItem> getPOIs(List<String> ids) {
        List<PoiItem> items = new ArrayList<>();
        for (String id : ids) {
            // Rebuilds the full list, partner included, for each id. An id that matches nothing is
            // skipped, and a repeated id gives its item again.
            for (PoiItem item : getPOIs(true)) {
                if (item.getId().equals(id)) items.add(item);
            }
        }
        return items;
    }

    /** All of the destination's points, as PoiItems. */
    public List<PoiItem> getDestAGPOIs() {
        List<PoiItem> items = new ArrayList<>();
        // Includes points without a location, unlike getPOIs.
        for (Poi poi : container.destinationPois) items.add(getPoiItem(poi));
        return items;
    }

    /** One PoiItem per point, shared by the map's lists, so that what the map marks on it (hidden) holds. */
    private final Map<Poi, PoiItem> poiItems = new WeakHashMap<>();

    /**
     * Synchronized because WeakHashMap has no locking of its own. Keys are held weakly and
     * compared with Poi's equals, so once a Poi is no longer referenced, its PoiItem can go as
     * well.
     */
    public synchronized PoiItem getPoiItem(Poi poi) {
        PoiItem item = poiItems.get(poi);
        // One item per point, made on the first request for it.
        if (item == null) poiItems.put(poi, item = new PoiItem(poi));
        return item;
    }

    /** The routes and points that the route map shows, by id. */
    private final Map<String, RouteMapData> displayRouteMapData = new HashMap<>();
    private final Map<String, MarkerMapData> displayMarkerMapData = new HashMap<>();

    public Map<String, RouteMapData> getDisplayRouteMapData() {
        return displayRouteMapData;
    }

    public Map<String, MarkerMapData> getDisplayMarkerMapData() {
        return displayMarkerMapData;
    }
    /** A favourite point that a link made, saved and shown on the map once the city is entered. */
    private PoiItem favoritePoiFromLink;

    public PoiItem getFavoritePoiFromLink() {
        return favoritePoiFromLink;
    }

    public void setFavoritePoiFromLink(PoiItem favoritePoiFromLink) {
        this.favoritePoiFromLink = favoritePoiFromLink;
    }

    /** The point's first max images, each its [mobile, tablet] pair, of which the screen takes the filter's file. */
    public List<String[]> getImagesNames(PoiItem poiItem, ImageFilter filter, int max) {
        List<String[]> names = new ArrayList<>();
        // Keeps the first max pairs in their order; a max of 0 or less gives an empty list.
        for (String[] image : poiItem.getPhotos()) {
            if (names.size() < max) names.add(image);
        }
        return names;
    }

    /** The information text of each of the point's images, in their order; null where it has none. */
    public List<String> getImageInfos(PoiItem poiItem) {
        List<String> infos = new ArrayList<>();
        // The caption comes from the first file of each pair, and an empty pair gives null, so
        // this list stays aligned by index with the photos.
        for (String[] image : poiItem.getPhotos()) infos.add(image.length > 0 ? getImageInfoByName(image[0]) : null);
        return infos;
    }

    /** The comment the user has just recorded; the id "error" marks a failed recording. */
    public com.cyrotia.audioguide.data.couch.data.Comment justMadeComment;

    public void setJustMadeComment(com.cyrotia.audioguide.data.couch.data.Comment justMadeComment) {
        this.justMadeComment = justMadeComment;
    }

    /** The user route the route editor panel shows and edits; null when none is edited. */
    public void setEditedUserRoute(UserRoute editedUserRoute) {
        this.editedUserRoute = editedUserRoute;
    }

    /** Told on the main thread each time a photo that getPhotoFromCache asked for came in. */
    private com.cyrotia.audioguide.ui.activities.CachingFinishedListener cachingFinishedListener;
    /** The POI photos that getPhotoFromCache fetched (each one once). */
    private final Set<String> photosRequested = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Holds one listener at a time: a new one replaces the old, and null stops the notices.
     */
    public void setCachingFinishedListener(com.cyrotia.audioguide.ui.activities.CachingFinishedListener listener) {
        this.cachingFinishedListener = listener;
    }

    /**
     * The POI's first photo as its map marker (the width of an unselected pin) when the photo is in
     * memory or downloaded, and the POI is then in PoiIdRegistry; else null, and the photo is
     * fetched once, the caching listener being told when it came in.
     */
    public Drawable getPhotoFromCache(PoiItem poi) {
        List<String[]> photos = poi.getPhotos();
        // No photo, an empty first pair or a null first name means no marker and no fetch.
        if (photos.isEmpty() || photos.get(0).length == 0 || photos.get(0)[0] == null) return null;
        ImageView receiver = null;
        // On the first request for this photo, a throwaway ImageView is made whose
        // setImageDrawable only tells the caching listener, so the loader's main-thread post
        // becomes the notice that the photo is cached. The name stays in photosRequested, so it is
        // fetched at most once.
        if (photosRequested.add(photos.get(0)[0])) {
            receiver = new ImageView(AGApplication.appContext) {
                @Override
                public void setImageDrawable(Drawable drawable) {
                    // The field is read at delivery time, so the listener set at that moment is
                    // the one told.
                    if (cachingFinishedListener != null) cachingFinishedListener.onCachingFinished();
                }
            };
        }
        // With a receiver, a miss starts a fetch; without one, load is false and only memory and
        // disk are searched.
        Bitmap bitmap = getImageBitmap(photos.get(0)[0], receiver, null, receiver != null);
        if (bitmap == null) return null;
        registry.PoiIdRegistry.getIds().add(poi.getId());
        android.content.res.Resources resources = AGApplication.appContext.getResources();
        // Example: a selected marker size of 60 px gives a width of 60 * 2 / 3 = 40 px. The height
        // keeps the aspect ratio with integer division, so a 400x300 photo becomes 40 * 300 / 400
        // = 30 px high, in a new bitmap that leaves the cached one as it is.
        int width = (int) resources.getDimension(com.cyrotia.audioguide.spb.R.dimen.map_marker_selected_size) * 2 / 3;
        return new BitmapDrawable(resources, Bitmap.createScaledBitmap(bitmap, width, width * bitmap.getHeight() / bitmap.getWidth(), true));
    }
}
