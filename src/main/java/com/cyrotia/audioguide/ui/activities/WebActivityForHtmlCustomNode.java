/*
 * Displays the HTML description of one guide node in a WebView, where the node is looked up by the
 * "nodeId" extra and the WebView is built afresh on each changed load inside a frame container.
 * onCreate reads the id and attaches a retained service-list fragment. onStart calls loadContent
 * and, on a hotel's root custom page, listens for "APP_DATA_CONTAINER" broadcasts to reload;
 * onStop removes that listener and records the stay time. Link taps are routed by
 * PageNavigationClient to node screens, dialer, mail, PDF or video viewers, custom tabs or
 * external apps, while a script injected after each page load calls SpinnerJsBridge to show the
 * loading spinner. Hotel pages also feed visit, stay-time and external-link counters in
 * PushHistoryDB.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.customtab.BottomBarManager;
import com.cyrotia.audioguide.ui.activities.customtab.WebviewActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPdfViewActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import utils.NetworkUtils;
import app.prefs.AppPreferences;
import logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Fields such as serviceListFragment, lastClickTime, isServiceBound, isPartnerMode and
 * activeDialog are not declared here, so they come from AGActionBarActivity.
 */
public class WebActivityForHtmlCustomNode extends AGActionBarActivity {

    private static final String TAG = "WebActivityForCustomNode";

    /**
     * Id of the node to show, read from the "nodeId" extra in onCreate; loadContent resolves it to
     * currentNode on every call.
     */
    public String nodeId2;

    public FrameLayout webContainer;

    /**
     * Base for relative URLs in the HTML, the app's files directory as a file URL;
     * replaceMediaUrls also uses it as the prefix for local media.
     */
    public String baseUrl;

    public AppDataContainer container;

    public RelativeLayout spinnerLayout;

    /**
     * Hash of the last HTML handed to a WebView; loadContent skips rebuilding when new content
     * hashes the same, so a broadcast with unchanged data leaves the current page in place.
     */
    public int lastContentHash;

    /**
     * True when the current node's owner type is "HTL"; set in loadContent and read by the link
     * handler, the stats code and the video folder choice.
     */
    public boolean isHotel;

    public Node currentNode;
    /**
     * Guards the visit counter so it is incremented once per activity instance, although
     * loadContent runs on every onStart and every data broadcast.
     */
    public boolean visitCounted;
    // detect hotel page stay time
    public long totalStayTime = 0;
    /**
     * Wall-clock time of the latest hotel load in milliseconds; 0 means no hotel visit has
     * started, and onStop then records nothing.
     */
    public long visitStartTime = 0;
    /**
     * Created once and reused across start and stop cycles; receiverRegistered tracks whether it
     * is currently registered, so onStop unregisters only what onStart registered.
     */
    public BroadcastReceiver dataReceiver;
    public boolean receiverRegistered = false;

