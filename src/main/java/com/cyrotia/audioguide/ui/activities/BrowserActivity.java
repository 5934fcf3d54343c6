/*
 * Shows the user agreement as HTML in a web view, next to a service list fragment. onCreate builds
 * the views, attaches or recovers the fragment, shows a spinner and starts AgreementLoader. That
 * loader thread calls fetchRemoteAgreement, falls back to loadLocalAgreement if needed, and passes
 * the HTML to fillDescription on the UI thread. The remote fetch asks for the current language and
 * fills gaps from English, and the local path reads bundled assets through readAsset. onDestroy
 * tears down the web view and records the page as the last visited one.
 */
package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;
import app.prefs.AppPreferences;
import utils.NetworkUtils;

public class BrowserActivity extends AGActionBarActivity {

    public static final int DEFAULT_MODE = 0;
    public static final String TAG = "BrowserActivity";
    public WebView webView = null;
    public FrameLayout webContainer = null;
    /**
     * Every use checks this for null before changing its visibility.
     */
    public RelativeLayout spinnerLayout = null;

    /**
     * Returns {title, text}. The result is null only when there is no network; otherwise it is a
     * two-slot array that may still hold empty strings. The first request uses the current
     * language. A second, English request runs when the first one failed or returned "null" for a
     * field. AgreementLoader decides whether the result is usable.
     */
    public static String[] fetchRemoteAgreement(BrowserActivity browserActivity) {
        if (!NetworkUtils.isNetworkAvailable()) {
            return null;
        }
        // Both slots start empty, so if neither connection can be opened the caller gets empty
        // strings rather than nulls.
        String[] strArr = new String[]{"", ""};
        StringBuilder sb = new StringBuilder();
        StringBuilder fallbackSb = new StringBuilder();
        boolean nameMissing = false;
        boolean descriptionMissing = false;
        boolean failed = false;
        try {
            String language = AppPreferences.instance.getCurrentLanguage();
            // If opening this language-specific connection throws, the English path is tried once
            // before the method gives up with the empty pair.
            URL url = new URL(HttpRequestHelper.route("https://tours.example/rest/site/ldl/" + language + "/:legal:agb:useragree"));
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                URL englishUrl = new URL(HttpRequestHelper.route("https://tours.example/rest/site/ldl/en/:legal:agb:useragree"));
                try {
                    connection = (HttpURLConnection) englishUrl.openConnection();
                } catch (IOException e2) {
                    return strArr;
                }
            }
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoInput(true);
            // Both timeouts are 15 seconds, given in milliseconds.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            try {
                connection.connect();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    sb.append(readLine);
                    sb.append("\n");
                }
                bufferedReader.close();
                String response = sb.toString();
                try {
                    JSONArray jSONArray = new JSONArray(response);
                    // Each element overwrites both slots, so with several entries only the last
                    // one remains. An empty array leaves both strings empty and sets no flag.
                    for (int i = 0; i < jSONArray.length(); i++) {
                        JSONObject jSONObject = jSONArray.getJSONObject(i);
                        String string = jSONObject.getString("name");
                        String string2 = jSONObject.getString("description");
                        // A field whose text is the literal "null" counts as missing, so the
                        // English request below replaces only that field.
                        if (string.equals("null")) {
                            nameMissing = true;
                        }
                        if (string2.equals("null")) {
                            descriptionMissing = true;
                        }
                        strArr[0] = string;
                        strArr[1] = string2;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Exception!!!", e);
                    failed = true;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception!!!", e);
                failed = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
            failed = true;
        }
        // Fill in from the English version whatever the first request did not deliver
        if (failed || nameMissing || descriptionMissing) {
            try {
                URL url = new URL(HttpRequestHelper.route("https://tours.example/rest/site/ldl/en/:legal:agb:useragree"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setDoInput(true);
                connection.connect();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    fallbackSb.append(readLine);
                    fallbackSb.append("\n");
                }
                bufferedReader.close();
                JSONArray jSONArray = new JSONArray(fallbackSb.toString());
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    String string = jSONObject.getString("name");
                    String string2 = jSONObject.getString("description");
                    // If the first attempt failed outright, both slots come from English;
                    // otherwise only the field flagged as "null" is replaced.
                    if (failed || nameMissing) {
                        strArr[0] = string;
                    }
                    if (failed || descriptionMissing) {
                        strArr[1] = string2;
                    }
                }
            } catch (Exception e) {
                // keep what the first request produced
            }
        }
        return strArr;
    }

