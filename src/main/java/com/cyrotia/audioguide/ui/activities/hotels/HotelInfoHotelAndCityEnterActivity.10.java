package com.cyrotia.audioguide.ui.activities.hotels;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewSwitcher;
import com.google.gson.Gson;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import app.prefs.AppPreferences;
import utils.NetworkUtils;
import logging.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class HotelInfoHotelAndCityEnterActivity extends BaseHotelActivity implements ViewSwitcher.ViewFactory {
    public static final class CityEntry {
        public String title;
        public String description;
        public String code;
        public CityEntry(String title, String code, String description) {
            this.title = title;
            this.code = code;
            this.description = description;
        }
    }

    public Animation animation;

    public boolean bannerLoaded;
    public boolean bannerPending;

    public int pendingIndex = -1;

    public Calendar calendar;

    /**
     * Each client is bound to the node whose page it shows. That node supplies video titles and
     * the owner check for link counting.
     */
    public final class NodeWebViewClient extends WebViewClient {
        public final Node node;

        public NodeWebViewClient(Node node) {
            this.node = node;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (view != null && request != null && request.getUrl() != null) {
                String url = request.getUrl().toString();
                // A blank URL returns false, leaving the WebView to handle it itself.
                if (url.trim().isEmpty()) {
                    return false;
                }

                try {

                    // ignore repeated clicks within one second
                    long now = SystemClock.elapsedRealtime();

                    // Taps within 1000 ms of the previous one are swallowed. Returning true stops
                    // the WebView from loading them as well. elapsedRealtime is monotonic, so
                    // changing the wall clock cannot open or close this window. The stamp is
                    // updated before the URL is examined, so even a rejected link restarts the
                    // window.
                    if (now - lastClickTime <= 1000) {
                        return true; // ignore
                    }

                    lastClickTime = now;

                    // check if this is a node page
                    String[] splittedURI = url.toLowerCase().split("_");
                    // A node link is recognised by splitting the lowercased URL on "_". The
                    // second-to-last piece must be "node" and the last piece becomes the id, so
                    // "page_node_ab12" yields "ab12". Because of this, the id passed on is always
                    // lowercase.
                    if (splittedURI.length > 1 && splittedURI[splittedURI.length - 2].equals("node")) {
                        String nodeId = splittedURI[splittedURI.length - 1];
                        Intent intent = null;
                        Node nextNode = AppData.getInstance().getNodeById(nodeId);
                        if (nextNode != null) {
                            if (nextNode.getType().equals(IHotelNode.NODE_TYPE.INFO.name())) {

                                // Attachment-backed info nodes open through
                                // startActivityWithParams on document "0". Other info nodes get a
                                // direct intent carrying only nodeId.
                                if (nextNode.isFromAttachment()) {
                                    HashMap<String, Object> parameters = new HashMap<String, Object>();
                                    parameters.put("nodeId", nextNode.getId());
                                    parameters.put("documentNumber", "0");
                                    parameters.put("activityTitle", nextNode.getName());
                                    startActivityWithParams(".hotels.HotelInfoInformationActivity", parameters);
                                    return true;
                                } else {
                                    intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoInformationActivity.class);
                                }

                            } else if (nextNode.getType().equals(IHotelNode.NODE_TYPE.CUSTOM.name())) {
                                intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, WebActivityForHtmlCustomNode.class);
                            }
                            // A null intent means the node is neither INFO nor CUSTOM, so openNode
                            // decides how to show it. An unknown node id skips this block and
                            // falls through to the scheme checks below.
                            if (intent != null) {
                                intent.putExtra("nodeId", nodeId);
                                startActivity(intent);
                                return true;
                            } else {
                                openNode(nextNode);
                                return true;
                            }
                        }
                    }

                    if (url.toLowerCase().startsWith("tel:")) {
                        String number;
                        try {
                            // Only the text between the first and second colon counts as the
                            // number. For a bare "tel:" the split yields one element, so indexing
                            // throws and the toast is shown.
                            number = url.toLowerCase().split(":")[1];
                        } catch (Exception e) {
                            number = null;
                        }
                        if (number == null || number.isEmpty()) {
                            AGActionBarActivity.showToast(HotelInfoHotelAndCityEnterActivity.this.getResources().getString(R.string.wrong_format));
                            return true;
                        }
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse(url.toLowerCase()));
                            startActivity(callIntent);
                        } catch (Exception e) {
                            AGActionBarActivity.showToast(HotelInfoHotelAndCityEnterActivity.this.getResources().getString(R.string.no_phone_app_text));
                        }
                        return true;
                    } else if (url.toLowerCase().startsWith("mailto:")) {
                        try {
                            String emailTo;
                            try {
                                // Unlike tel:, the original case of the address is kept. The
                                // target must contain "@". It travels in EXTRA_EMAIL, while the
                                // data URI stays a bare "mailto:" so only mail apps match
                                // ACTION_SENDTO.
                                emailTo = url.split(":")[1];
                            } catch (Exception e) {
                                emailTo = null;
                            }
                            if (emailTo != null && emailTo.contains("@")) {
                                String[] emailAddresses = new String[1];
                                emailAddresses[0] = emailTo;

                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(Uri.parse("mailto:"));
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
                                startActivity(emailIntent);
                            } else {
                                AGActionBarActivity.showToast(HotelInfoHotelAndCityEnterActivity.this.getResources().getString(R.string.wrong_format));
                            }
                        } catch (Exception e) {
                            AGActionBarActivity.showToast(HotelInfoHotelAndCityEnterActivity.this.getResources().getString(R.string.no_email_app_text));
                        }
                        return true;
                    } else if (url.toLowerCase().contains(".pdf")) {

                        try {
                            Intent intentPdf = new Intent(HotelInfoHotelAndCityEnterActivity.this, com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPdfViewActivity.class);
                            intentPdf.putExtra("urlForPdf", url);
                            intentPdf.putExtra("isHotelItem", true);
                            startActivity(intentPdf);
                            return true;
                        } catch (Exception e) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            HotelInfoHotelAndCityEnterActivity.this.startActivity(i);
                        }
                        return true;
                    } else if (url.toLowerCase().contains(".mp4")) {
                        File videoFile = null;
                        String videoPath = null;
                        // The file name is everything after the last "/", including any query
                        // string. hotelMediaUrls is checked before hotelLangMediaUrls. For hotel
                        // id 42 and language "en", a language-specific clip resolves to
                        // <root>/hotel_42_en/clip.mp4.
                        String fileName = url.substring(url.lastIndexOf("/") + 1);
                        String subPath = null;
                        AppData appData = AppData.getInstance();
                        AppDataContainer appDataContainer = appData.getContainer();
                        if (appDataContainer != null){
                            if (appDataContainer.hotelMediaUrls != null
                                    && appDataContainer.hotelMediaUrls.containsKey(fileName)){
                                subPath = "hotel_" + AppPreferences.instance.getHotelId();
                            } else if (appDataContainer.hotelLangMediaUrls != null
                                    && appDataContainer.hotelLangMediaUrls.containsKey(fileName)){
                                subPath = "hotel_" + AppPreferences.instance.getHotelId() + "_"
                                        + AppPreferences.instance.getHotelLanguage();
                            }
                        }
                        if (subPath != null) {
                            videoPath = NetworkUtils.getRootPath() + File.separator + subPath + File.separator + fileName;
                            videoFile = new File(videoPath);
                        }
                        // A local copy is preferred. The remote URL is only streamed when the
                        // network is available. subPath being non-null guarantees videoFile was
                        // created.
                        if (subPath != null && videoFile.exists()) {
                            HashMap<String, Object> videoParameters = new HashMap<String, Object>();
                            videoParameters.put("videoPath", videoPath);
                            videoParameters.put("activityTitle", node.getName());
                            videoParameters.put("isFromHtmlCustomNode", true);
                            startActivityWithParams(".hotels.SlideShowVideoHelpActivity", videoParameters);
                            overridePendingTransition(R.anim.move_in, R.anim.move_out);
                        } else {
                            if (NetworkUtils.isNetworkAvailable()) {
                                HashMap<String, Object> videoParameters = new HashMap<String, Object>();
                                videoParameters.put("videoPath", url);
                                videoParameters.put("activityTitle", node.getName());
                                videoParameters.put("isFromHtmlCustomNode", true);
                                startActivityWithParams(".hotels.SlideShowVideoHelpActivity", videoParameters);
                                overridePendingTransition(R.anim.move_in, R.anim.move_out);
                            } else {
                                AGActionBarActivity.showToast(getString(R.string.network_connection_reqired));
                            }
                        }
                        return true;
                    } else if (NetworkUtils.isNetworkAvailable()) {
                        // When AppData.useEmbededBrowser(url) is true and the URL contains neither
                        // "tel" nor "mailto" anywhere, it goes straight to ACTION_VIEW without
                        // being counted.
                        if (AppData.useEmbededBrowser(url) && !url.contains("tel") && !url.contains("mailto")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            HotelInfoHotelAndCityEnterActivity.this.startActivity(i);
                        } else {
                            // count openings of external links from hotel-owned nodes
                            if (AppPreferences.instance.getHotelId() != null && node != null) {
                                try {
                                    if (node.getOwnerType() != null && node.getOwnerType().equals("HTL")) {
                                        PushHistoryDB.getInstance().insertOrUpdateExternalLinkCounter(node.getId(), url);
                                    }
                                } catch (Exception e) {
                                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                                }
                            }

                            // Without a bound service, the link falls back to the system
                            // ACTION_VIEW handler.
                            if (isServiceBound){
                                openLink(url);
                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                HotelInfoHotelAndCityEnterActivity.this.startActivity(i);
                            }
                        }
                        return true;
                    } else {
                        AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                        return true;
                    }
                } catch (Exception e) {
                    // Any failure above ends by handing the raw URL to the system viewer.
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    HotelInfoHotelAndCityEnterActivity.this.startActivity(i);
                }

                // Every non-blank URL is consumed here, so the WebView itself never navigates away
                // from the node page.
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // This runs after every page load. It passes the full document markup, rewrapped in
            // <html> tags, to ScriptResultCallback.
            view.evaluateJavascript(
                    "(function() { return ('<html>'+" +
                            "document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                    new ScriptResultCallback()
            );

            view.loadUrl("javascript: Object.prototype.each = function (fn, bind) {\n" +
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
                    "                }, false);\n" +
                    "            })");
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load; there is no path that proceeds.
            if (handler != null)
                handler.cancel();
        }
    }

    /**
     * Загрузчик для списка городов отелей
     */
    public static final class CitiesRequestTask extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            // The endpoint path ends with the current app language. params[0] must be a String,
            // and the cast fails otherwise.
            ResponseHolder<CitiesContainer> responseHolder = HttpRequestHelper.sendHttpRequestForCities(
                    "https://tourapp.example/rest/datapub/mobdestinations/" + AppPreferences.instance.getCurrentLanguage(), (String)params[0]);
            if (responseHolder != null) {
                CitiesContainer citiesContainer = responseHolder.getResponse();

                // The cache file is rewritten only while CITIES_MONITOR is held, so code locking
                // the same monitor never reads it half-written. FileWriter truncates, and each
                // response replaces the whole file. A null holder skips the write and null is
                // returned. A null response inside a holder is written as the JSON text "null".
                synchronized (AppData.CITIES_MONITOR) {
                    String jsonCities = new Gson().toJson(citiesContainer);
                    File outputFile = new File(NetworkUtils.getRootPath()
                            + File.separator + "placesCache.json");
                    BufferedWriter bufferedWriter = null;

                    try {
                        bufferedWriter = new BufferedWriter(new FileWriter(outputFile));
                        bufferedWriter.write(jsonCities);
                        bufferedWriter.close();
                    } catch (IOException ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }
                }
            }

            return responseHolder;
        }
    }

    public int currentCityIndex = 0;

    public boolean bannerShown = false;

    /**
     * Work posted here runs on the UI thread whatever thread posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ArrayList<Node> hotelNodes;

    /**
     * This is shared by every NodeWebViewClient of this activity, so the one-second tap window
     * spans all its web views.
     */
    public long lastClickTime = 0;

}