    @Override
    public void onStart() {
        super.onStart();
        // Hides a spinner that a link tap may have left visible before leaving, since coming back
        // does not fire onPageFinished unless the content reloads.
        spinnerLayout.setVisibility(View.GONE);
        spinnerLayout.invalidate();
        loadContent();

        // listener to update html for hotels
        try {
            // Broadcast listening applies only to hotel pages while a hotel is selected; every
            // other page returns here right after loading.
            if (currentNode == null || !isHotel || AppPreferences.instance.getHotelId() == null) {
                return;
            }
            AppDataContainer container = AppData.getInstance().getContainer();
            // Also needs a hotel DAO, a container and the container's updated flag set; without
            // them no listener is registered.
            if (!AppPreferences.instance.hasHotelId() || AppData.getInstance().getHotelDAO()==null ||
                    container == null || !AppData.getInstance().getWasContainerUpdated()) {
                return;
            }
            String currentRootNodeId = AppData.getInstance().getHotelDAO().getRootPageCustomNodeId();
            // Only the hotel's root custom page reloads on data changes: a root id "abc" equal to
            // currentNode's id "abc" registers the listener, a child page does not.
            if (currentRootNodeId != null && currentRootNodeId.equals(currentNode.getId())) {
                if (dataReceiver == null) {
                    dataReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // When new data arrives without a root page id, this screen no longer
                            // applies and is replaced by the services list.
                            if (AppData.getInstance().getHotelDAO().getRootPageCustomNodeId()==null) {
                                //Topic changed and new topic doesn't have custom root page node -> show list of services
                                Intent intent2 = new Intent(WebActivityForHtmlCustomNode.this, HotelInfoServicesActivity.class);
                                WebActivityForHtmlCustomNode.this.startActivity(intent2);
                                WebActivityForHtmlCustomNode.this.finish();
                                return;
                            }

                            // Otherwise reloads; loadContent rebuilds the WebView only if the
                            // description's hash changed.
                            loadContent();
                        }
                    };
                }
                // Registered on the application context, so the unregister in onStop must use the
                // same LocalBroadcastManager instance and receiver object.
                LocalBroadcastManager.getInstance(AGApplication.appContext)
                        .registerReceiver(dataReceiver, new IntentFilter("APP_DATA_CONTAINER"));
                receiverRegistered = true;
            }
        } catch (Exception e) {
            // Any failure leaves no receiver, so onStop has nothing to unregister and the next
            // onStart builds a new one.
            Logger.error(TAG, "Exception!!!", e);
            dataReceiver = null;
            receiverRegistered = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // listener to update html for hotels
        if (receiverRegistered && dataReceiver != null) {
            // Runs only when onStart registered the receiver, keeping register and unregister
            // paired.
            LocalBroadcastManager.getInstance(AGApplication.appContext)
                    .unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }

        // calculate hotel page stay time - stats for analytics
        if (AppPreferences.instance.getHotelId() == null || !isHotel || visitStartTime <= 0) {
            return;
        }

        // Measured from the most recent hotel load, because loadContent resets visitStartTime on
        // every load, including reloads triggered by broadcasts.
        long visitStayTime = System.currentTimeMillis() - visitStartTime;

        // A non-positive span, such as after the wall clock was set back, is not recorded.
        if (visitStayTime <= 0) {
            return;
        }

        // Each stay is stored in whole seconds, e.g. 65400 ms gives 65; the database adds it to the
        // day's total.
        PushHistoryDB.getInstance().insertOrUpdateStayTime(
                currentNode.getId(), currentNode.getType(), (int) (visitStayTime / 1000));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser_for_html_custom_node);
        isLoading2 = true;

        webContainer = findViewById(R.id.web_container);
        spinnerLayout = findViewById(R.id.spinnerRL);

        nodeId2 = null;

        //get node ID
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            nodeId2 = bundle.getString("nodeId", null);
        }

        // Without a "nodeId" extra, onCreate stops here: no service list is attached and the music
        // service is not bound.
        if (nodeId2 == null) {
            return;
        }

        // On first creation the service-list fragment is attached only when a non-empty services
        // cache exists or the network is up; && binds before ||, so either condition suffices.
        if (savedInstanceState == null) {
            File jsonServicesFile = new File(NetworkUtils.getStoragePath()
                    + File.separator + "servicesCache.json");
            if (jsonServicesFile.exists() && jsonServicesFile.length() != 0L || NetworkUtils.isNetworkAvailable()) {
                serviceListFragment = new ServiceListFragment();
                serviceListFragment.activity = this;
                // Retained across configuration changes, so on recreation it is found again by the
                // tag "777" instead of being added a second time.
                serviceListFragment.setRetainInstance(true);

                serviceListFragment.cacheFile = jsonServicesFile;
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().add(R.id.serviceListContainer, serviceListFragment, "777").commit();
            } else {
                hasServiceList = false;
            }
        } else {
            try {
                // The retained fragment still points to the destroyed activity, so its activity
                // field is re-pointed; a missing fragment is null, throws on the assignment and is
                // ignored.
                serviceListFragment = (ServiceListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception ignored) {
            }
        }

        // isServiceBound later decides whether external links go through openUrlInCustomTab.
        bindMusicService();
        isServiceBound = true;
    }

    /**
     * Resolves the node, updates hotel stats and the toolbar, then builds the HTML and swaps in a
     * new WebView only if the content changed; each failure is logged and leaves the current view
     * as it is.
     */
    public synchronized void loadContent() {
        try {
            // In-memory data is tried first; the search databases are a fallback for ids it does
            // not resolve.
            currentNode = AppData.getInstance().getNodeById(nodeId2);

            if (currentNode == null) {
                try {
                    ArrayList<Node> searchResult = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(nodeId2));
                    if (!searchResult.isEmpty()) {
                        currentNode = searchResult.get(0);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Exception!!!", e);
                }
            }

            if (currentNode == null) {
                return;
            }

            // Recomputed on every load, so the flag follows the node's current owner type.
            isHotel = false;

            try {
                isHotel = currentNode.getOwnerType() != null && currentNode.getOwnerType().equals("HTL");
            } catch (Exception ignored) {
                isHotel = false;
            }

            // stats for analytics
            if (isHotel && AppPreferences.instance.getHotelId() != null) {

                if (!visitCounted) {
                    visitCounted = true;
                    // stats for analytics
                    try {
                        PushHistoryDB.getInstance().insertOrUpdateVisitsCounter(currentNode.getId(), currentNode.getType());
                    } catch (Exception e) {
                        Logger.error(TAG, "Exception!!!", e);
                    }
                }

                visitStartTime = System.currentTimeMillis();
            }

            updateToolbar(currentNode.getName());

            baseUrl = "file:///data/data/" + AGApplication.appContext.getPackageName() + File.separator + "files/";

            // A null description gives an empty page; fixFontUrls runs before hashing, so the hash
            // covers the font paths as they will be loaded.
            String content = fixFontUrls(currentNode.getDescription() == null ? "" : currentNode.getDescription());

            int currentContentHash = content.hashCode();

            // no changes since last load, skip reloading
            if (currentContentHash == lastContentHash) {
                return;
            }

            // Stored before the WebView is built, so a later failure in this load is not retried
            // for the same content.
            lastContentHash = currentContentHash;

            // Offline, media URLs are pointed at local copies, but only if storage holds a
            // downloaded folder of the matching kind: a directory whose path contains "hotel_" for
            // hotel pages or "city_" otherwise.
            if (!NetworkUtils.isNetworkAvailable()) {
                try {
                    File fileList = new File(NetworkUtils.getStoragePath());
                    boolean hasAnyLocalContent = false;
                    if (fileList.exists()) {
                        try {
                            File[] files = fileList.listFiles();
                            // listFiles returns null when the path is not a readable directory;
                            // that throws here and is logged, leaving hasAnyLocalContent false.
                            Objects.requireNonNull(files);
                            for (File fll : files) {
                                if (isHotel) {
                                    if (fll.toString().contains("hotel_") &&
                                            fll.isDirectory()) {
                                        hasAnyLocalContent = true;
                                        break;
                                    }
                                } else {
                                    if (fll.toString().contains("city_") &&
                                            fll.isDirectory()) {
                                        hasAnyLocalContent = true;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "Exception!!!", e);
                        }
                    }

                    if (hasAnyLocalContent) {
                        content = replaceMediaUrls(content, baseUrl);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Exception!!!", e);
                }
            }


            // A new WebView replaces the old one on each changed load, so no history or scroll
            // position from the previous page survives.
            WebView webView = new WebView(this);
            webView.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );

            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            // JavaScript is needed for the link script injected in onPageFinished and for the
            // JSInterface bridge.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Offline, cached resources are used even when stale, so previously loaded remote
            // images can still show.
            if (!NetworkUtils.isNetworkAvailable()) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            webView.setWebViewClient(new PageNavigationClient());
            webView.setWebChromeClient(new WebChromeClient());

            // Exposed under the name "JSInterface", which the script injected in onPageFinished
            // calls.
            webView.addJavascriptInterface(new SpinnerJsBridge(this), "JSInterface");
            webContainer.removeAllViews();
            webContainer.addView(webView);
            // Pages of the backend's hosts load from the configured backend.
            if (HttpRequestHelper.backend != null) content = content.replaceAll("https?://[\\w.-]+\\.example(?=/)", HttpRequestHelper.backend);
            webView.loadDataWithBaseURL(baseUrl, content,
                    "text/html", "utf-8", null);
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the music service bound in onCreate.
        unbindMusicService();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decides how each tapped link is handled; returning true keeps the WebView on the current
     * HTML, returning false lets it navigate itself.
     */
    public final class PageNavigationClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Only missing or blank URLs are left to the WebView; every other path returns true.
            if (view == null || request == null || request.getUrl() == null) {
                return false;
            }

            String url = request.getUrl().toString();

            if (url.trim().isEmpty()) {
                return false;
            }

            try {
                long nowTs = SystemClock.elapsedRealtime();

                // Taps within 1000 ms of the previous handled tap are swallowed, e.g. taps at 5000
                // ms and 5800 ms open only the first; elapsedRealtime keeps this immune to
                // wall-clock changes.
                if (nowTs - lastClickTime <= 1000) {
                    return true;
                }
                lastClickTime = nowTs;

                String[] parts = url.toLowerCase().split("_");

                Intent intent = null;

                // check if this is local DB element
                if (parts.length > 1 && parts[parts.length - 2].equals("node")) {
                    String id = parts[parts.length - 1];
                    Node tempNode = AppData.getInstance().getNodeById(id);

                    // Ids that resolve to no node fall through to the scheme and file checks
                    // below.
                    if (tempNode != null) {

                        // INFO nodes from attachments go through openActivity with document
                        // "0". Other INFO nodes and CUSTOM nodes open by class with only the node
                        // id, and any other type goes to openNode.
                        if (tempNode.getType().equals(IHotelNode.NODE_TYPE.INFO.name())) {
                            if (tempNode.isFromAttachment()) {
                                HashMap<String, Object> extraParams = new HashMap<>();
                                extraParams.put("nodeId", tempNode.getId());
                                extraParams.put("documentNumber", "0");
                                extraParams.put("activityTitle", tempNode.getName());

                                openActivity(".hotels.HotelInfoInformationActivity", extraParams);
                                return true;
                            } else {
                                intent = new Intent(WebActivityForHtmlCustomNode.this, HotelInfoInformationActivity.class);
                            }
                        } else if (tempNode.getType().equals(IHotelNode.NODE_TYPE.CUSTOM.name())) {
                            intent = new Intent(WebActivityForHtmlCustomNode.this, WebActivityForHtmlCustomNode.class);
                        }

                        if (intent != null) {
                            intent.putExtra("nodeId", id);
                            startActivity(intent);
                            return true;
                        }
                        openNode(tempNode);
                        return true;
                    }
                }

                // Checked before the PDF and video tests, so a mail or phone link that happens to
                // contain ".pdf" or ".mp4" is still treated as mail or phone.
                if (url.toLowerCase().startsWith("tel:") || url.toLowerCase().startsWith("mailto:")) {
                    if (url.toLowerCase().startsWith("mailto:")) {
                        String mailUrl;
                        try {
                            mailUrl = url.split(":")[1];
                            if (mailUrl == null || !mailUrl.contains("@")) {
                                showToast(getResources().getString(R.string.wrong_format));
                                return true;
                            }
                        } catch (Exception e) {
                            showToast(getResources().getString(R.string.wrong_format));
                            return true;
                        }

                        try {
                            String[] TO = {mailUrl};

                            // ACTION_SENDTO with a bare mailto: URI limits the choice to mail
                            // apps, and the address goes in EXTRA_EMAIL; with no mail app
                            // startActivity throws and a toast explains.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                            startActivity(emailIntent);
                            return true;
                        } catch (Exception ex) {
                            showToast(getResources().getString(R.string.no_email_app_text));
                            return true;
                        }
                    } else {
                        try {
                            // Only checks that something follows the colon, e.g. "tel:" alone
                            // splits into one element and throws; the dialer then receives the
                            // whole lowercased URL, and ACTION_DIAL only prefills the number.
                            String phone = url.toLowerCase().split(":")[1];
                            if (phone == null || phone.isEmpty()){
                                showToast(getResources().getString(R.string.wrong_format));
                                return true;
                            }
                        } catch (Exception e) {
                            showToast(getResources().getString(R.string.wrong_format));
                            return true;
                        }

                        try {
                            Intent intp = new Intent(Intent.ACTION_DIAL);
                            intp.setData(Uri.parse(url.toLowerCase()));
                            startActivity(intp);
                        } catch (Exception ex) {
                            showToast(getResources().getString(R.string.no_phone_app_text));
                        }

                        return true;
                    }
                }

                // check if this is Local PDF or video file
                if (url.toLowerCase().contains(".pdf")) {
                    try {
                        intent = new Intent(WebActivityForHtmlCustomNode.this, HotelInfoPdfViewActivity.class);
                        intent.putExtra("urlForPdf", url);
                        intent.putExtra("isHotelItem", isHotel);
                        startActivity(intent);
                        return true;
                    } catch (Exception ex) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } else if (url.toLowerCase().contains(".mp4")) {
                    // The file name after the last slash picks the folder: hotel_<hotelId> or, for
                    // language media, hotel_<hotelId>_<language> on hotel pages, and
                    // city_<destinationId> with the same language rule otherwise.
                    String fileName = url.substring(url.lastIndexOf("/") + 1);

                    container = AppData.getInstance().getContainer();
                    String hotelOrCityFolder = null;
                    if (container != null) {
                        if (isHotel) {
                            if (container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(fileName)) {
                                hotelOrCityFolder = "hotel_" + AppPreferences.instance.getHotelId();
                            } else if (container.hotelLangMediaUrls != null && container.hotelLangMediaUrls.containsKey(fileName)) {
                                hotelOrCityFolder = "hotel_" + AppPreferences.instance.getHotelId() + "_" + AppPreferences.instance.getHotelLanguage();
                            }
                        } else {
                            if (container.cityMediaUrls != null && container.cityMediaUrls.containsKey(fileName)) {
                                hotelOrCityFolder = "city_" + AppPreferences.instance.getDestinationId();
                            } else if (container.cityLangMediaUrls != null && container.cityLangMediaUrls.containsKey(fileName)) {
                                hotelOrCityFolder = "city_" + AppPreferences.instance.getDestinationId() + "_" + AppPreferences.instance.getDestinationLanguage();
                            }
                        }
                    }

                    String localFilePath = null;
                    File fileForCheck = null;

                    if (hotelOrCityFolder != null) {
                        localFilePath = NetworkUtils.getStoragePath() +
                                File.separator + hotelOrCityFolder + File.separator + fileName;
                        fileForCheck = new File(localFilePath);
                    }

                    // A downloaded copy is preferred; otherwise the remote URL is streamed when
                    // online, and offline shows a toast.
                    if (hotelOrCityFolder != null && fileForCheck.exists()) {
                        //preparing params
                        HashMap<String, Object> extraParams = new HashMap<>();
                        extraParams.put("videoPath", localFilePath);
                        extraParams.put("activityTitle", currentNode.getName());
                        extraParams.put("isFromHtmlCustomNode", true);

                        openActivity(".hotels.SlideShowVideoHelpActivity", extraParams);
                        overridePendingTransition(R.anim.move_in, R.anim.move_out);
                        return true;
                    } else if (NetworkUtils.isNetworkAvailable()) {
                        //preparing params
                        HashMap<String, Object> extraParams = new HashMap<>();
                        extraParams.put("videoPath", url);
                        extraParams.put("activityTitle", currentNode.getName());
                        extraParams.put("isFromHtmlCustomNode", true);

                        openActivity(".hotels.SlideShowVideoHelpActivity", extraParams);
                        overridePendingTransition(R.anim.move_in, R.anim.move_out);
                        return true;
                    } else {
                        showToast(getString(R.string.network_connection_reqired));
                        return true;
                    }
                } else {
                    // All remaining links need the network; offline they only produce a toast.
                    if (NetworkUtils.isNetworkAvailable()) {
                        // When AppData.useEmbededBrowser accepts the URL and it contains neither
                        // "tel" nor "mailto", it goes straight to the system ACTION_VIEW handler
                        // without being counted.
                        if (AppData.useEmbededBrowser(url) && !url.contains("tel") && !url.contains("mailto")) {
                            Intent emailintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(emailintent);
                            return true;
                        } else {
                            // stats for external links
                            if (AppPreferences.instance.getHotelId() != null && currentNode != null) {
                                // The external link is counted per node only for hotel pages while
                                // a hotel is selected.
                                try {
                                    if (isHotel) {
                                        PushHistoryDB.getInstance()
                                                .insertOrUpdateExternalLinkCounter(currentNode.getId(), url);
                                    }
                                } catch (Exception e) {
                                    Logger.error(TAG, "Exception!!!", e);
                                }
                            }

                            if (isServiceBound) {
                                // openUrlInCustomTab falls back to ACTION_VIEW on its own when a
                                // custom tab cannot be used.
                                openUrlInCustomTab(WebActivityForHtmlCustomNode.this, url);
                                return true;
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                            return true;
                        }
                    } else {
                        showToast(getResources().getString(R.string.network_unavailable));
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception!!!", e);
                // Any exception above hands the original URL to the system viewer.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The page has loaded, so the spinner a previous tap may have shown is hidden.
            spinnerLayout.setVisibility(View.GONE);
            // The script adds an each helper to Object.prototype so it can walk the anchors
            // collection, then adds a click listener to every link present at load time; a click
            // on an href without "mailto" or ".pdf" calls JSInterface.startSpinner, and links
            // added later get no listener.
            String jsFun = "javascript: Object.prototype.each = function (fn, bind) {\n" +
                    "                console.log(bind);\n" +
                    "                for (var i = 0; i < this.length; i++) {\n" +
                    "                    if (i in this) {\n" +
                    "                        fn.call(bind, this[i], i, this);\n" +
                    "                    }\n" +
                    "                }\n" +
                    "            };\n" +
                    "\n" +
                    "            var _addListener = document.addEventListener || document.attachEvent,\n" +
                    "                _eventClick = window.addEventListener ? 'click' : 'onclick';\n" +
                    "\n" +
                    "            var elements = document.getElementsByTagName(\"a\");\n" +
                    "\n" +
                    "            elements.each(function (el) {\n" +
                    "               _addListener.call(el, _eventClick, function () {\n" +
                    "               const href = el.getAttribute('href'); \n" +
                    "               if (href.toLowerCase().indexOf(\"mailto\")==-1 && href.toLowerCase().indexOf(\".pdf\")==-1) " +
                    "              JSInterface.startSpinner();    \n" +
                    "                }, false);\n" +
                    "            })";

            // A javascript: URL runs the script inside the loaded page without navigating away.
            view.loadUrl(jsFun);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Every certificate error cancels the request, so that page or resource does not load.
            if (handler != null) {
                handler.cancel();
            }
        }
    }

    /**
     * Opens the URL in a custom tab only when a session exists, partner mode is on, activeDialog
     * is set and mayLaunchUrl accepts the URL; in every other case, and when building the tab
     * throws, the URL goes to ACTION_VIEW.
     */
    public static void openUrlInCustomTab(WebActivityForHtmlCustomNode _this, String url) {
        boolean sendTheIntent = true;
        CustomTabsSession pub = _this.getCustomTabSession();
        if (pub != null && _this.isPartnerMode) {
            if (!url.startsWith("http")) {
                url = "https://" + url;
            }

            // skip URL check if dialog is null
            boolean checkUrl = _this.activeDialog != null;

            if (checkUrl) {
                // mayLaunchUrl asks the browser to prepare the URL and returns false when the
                // request is refused, which here means the fallback is used.
                checkUrl = pub.mayLaunchUrl(Uri.parse(url), null, null);
            }

            if (checkUrl) {
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(pub);

                    // OR-ing with 0xff000000 makes the main toolbar fully opaque, while the
                    // secondary toolbar keeps the color's own alpha.
                    Integer toolbarColor = _this.getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border) | 0xff000000;
                    Integer secondaryToolbarColor = _this.getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border);

                    builder.setToolbarColor(toolbarColor);
                    builder.setSecondaryToolbarColor(secondaryToolbarColor);
                    builder.setShowTitle(true);
                    builder.setUrlBarHidingEnabled(true);
                    builder.setInstantAppsEnabled(true);

                    //Put menu icon
                    Intent menuIntent = new Intent(_this, HotelInfoHotelAndCityEnterActivity.class);
                    menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The home action button returns to HotelInfoHotelAndCityEnterActivity through
                    // an immutable PendingIntent with request code 0, which the browser fires.
                    PendingIntent pendingIntent = PendingIntent.getActivity(_this, 0, menuIntent, PendingIntent.FLAG_IMMUTABLE);
                    builder.setActionButton(BitmapFactory.decodeResource(_this.getResources(), R.drawable.home_7_128), _this.getString(R.string.web_home), pendingIntent);
                    //Put player bottom bar
                    builder.setSecondaryToolbarViews(
                            BottomBarManager.buildRemoteViews(_this, _this.beaconScanner),
                            BottomBarManager.getClickableIds(),
                            BottomBarManager.createPendingIntent(_this)
                    );
                    // The tab opens and closes with the same move_in and move_out animations that
                    // the video screen uses.
                    builder.setStartAnimations(AGApplication.appContext, R.anim.move_in, R.anim.move_out);

                    builder.setExitAnimations(AGApplication.appContext, R.anim.move_in, R.anim.move_out);

                    CustomTabsIntent _customTabsIntent = builder.build();

                    Uri urlAsUri = Uri.parse(url);
                    // A null package means no installed browser supports custom tabs, so the
                    // in-app WebviewActivity shows the URL passed in its "extra.url" extra.
                    String package_name = CustomTabsClient.getPackageName(_this, null);

                    if (package_name == null) {
                        Intent webviewIntent = new Intent(_this, WebviewActivity.class);
                        webviewIntent.putExtra("extra.url", urlAsUri.toString());
                        _this.startActivity(webviewIntent);
                    } else {
                        // Pinning the package opens the tab in the browser that reported custom
                        // tab support.
                        _customTabsIntent.intent.setPackage(package_name);
                        _customTabsIntent.launchUrl(_this, urlAsUri);
                    }
                    // Cleared only after a launch succeeded, so an exception above still reaches
                    // the ACTION_VIEW fallback.
                    sendTheIntent = false;
                } catch (Exception e) {
                    Logger.error("WebActivityForCustomNode", "Exception!!!", e);
                }
            }
        }

        if (sendTheIntent) {
            Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            _this.startActivity(emailIntent);
        }
    }

    public final class SpinnerJsBridge {
        public final Activity activity;

        public SpinnerJsBridge(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void startSpinner() {
            // The spinner is shown only while the network is available; offline taps leave it
            // hidden.
            if (NetworkUtils.isNetworkAvailable()) {
                try {
                    activity.runOnUiThread(() -> spinnerLayout.setVisibility(View.VISIBLE));
                } catch (Exception e) {
                    Logger.error(TAG, "Exception!!!", e);
                }
            }
        }
    }

    /**
     * Rewrites URLs that start with the fixed media prefix into file URLs of downloaded hotel
     * copies and returns the new HTML; with no container the input is returned unchanged.
     */
    public String replaceMediaUrls(String contentStr, String tempBaseUrl) {

        String result = contentStr;

        AppDataContainer container = AppData.getInstance().getContainer();

        if (container == null) {
            return contentStr;
        }

        // A zero-width lookahead, so each match marks where a prefixed URL starts without
        // consuming any text.
        final String BASE_IDENT = "(?=(https://media.example/pub/node/1/))";

        Pattern htmlPattern = Pattern.compile(BASE_IDENT);

        Matcher matcher = htmlPattern.matcher(contentStr);

        String imgUrl;
        String fileNameWithExt;

        ArrayList<Integer> imgUrlPositions = new ArrayList<>();

        while (matcher.find()) imgUrlPositions.add(matcher.start());

        int idx = -1;

        for (Integer pos : imgUrlPositions) {
            idx++;
            try {
                String fileExt = null;
                int end = -1;

                // For all but the last URL, the first ".jpg", then ".png", then ".mp4" found
                // before the next start is used, e.g. starts 10 and 90 with ".png" at 60 give end
                // 60; a missing extension gives -1, which passes the bound test but is dropped by
                // the end > -1 check below.
                if (idx < imgUrlPositions.size() - 1) {
                    end = contentStr.indexOf(".jpg", pos);
                    if (end >= imgUrlPositions.get(idx + 1)) {
                        end = contentStr.indexOf(".png", pos);
                        if (end < imgUrlPositions.get(idx + 1)) {
                            fileExt = ".png";
                        } else {
                            end = contentStr.indexOf(".mp4", pos);
                            if (end < imgUrlPositions.get(idx + 1)) {
                                fileExt = ".mp4";
                            }
                        }
                    } else {
                        fileExt = ".jpg";
                    }
                } else {
                    // The last URL has no following start, so the first extension found anywhere
                    // after it is used.
                    end = contentStr.indexOf(".jpg", pos);
                    if (end > -1) {
                        fileExt = ".jpg";
                    } else {
                        end = contentStr.indexOf(".png", pos);
                        if (end > -1) {
                            fileExt = ".png";
                        } else {
                            end = contentStr.indexOf(".mp4", pos);
                            if (end > -1) {
                                fileExt = ".mp4";
                            }
                        }
                    }
                }

                if (fileExt == null) {
                    continue;
                }

                if (end > -1) {
                    // end + 4 keeps the four-character extension, so the URL runs from its prefix
                    // through ".jpg", ".png" or ".mp4".
                    imgUrl = contentStr.substring(imgUrlPositions.get(idx), end + 4);
                    fileNameWithExt = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);

                    String hotelOrCityFolder = null;

                    // Only the hotel media maps are consulted, so city media keep their remote
                    // URLs; a name present in both maps takes the folder without the language
                    // suffix.
                    if (container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(fileNameWithExt)) {
                        hotelOrCityFolder = "hotel_" + AppPreferences.instance.getHotelId();
                    } else if (container.hotelLangMediaUrls != null && container.hotelLangMediaUrls.containsKey(fileNameWithExt)) {
                        hotelOrCityFolder = "hotel_" + AppPreferences.instance.getHotelId() + "_" + AppPreferences.instance.getHotelLanguage();
                    }

                    if (hotelOrCityFolder != null) {
                        // replace rewrites every occurrence of that URL, so repeats of the same
                        // media in the page all point to the local file after the first match.
                        result = result.replace(imgUrl, tempBaseUrl + hotelOrCityFolder + "/" + fileNameWithExt);
                    }

                }

            } catch (Exception ignored) {

            }
        }

        return result;
    }
}
