/*
 * Shows a web page from the launching intent's "key_url" extra in a WebView that is built at
 * runtime, and also tracks partner sign-up and recognition when the page is a partner portal link.
 * onCreate reads the extras, attaches a retained service-list fragment and loads the page, and
 * WebPageClient.onPageFinished follows the URL sequence to set the volatile flags that background
 * threads and closeActivity read. On closing, closeActivity chooses between a plain back, a
 * "partner recognized" dialog, a background wait or server check, or opening the partner stored in
 * the "hidAndCid" preference. The static helpers fetch the partner download history from the
 * backend, build the partner map, persist it in AppPreferences and resolve a recognized partner id
 * with its destination id.
 */
package com.cyrotia.audioguide.ui.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.prefs.AppPreferences;
import app.tasks.TaskRunnable;
import app.tasks.TripleSwitchRunnable;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadPartnerActivity;
import com.cyrotia.audioguide.workers.SubscribeWorkerUserMessages;
import com.cyrotia.mtg.model.hotel.DeviceForm;
import com.cyrotia.mtg.model.misc.QRCodeData;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import utils.NetworkUtils;
import logging.Logger;
import dialogs.DialogFactory;

import app.listeners.ActivityInstallClickListener;
import app.listeners.ChatStatusClickListener;
import app.listeners.ConstantClickListener;
import app.listeners.DismissQuitListener;
import app.listeners.HideLayoutTask;
import app.listeners.HideOverlayTask;
import app.listeners.MultiConstantClickListener;
import app.listeners.NoOpDialogClickListener;
import app.listeners.CidPollingTask;
import app.listeners.DownloadHistoryFetcher;
import app.listeners.ThreadQuitDismissListener;
import app.listeners.ThreadQuitTask;
import app.listeners.WebDismissListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WebActivity2 extends AGActionBarActivity {

    public static int NO_FLAG;

    /**
     * hideToolbar hides the bottom toolbar in onCreate, and isPartnerLink makes back and close go
     * through closeActivity instead of a plain back.
     */
    public boolean hideToolbar = false, isPartnerLink = false;
    /**
     * The flags below are volatile because the HandlerThread and Thread tasks started here and in
     * closeActivity read or write them while the UI thread does the same.
     */
    public volatile boolean isAnonymous;
    public FrameLayout webContainer;
    public WebView webView;
    public Handler partnerHandler;
    /**
     * Starts as a single space, so the first finished page never equals it and always runs the
     * URL-sequence checks in onPageFinished.
     */
    public String lastUrl = " ";
    /**
     * registerPageSeen is set when a "register/cp" page leads to "confirm/invitation", and
     * invitationConfirmed is set when the next page leaves "confirm/invitation"; both are reset
     * once onPageFinished acts on them.
     */
    public volatile boolean registerPageSeen, invitationConfirmed;
    public volatile boolean isFromLink;
    public volatile boolean needsRedirect;
    public volatile boolean historyFetched;
    public volatile boolean hasLaunched;
    /**
     * closeActivity compares recognizedCount with partnerCount, the size of the stored
     * "partnersData" map taken in onCreate, and a larger recognizedCount means a new partner was
     * recognized.
     */
    public volatile int recognizedCount;
    public int partnerCount;
    /**
     * Set to this in onCreate so the static helpers can reach the activity through
     * hostActivity.hostActivity when posting work to the UI thread.
     */
    public WebActivity2 hostActivity;

    /**
     * Holds the WebView's pending file-chooser callback between onShowFileChooser and
     * onActivityResult; it must be answered exactly once and then cleared.
     */
    public ValueCallback<Uri[]> fileChooserCallback;

    /**
     * Button click callback
     *
     * @param view the button
     */
    public void closeWebActivity(View view) {
        // A partner link closes through closeActivity so any partner checks still run; other pages
        // skip WebView history and close directly.
        if (isPartnerLink) {
            closeActivity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Button click callback
     *
     * @param view the button
     */
    @SuppressWarnings("unused")
    public void goBack(View view) {
        onBackPressed();
    }

    public final void superBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onBackPressed() {
        // Goes back one step in the WebView history first, and only closes once no history is
        // left.
        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
        } else if (this.isPartnerLink) {
            closeActivity();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_browser_2);
        isLoading2 = false;
        isPartnerLink = false;
        // The field stays non-null for the whole life of the activity, so the static helpers can
        // dereference hostActivity.hostActivity.
        hostActivity = this;
        partnerCount = 0;

        this.webContainer = this.findViewById(R.id.web_container);

        String title = this.getString(R.string.external_web_link);
        String url = "";
        boolean noZoom = false;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("title", title);
            url = bundle.getString("key_url", "");
            noZoom = bundle.getBoolean("key_no_zoom", false);
            this.hideToolbar = bundle.getBoolean("key_hide_toolbar", false);

            isLoading = false;
            isLoading2 = false;

            active = false;

            // Partner portal pages turn on the sign-up tracking in onPageFinished and the close
            // logic in closeActivity.
            if (url.contains("admin.portal.example")) {
                isPartnerLink = true;
                // The number of partners already stored is the baseline; closeActivity treats a
                // recognizedCount above it as a new partner.
                partnerCount = AppPreferences.instance.getStringMap("partnersData").size();
            }
        }

        // On first creation the fragment is added only when a cached service list exists or the
        // network is up; with no cache and no network the list is marked as unavailable.
        if (savedInstanceState == null) {
            File cacheFile = new File(NetworkUtils.getStoragePath() + File.separator + "servicesCache.json");
            if ((!cacheFile.exists() || cacheFile.length() == 0) && !NetworkUtils.isNetworkAvailable()) {
                hasServiceList = false;
            } else {
                serviceListFragment = new ServiceListFragment();
                serviceListFragment.activity = this;
                // The fragment is retained across configuration changes, so on recreation it is
                // looked up by the tag "777" rather than created again.
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheFile;
                FragmentManager fragmentMan = this.getSupportFragmentManager();
                fragmentMan.beginTransaction().add(R.id.serviceListContainer, serviceListFragment, "777").commit();
            }
        } else {
            // On recreation the retained fragment still points to the old activity and must be
            // rebound; if it is missing, requireNonNull throws, the exception is ignored and the
            // activity runs without it.
            try {
                serviceListFragment = (ServiceListFragment) this.getSupportFragmentManager().findFragmentByTag("777");
                Objects.requireNonNull(serviceListFragment);
                serviceListFragment.activity = this;
            } catch (Exception e) {
            }
        }

        this.updateToolbar(title);

        if (this.hideToolbar) {
            View bottomToolbar = this.findViewById(R.id.bottom_toolbar);
            if (bottomToolbar != null) {
                bottomToolbar.setVisibility(View.GONE);
            }
        }

        if (NetworkUtils.isNetworkAvailable()) {
            this.webView = new WebView(this);

            // The height starts as WRAP_CONTENT and is then set to the screen height in onResume
            // and onPageFinished.
            this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            this.webView.getSettings().setDomStorageEnabled(true);

            // With zoom allowed the page is laid out at its wide viewport and zoomed out to fit;
            // with "key_no_zoom" the top bar is hidden and the back/close arrow row is shown
            // instead.
            if (!noZoom) {
                this.webView.getSettings().setLoadWithOverviewMode(true);
                this.webView.getSettings().setUseWideViewPort(true);
                this.webView.getSettings().setBuiltInZoomControls(true);
            }
            else {
                View bar = this.findViewById(R.id.bar);
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }
                LinearLayout arrow_back_and_close_LL = this.findViewById(R.id.arrow_back_and_close_LL);
                if (arrow_back_and_close_LL != null) {
                    arrow_back_and_close_LL.setVisibility(View.VISIBLE);
                }
            }

            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.setWebViewClient(new WebPageClient());
            this.webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // A chooser that is still open gets null so the WebView is not left waiting on
                    // it, and only then is the new callback stored.
                    if (fileChooserCallback != null) {
                        fileChooserCallback.onReceiveValue(null);
                        fileChooserCallback = null;
                    }
                    fileChooserCallback = filePathCallback;

                    // The intent comes from the page's accept types and options; its result
                    // returns through onActivityResult with request code 100.
                    Intent intent = fileChooserParams.createIntent();
                    try {
                        startActivityForResult(intent, 100);
                    } catch (ActivityNotFoundException e) {
                        // When no activity can handle the intent the callback is dropped and false
                        // is returned, which tells the WebView that no chooser opened.
                        fileChooserCallback = null;
                        Toast.makeText(AGApplication.appContext, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    return true;
                }
            });

            webContainer.addView(this.webView);

            if (Uri.parse(url).getScheme() == null) {
                url = "https://" + url;
            }

            // The URL passes through HttpRequestHelper.route before loading, so the WebView may
            // load a different address from the one in the extra.
            this.webView.loadUrl(HttpRequestHelper.route(url));

            // The loading spinner is shown for every page except partner portal links, and
            // onPageFinished hides it again.
            if (!url.contains("admin.portal.example")) {
                android.widget.RelativeLayout spinnerRL = this.findViewById(R.id.spinnerRL);
                if (spinnerRL != null) {
                    spinnerRL.setVisibility(View.VISIBLE);
                }
            }
        } else {
            showToast(this.getResources().getString(R.string.network_unavailable));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only code 100, the one used by onShowFileChooser, is handled; parseResult turns a
        // cancelled or empty result into null for the page.
        if (requestCode == 100) {
            if (fileChooserCallback == null) return;
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            fileChooserCallback = null;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // The WebView is taken out of its container before destroy so that no view still holds it
        // once it is destroyed.
        if (this.webContainer != null && this.webView != null) {
            this.webContainer.removeAllViews();
            this.webView.destroy();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (this.webView != null) {
            // Sets the WebView height to the full screen height in pixels, replacing the
            // WRAP_CONTENT height set in onCreate.
            this.webView.getLayoutParams().height = this.getResources().getDisplayMetrics().heightPixels;
            this.webView.requestLayout();
        }
    }

    // Button click callback that intentionally does nothing
    public void noAction(View v) { }

    /**
     * Copies each non-null field of the download-history response into a QRResponseDataHolder and
     * resolves a recognized partner from it; any exception, such as a null response, is logged and
     * gives null.
     */
    public static String[] findPartnerFromResponse(ResponseHolder<QRCodeData> respHol, String url) {
        try {
            QRCodeData qRCodeData = respHol.getResponse();
            QRResponseDataHolder qRResponseDataHolder = new QRResponseDataHolder();
            if (qRCodeData.getDownloadPartnerHistory() != null) qRResponseDataHolder.setDownloadPartnerHistory(qRCodeData.getDownloadPartnerHistory());
            if (qRCodeData.getFirstHotelId() != null) qRResponseDataHolder.setFirstHotelId(qRCodeData.getFirstHotelId());
            if (qRCodeData.getFirstHotelName() != null) qRResponseDataHolder.setFirstHotelName(qRCodeData.getFirstHotelName());
            if (qRCodeData.getFirstHotelImage() != null) qRResponseDataHolder.setFirstHotelImage(qRCodeData.getFirstHotelImage());
            if (qRCodeData.getFirstHotelDestinationId() != null) qRResponseDataHolder.setFirstHotelDestinationId(qRCodeData.getFirstHotelDestinationId());
            if (qRCodeData.getFirstHotelLanguage() != null) qRResponseDataHolder.setFirstHotelLanguage(qRCodeData.getFirstHotelLanguage());
            if (qRCodeData.getFirstHotelStartpageViewType() != null) qRResponseDataHolder.setFirstHotelStartpageViewType(qRCodeData.getFirstHotelStartpageViewType());
            if (qRCodeData.getFirstHotelGalleryFontColor() != null) qRResponseDataHolder.setFirstHotelGalleryFontColor(qRCodeData.getFirstHotelGalleryFontColor());
            if (qRCodeData.getFirstHotelGradientBGColor() != null) qRResponseDataHolder.setFirstHotelGradientBGColor(qRCodeData.getFirstHotelGradientBGColor());

            return findRecognizedPartner(qRResponseDataHolder, url);
        } catch (Exception e) {
            Logger.error("WebActivity2", "Exception!!!", e);
        }
        return null;
    }

    /**
     * Returns a {partnerId, destinationId} pair or null, and makes blocking HTTP calls, so it must
     * run off the UI thread.
     */
    public static String[] fetchPartnerHistory(String url) {
        try {
            // With no stored token or user id the device is registered anonymously, the new
            // credentials are stored and the partners in that reply are used instead of a history
            // request.
            if (HotelInfoPreferences.getToken().isEmpty() || HotelInfoPreferences.getUserId().isEmpty()) {
                String deviceId = NetworkUtils.getDeviceId();
                if (deviceId != null) {
                    DeviceForm form = new DeviceForm(deviceId);
                    // A failed request or a null response throws here, is caught below, and the
                    // method returns null without storing any credentials.
                    ResponseHolder<TokenHolder> resp = HttpRequestHelper.sendHttpRequest("https://backend.example/rest/auth/registerAnonym", form, TokenHolder.class);
                    HotelInfoPreferences.storeToken(resp.getResponse().getToken());
                    HotelInfoPreferences.storeUserId(resp.getResponse().getUserId());
                    try {
                        // A failure to enqueue the message-subscription worker is ignored so
                        // partner lookup can still continue.
                        FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
                    } catch (Exception e) {
                        e.toString();
                    }
                    return findRecognizedPartner(resp.getResponse().getDownloadPartners(), url);
                }
                return null;
            }

            // The stored token must be set on the helper before the history request so that call
            // is authenticated.
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());

            Map<String, String> params = new HashMap<>();
            params.put("language", AppPreferences.instance.getCurrentLanguage());
            ResponseHolder<QRCodeData> qrCodeDataResponseHolder = HttpRequestHelper.sendHttpRequest("https://backend.example/rest/auth/getDownloadHistory", params, QRCodeData.class);

            return findPartnerFromResponse(qrCodeDataResponseHolder, url);
        } catch (Exception e) {
            Logger.error("WebActivity2", "Exception!!!", e);
        }
        return null;
    }

    public static String[] findRecognizedPartner(QRResponseDataHolder qrResponseDataHolder, String url) {
        try {
            // Returns null for an absent or empty download history, so buildPartnerMap is never
            // reached in that case.
            if (qrResponseDataHolder == null ||
                    qrResponseDataHolder.getDownloadPartnerHistory() == null || qrResponseDataHolder.getDownloadPartnerHistory().isEmpty()) {
                return null;
            }

            // buildPartnerMap also writes the partner data and the first-partner colours to
            // AppPreferences as a side effect.
            Map<String, String> app_partners = buildPartnerMap(qrResponseDataHolder);

            String theMagicKey = null;

            // first partner id that url does not contain
            for (String key : app_partners.keySet()) {
                if (!url.contains(key)) {
                    theMagicKey = key;
                    break;
                }
            }

            // Values are fields joined by "@@" in the order written by buildPartnerMap, so index 5
            // is the destination id; for example "Name@@en@@x@@img@@1@@dest7@@en@@grid" gives
            // {key, "dest7"}. A value with fewer than six fields throws, the exception is logged
            // and the result is null.
            if (theMagicKey != null) {
                String carefulValue = app_partners.get(theMagicKey);
                if (carefulValue != null) {
                    String[] parts = carefulValue.split("@@");
                    if (parts[5] != null) return new String[]{theMagicKey, parts[5]};
                }
            }
        } catch (Exception e) {
            Logger.error("WebActivity2", "Exception!!!", e);
        }
        return null;
    }

    /**
     * Builds the map of partner ids to partner data from qrResponseDataHolder and, if all
     * data of the first hotel of qrResponseDataHolder is present, adds that hotel.
     * Side effects: a newly added first hotel is removed from removedPartners and stored in
     * partnersData; the first download partner and its font and background colours are
     * stored in AppPreferences.
     *
     * @param qrResponseDataHolder partner download history and data of the first hotel
     * @return partner id -> partner data joined with "@@"
     */
    public static Map<String, String> buildPartnerMap(QRResponseDataHolder qrResponseDataHolder) {
        // The map starts from buildPartnersData, and the first hotel is added only when its id,
        // name, image, language and destination id are all non-empty; the start-page view type may
        // be null and is then appended as the text "null".
        Map<String, String> app_partners = buildPartnersData(qrResponseDataHolder);
        String firstHotelId = qrResponseDataHolder.getFirstHotelId();
        String firstHotelName = qrResponseDataHolder.getFirstHotelName();
        String firstHotelImage = qrResponseDataHolder.getFirstHotelImage();
        String firstHotelDestinationId = qrResponseDataHolder.getFirstHotelDestinationId();
        String firstHotelLanguage = qrResponseDataHolder.getFirstHotelLanguage();
        String firstStartPageViewType = qrResponseDataHolder.getFirstHotelStartpageViewType();

        if (firstHotelId != null && !firstHotelId.isEmpty() && firstHotelName != null && !firstHotelName.isEmpty() && firstHotelImage != null && !firstHotelImage.isEmpty() &&
                firstHotelLanguage != null && !firstHotelLanguage.isEmpty() && firstHotelDestinationId != null && !firstHotelDestinationId.isEmpty()) {
            // A first hotel that is already in the map keeps its stored value and is not saved
            // again, but it is still recorded as the first download partner below.
            if (app_partners.get(firstHotelId) == null) {
                StringBuilder carefulValue = new StringBuilder();
                carefulValue.append(firstHotelName);
                carefulValue.append("@@");
                carefulValue.append(firstHotelLanguage);
                carefulValue.append("@@");
                carefulValue.append("0123456789");
                carefulValue.append("@@");
                carefulValue.append(firstHotelImage);
                carefulValue.append("@@");
                // The field at index 4 is the time the entry was added, in milliseconds.
                carefulValue.append(System.currentTimeMillis());
                carefulValue.append("@@");
                carefulValue.append(firstHotelDestinationId);
                carefulValue.append("@@");
                carefulValue.append(AppPreferences.instance.getCurrentLanguage());
                carefulValue.append("@@");
                carefulValue.append(firstStartPageViewType);
                app_partners.put(firstHotelId, carefulValue.toString());

                // Taking the hotel off "removedPartners" lets a partner that was removed before
                // show up again, and the whole map is then stored as "partnersData".
                Map<String, String> removedPartners = AppPreferences.instance.getStringMap("removedPartners");
                removedPartners.remove(firstHotelId);
                AppPreferences.instance.setMap(removedPartners, "removedPartners");
                AppPreferences.instance.setMap(app_partners, "partnersData");
            }

            AppPreferences.instance.setFirstDownloadPartner(firstHotelId);

            String firstFontColor = qrResponseDataHolder.getFirstHotelGalleryFontColor();
            // Colours are stored only when the response supplies them, so a missing colour leaves
            // the earlier stored value in place.
            if (firstFontColor != null) {
                AppPreferences.instance.setFirstDownloadPartnerFontColor(firstFontColor);
            }
            String firstBgColor = qrResponseDataHolder.getFirstHotelGradientBGColor();
            if (firstBgColor != null) {
                AppPreferences.instance.setFirstDownloadPartnerBgColor(firstBgColor);
            }
        }
        return app_partners;
    }

    /**
     * Handles navigation, certificate errors and page completion for the WebView, and updates the
     * activity's tracking flags and spinner.
     */
    public final class WebPageClient extends WebViewClient {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
            if (view != null && url != null) {
                try {
                    String urlString = url.getUrl().toString();
                    // Links into the portal's app pages or to this app's store listing are not
                    // loaded; returning true blocks the navigation and a toast says the user is
                    // already in the app.
                    if (urlString.startsWith("https://portal.example/app?p_") ||
                            (urlString.contains("play.google.com/store/apps") &&
                                    urlString.contains("com.example.portalapp"))) {
                        showToast(getResources().getString(R.string.you_are_already_in_app));
                        return true;
                    } else if (urlString.startsWith("https://shopsite.example")) {
                        android.widget.RelativeLayout spinnerRL = findViewById(R.id.spinnerRL);
                        if (spinnerRL != null) {
                            spinnerRL.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (handler != null) {
                // Cancelling the handler stops the load on any certificate error, so such pages
                // are never shown.
                handler.cancel();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Repeated completions of the same URL, such as a reload, skip the sequence checks, so
            // a single page cannot advance the sign-up state twice.
            if (url == null) {
                return;
            }

            if (lastUrl.equals(url)) {
                lastUrl = url;
                super.onPageFinished(view, url);
                return;
            }
            // The order matters: registerPageSeen must be set on the page after "register/cp"
            // before the next check can set invitationConfirmed.
            if (lastUrl.contains("register/cp") && url.contains("confirm/invitation")) {
                registerPageSeen = true;
            }
            if (registerPageSeen && lastUrl.contains("confirm/invitation") && !url.contains("confirm/invitation")) {
                invitationConfirmed = true;
            }
            if (isPartnerLink) {
                // Polling starts only for a signed-in user after a completed sign-up, when no
                // poller exists yet and no partner is waiting in "hidAndCid"; the partnerHandler
                // check keeps it to one poller per activity.
                if (!isAnonymous && registerPageSeen && invitationConfirmed && !url.contains("confirm/invitation") &&
                        partnerHandler == null && AppPreferences.instance.getPreference("hidAndCid") == null) {
                    registerPageSeen = false;
                    invitationConfirmed = false;

                    Map<String, String> partnersData = AppPreferences.instance.getStringMap("partnersData");
                    // Partner ids are joined with a trailing comma, for example ids 12 and 34 give
                    // "12,34,".
                    StringBuilder partnerIds = new StringBuilder("");
                    for (String partnerId : partnersData.keySet()) {
                        partnerIds.append(partnerId);
                        partnerIds.append(",");
                    }
                    String randomString = AppData.getInstance().getRandomString();
                    AppData.getInstance().setLastThreadName_3(randomString);
                    // The thread is named after a random string that is also saved in AppData, and
                    // CidPollingTask gets the thread so it can manage it.
                    HandlerThread thread = new HandlerThread(randomString + "_getPartnersHistoryFromServer");
                    thread.start();
                    partnerHandler = new Handler(thread.getLooper());
                    partnerHandler.post(new CidPollingTask(WebActivity2.this, thread, partnerIds));
                } else if (lastUrl.contains("auth/cp")) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        new Thread(new TaskRunnable(WebActivity2.this, 4)).start();
                    }
                } else if (registerPageSeen && invitationConfirmed && partnerHandler != null) {
                    registerPageSeen = false;
                    invitationConfirmed = false;

                    needsRedirect = true;
                }
            }

            // On devices of size class 2 the WebView is 32 pixels shorter than the screen; on
            // other classes it fills the full screen height.
            if (deviceSizeClass == 2) {
                view.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels - 32;
            } else {
                view.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels;
            }
            view.requestLayout();

            android.widget.RelativeLayout spinnerRL = findViewById(R.id.spinnerRL);
            if (spinnerRL != null) {
                spinnerRL.setVisibility(View.GONE);
            }

            // Recorded last, so the checks above compare the previous URL with the current one.
            lastUrl = url;
            super.onPageFinished(view, url);
        }
    }

    /**
     * Runs on the UI thread, from back or close on a partner link; every branch ends by closing,
     * opening a dialog, or handing the close to a background thread.
     */
    public final void closeActivity() {
        // Signed-in users who did not arrive from a link close at once with no partner checks.
        if (!isAnonymous && !isFromLink) {
            superBackPressed();
        } else {
            // DownloadHistoryFetcher runs on its own thread and does not wait for it before the
            // decision below.
            if (needsRedirect && NetworkUtils.isNetworkAvailable()) {
                new Thread(DownloadHistoryFetcher.INSTANCE).start();
            }

            int open_fav_layout = R.layout.alert_dialog;

            // Locked on the class so the counts and flags are read as one set, in step with any
            // other code that locks WebActivity2.class.
            synchronized (WebActivity2.class) {
                // The activity closes plainly only when a signed-in user has partners, every
                // stored partner is recognized, and launch and history fetch are both done; any
                // other state goes through the checks below.
                if (isAnonymous || partnerCount <= 0 || recognizedCount != partnerCount || !hasLaunched || !historyFetched) {
                    if (AppPreferences.instance.getPreference("hidAndCid") == null) {
                        // More recognized partners than stored ones means a new partner, so the
                        // user is offered the favorites; a phone in portrait uses the vertical
                        // dialog layout.
                        if (!isAnonymous && recognizedCount > partnerCount) {
                            if ((deviceSizeClass == 0) && (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                                open_fav_layout = R.layout.alert_dialog_vertical_2;
                            }

                            Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, "", getString(R.string.partner_recognized), getString(R.string.open_favorites), getString(R.string.cancel), new ActivityInstallClickListener(this, 0), MultiConstantClickListener.first, open_fav_layout);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setOnDismissListener(new WebDismissListener(this));
                            dialog.show();
                        } else if (!isAnonymous && hasLaunched && !historyFetched) {
                            RelativeLayout spinnerRL = findViewById(R.id.spinnerRL);
                            if (spinnerRL != null) {
                                spinnerRL.setVisibility(View.VISIBLE);
                            }
                            String randomString = AppData.getInstance().getRandomString();
                            HandlerThread thread = new HandlerThread(randomString + "_closeWebActivity2");
                            thread.start();
                            Handler threadHandler = new Handler(thread.getLooper());
                            threadHandler.post(new TripleSwitchRunnable(this, thread, spinnerRL, 1));
                        } else if (isAnonymous && NetworkUtils.isNetworkAvailable() && !HotelInfoPreferences.getToken().isEmpty()) {
                            RelativeLayout spinnerRL = findViewById(R.id.spinnerRL);
                            if (spinnerRL != null) {
                                spinnerRL.setVisibility(View.VISIBLE);
                            }
                            String randomString = AppData.getInstance().getRandomString();
                            HandlerThread thread = new HandlerThread(randomString + "_closeWebActivity2");
                            thread.start();
                            Handler threadHandler = new Handler(thread.getLooper());
                            threadHandler.post(() -> checkPartnerAndFinish(this, spinnerRL, thread));
                        } else {
                            superBackPressed();
                        }
                    } else {
                        // A pending "hidAndCid" entry offers to open that partner: OK or cancel
                        // open it, and a dismiss without opening goes back.
                        try {
                            Dialog infoDialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this, getString(R.string.information),
                                    getString(R.string.new_infopartner), getString(R.string.dialog_ok), new OpenPartnerClickListener());
                            infoDialog.setOnDismissListener(new BackOnDismissListener());
                            infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {

                                    // The entry is "partnerId@@destinationId", so index 0 is the
                                    // partner and index 1 is the destination.
                                    String destinationId = AppPreferences.instance.getPreference("hidAndCid").split("@@")[1];
                                    String partnerId = AppPreferences.instance.getPreference("hidAndCid").split("@@")[0];

                                    Intent intent = new Intent(AGApplication.appContext, HotelInfoStartPageLoadPartnerActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("heightOfWelcomeLL", 0);
                                    bundle.putString("destinationIdFromWebLink", destinationId);
                                    bundle.putString("partnerIdFromWebLink", partnerId);

                                    intent.putExtras(bundle);

                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0, 0);
                                    // The entry is cleared after use so the same partner is not
                                    // offered again.
                                    AppPreferences.instance.setPreference("hidAndCid", null);
                                }
                            });
                            infoDialog.setCancelable(true);

                            infoDialog.show();
                        } catch (Exception | Error e) {
                            AppPreferences.instance.setPreference("hidAndCid", null);
                            Logger.error("WebActivity2", "Exception!!!", e);
                            superBackPressed();
                        }
                    }
                } else {
                    superBackPressed();
                }
            }
        }
    }

    /**
     * Static helper for lambdas on background threads; it closes the activity without the WebView
     * history or partner checks.
     */
    public static void finishWithBack(WebActivity2 hostActivity) {
        hostActivity.superBackPressed();
    }

    /**
     * Blocks its thread for up to ten seconds, so it must not run on the UI thread; every path
     * quits currentThread, either directly or when the dialog is dismissed.
     */
    public static void waitForPartnerRecognition(WebActivity2 hostActivity, HandlerThread currentThread, RelativeLayout spinnerRL) {
        boolean timedOut = false;
        try {
            // Checks once a second; an interrupt skips that second and counts toward the ten
            // tries.
            for (int i = 0; i < 10; ++i) {
                try {
                    Thread.sleep(1000);
                    if (!hostActivity.historyFetched) continue;
                    // timedOut is true only when the history arrived and the recognized count
                    // exceeds the stored count; when the history never arrives it stays false and
                    // the activity simply closes.
                    if (hostActivity.recognizedCount > hostActivity.partnerCount) timedOut = true;
                    break;
                } catch (InterruptedException e) {
                    // keep waiting
                }
            }

            // The dialog's dismiss listener quits the thread, so the thread is not quit here on
            // this path.
            if (timedOut) {
                try {
                    int open_fav_layout = R.layout.alert_dialog;

                    if ((deviceSizeClass == 0) && (hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                        open_fav_layout = R.layout.alert_dialog_vertical_2;
                    }

                    Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(hostActivity, "", hostActivity.getString(R.string.partner_recognized), hostActivity.getString(R.string.open_favorites), hostActivity.getString(R.string.cancel), new ChatStatusClickListener(hostActivity, 0), ConstantClickListener.first, open_fav_layout);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnDismissListener(new ThreadQuitDismissListener(hostActivity, currentThread));
                    dialog.show();
                } catch (Exception | Error e) {
                    Logger.error("WebActivity2", "Exception!!!", e);
                    hostActivity.runOnUiThread(hostActivity::superBackPressed);
                    currentThread.quit();
                }
            } else {
                hostActivity.runOnUiThread(hostActivity::superBackPressed);
                currentThread.quit();
            }

            // The spinner is hidden on the UI thread whatever the outcome above.
            if (spinnerRL != null) {
                try {
                    hostActivity.hostActivity.runOnUiThread(new HideLayoutTask(spinnerRL));
                } catch (Exception e) {
                    Logger.error("WebActivity2", "Exception!!!", e);
                }
            }
        } catch (Exception | Error e) {
            Logger.error("WebActivity2", "Exception!!!", e);
        }
    }

    /**
     * Runs on the HandlerThread from closeActivity because it makes a blocking GET request; any
     * exception closes the activity and quits the thread.
     */
    public static void checkPartnerAndFinish(WebActivity2 hostActivity, RelativeLayout spinnerRL, HandlerThread currentThread) {
        try {
            boolean foundHost = false;
            // The stored token must be set before the request so the check is authenticated.
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseData responseData = HttpRequestHelper.sendGetRequestInOwnThread("https://backend.example/rest/qrresolver/checkNewPartner");

            if (spinnerRL != null) {
                try {
                    hostActivity.hostActivity.runOnUiThread(new HideOverlayTask(spinnerRL));
                } catch (Exception e) {
                    Logger.error("WebActivity2", "Exception!!!", e);
                }
            }

            // Only a 200 reply is acted on; a "found" value that is missing leaves foundHost
            // false, and a non-Boolean one throws and goes to the catch below.
            if (responseData != null && responseData.getCode() == 200) {
                Map<String, Object> responseBody = responseData.getBody();
                if (responseBody != null && responseBody.get("found") != null) {
                    foundHost = (Boolean) responseBody.get("found");
                }

                // No new partner: ThreadQuitTask runs on the UI thread and is given the activity
                // and the thread.
                if (!foundHost) {
                    try {
                        hostActivity.hostActivity.runOnUiThread(new ThreadQuitTask(hostActivity, currentThread));
                    } catch (Exception e) {
                        Logger.error("WebActivity2", "Exception!!!", e);
                    }
                } else {
                    try {
                        Dialog infoDialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(hostActivity, hostActivity.getString(R.string.information),
                                hostActivity.getString(R.string.partner_not_ready), hostActivity.getString(R.string.dialog_ok), new NoOpDialogClickListener());
                        infoDialog.setOnDismissListener(new DismissQuitListener(hostActivity, currentThread));
                        infoDialog.show();
                    } catch (Exception | Error e) {
                        Logger.error("WebActivity2", "Exception!!!", e);
                        hostActivity.runOnUiThread(() -> finishWithBack(hostActivity));
                        currentThread.quit();
                    }
                }
            }
        } catch (Exception | Error e) {
            Logger.error("WebActivity2", "Exception!!!", e);
            hostActivity.runOnUiThread(() -> finishWithBack(hostActivity));
            currentThread.quit();
        }
    }

    /**
     * Opens the partner start page for the stored "hidAndCid" entry and finishes this activity
     * with no transition animation.
     */
    private final class OpenPartnerClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            String destinationId = AppPreferences.instance.getPreference("hidAndCid").split("@@")[1];
            String partnerId = AppPreferences.instance.getPreference("hidAndCid").split("@@")[0];

            Intent intent = new Intent(AGApplication.appContext, HotelInfoStartPageLoadPartnerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("heightOfWelcomeLL", 0);
            bundle.putString("destinationIdFromWebLink", destinationId);
            bundle.putString("partnerIdFromWebLink", partnerId);

            intent.putExtras(bundle);

            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
            AppPreferences.instance.setPreference("hidAndCid", null);
        }

    }

    /**
     * Calls the superclass back directly, so the WebView history and closeActivity are skipped
     * when the info dialog is dismissed.
     */
    private final class BackOnDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            WebActivity2.super.onBackPressed();
        }
    }
}