    /**
     * Reads the terms asset for the current language, or terms_en.html when that asset is missing
     * and the language is not English. A missing file gives an empty text. The title falls back to
     * the English resource when the localized one is blank or only whitespace.
     */
    public static String[] loadLocalAgreement(BrowserActivity browserActivity) {
        String str;
        String currentLanguage = AppPreferences.instance.getCurrentLanguage();
        byte[] readAsset = browserActivity.readAsset("terms_" + currentLanguage + ".html");
        if (readAsset == null && !currentLanguage.equalsIgnoreCase("en")) {
            readAsset = browserActivity.readAsset("terms_en.html");
        }
        String stringForCurrentLocale = ResourceProvider.getStringForCurrentLocale(R.string.agreement_terms_title);
        if (stringForCurrentLocale.trim().isEmpty()) {
            str = ResourceProvider.getInstance().getAnotherLocaleResource(AGApplication.appContext, R.string.agreement_terms_title, Locale.ENGLISH);
        } else {
            str = stringForCurrentLocale;
        }
        return new String[]{str, readAsset == null ? "" : new String(readAsset)};
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_browser);
        this.webContainer = (FrameLayout) findViewById(R.id.web_container);
        this.webView = new WebView(this);
        this.webContainer.addView(this.webView);
        this.spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerRL);
        this.isLoading = false;
        this.isLoading2 = false;
        Bundle extras = getIntent().getExtras();
        // The showMenu extra sets both loading flags, and onDestroy stores the first flag in the
        // last page id.
        if (extras != null && extras.getBoolean("showMenu", false)) {
            this.isLoading = true;
            this.isLoading2 = true;
        }
        // Only a fresh start creates the fragment. After recreation, the retained instance is
        // found by its "777" tag and pointed back at this activity. The catch covers the case
        // where no fragment was restored.
        if (bundle == null) {
            File file = new File(NetworkUtils.getStoragePath() + File.separator + "servicesCache.json");
            // The list is added when a non-empty cache file exists or the network is up; otherwise
            // hasServiceList is cleared.
            if ((file.exists() && file.length() != 0) || NetworkUtils.isNetworkAvailable()) {
                this.serviceListFragment = new ServiceListFragment();
                this.serviceListFragment.activity = this;
                this.serviceListFragment.setRetainInstance(true);
                this.serviceListFragment.cacheFile = file;
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                supportFragmentManager.beginTransaction().add(R.id.serviceListContainer, this.serviceListFragment, "777").commit();
            } else {
                hasServiceList = false;
            }
        } else {
            try {
                this.serviceListFragment = (ServiceListFragment) getSupportFragmentManager().findFragmentByTag("777");
                this.serviceListFragment.activity = this;
            } catch (Exception e) {
                // fragment not restored
            }
        }
        updateToolbar(getResources().getString(R.string.hotel_info_terms_2));
        byte[] readAsset = readAsset("agreement.htm");
        // result is not used here
        NetworkUtils.isNetworkAvailable();
        // The spinner is shown before the loader starts, and the loader hides it in its finally
        // block.
        RelativeLayout relativeLayout = this.spinnerLayout;
        if (relativeLayout != null) {
            relativeLayout.setVisibility(View.VISIBLE);
        }
        new AgreementLoader(this, readAsset, this).start();
    }

    /**
     * Wraps the markup in a white-background HTML page and loads it without a base URL. Null or
     * empty input leaves the web view untouched.
     */
    public final void fillDescription(String str) {
        if (str != null && !str.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("<html><body style=\"background-color:white;\">");
            sb.append(str);
            sb.append("</body></html>");
            String sb2 = sb.toString();
            WebSettings settings = this.webView.getSettings();
            // 2 is WebSettings.LOAD_NO_CACHE, so the page content is never served from the web
            // cache.
            settings.setCacheMode(2);
            settings.setDatabaseEnabled(false);
            settings.setDomStorageEnabled(false);
            settings.setGeolocationEnabled(false);
            settings.setSaveFormData(false);
            settings.setJavaScriptEnabled(false);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float f = (float) displayMetrics.widthPixels;
            float f2 = displayMetrics.density;
            // The sizes are compared in dp (pixels divided by density). For example, 1080 px at
            // density 3 is 360 dp, which is ≤ 500, so the font is 16. A 1600×2560 screen at
            // density 2 is 800×1280 dp, both above 500, so the font is 20.
            if (f / f2 <= 500.0f || ((float) displayMetrics.heightPixels) / f2 <= 500.0f) {
                settings.setDefaultFontSize(16);
            } else {
                settings.setDefaultFontSize(20);
            }
            this.webView.loadDataWithBaseURL(null, sb2, "text/html", "utf-8", null);
        }
    }

    /**
     * Substitutes the partner agreement asset into the given template, trying the current language
     * first and then English. If neither asset exists, the page is not replaced, but the spinner
     * is still hidden.
     */
    public final void fillPartnerAgreement(byte[] bArr) {
        byte[] readAsset = readAsset("partner_agreement_" + AppPreferences.instance.getCurrentLanguage() + ".htm");
        if (readAsset == null) {
            readAsset = readAsset("partner_agreement_en.htm");
        }
        if (readAsset != null) {
            fillDescription(new String(bArr).replace("%replace_me_from_resources%", new String(readAsset)));
        }
        RelativeLayout relativeLayout = this.spinnerLayout;
        if (relativeLayout != null) {
            relativeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onDestroy() {
        // The web view is detached from its container before destroy, then the page id is saved,
        // e.g. "class:.BrowserActivity:showMenu:true".
        super.onDestroy();
        FrameLayout frameLayout = this.webContainer;
        if (!(frameLayout == null || this.webView == null)) {
            frameLayout.removeAllViews();
            this.webView.destroy();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("class:.BrowserActivity:showMenu:");
        sb.append(this.isLoading);
        AppPreferences.instance.setLastPageId(sb.toString());
    }

    /**
     * Sizes the buffer with available() and fills it with a single read. An IOException, such as a
     * missing asset, is logged and returns null, which the callers treat as the signal to try the
     * English file.
     */
    public final byte[] readAsset(String str) {
        byte[] bArr = null;
        try (InputStream open = getAssets().open(str)) {
            bArr = new byte[open.available()];
            open.read(bArr);
        } catch (IOException e) {
            Logger.error(TAG, "Exception!!!", e);
        }
        return bArr;
    }

    @Override
    public final void onBackPressed() {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.serviceListContainer);
        Fragment fragment = this.serviceListFragment;
        if (fragment != null && fragment.getView() != null && this.serviceListFragment.getView().getVisibility() == View.VISIBLE && frameLayout != null) {
            hideServiceList();
            return;
        }
        super.onBackPressed();
    }
}
