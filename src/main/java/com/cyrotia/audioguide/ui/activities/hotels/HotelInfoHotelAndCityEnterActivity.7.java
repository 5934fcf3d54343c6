package com.cyrotia.audioguide.ui.activities.hotels;
import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;
import app.prefs.AppPreferences;
import broadcast.LocalBroadcastRegistry;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.workers.SubscribeWorkerHotelSystemMessages;
import com.cyrotia.mtg.model.hotel.Node;
import dialogs.DialogFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import logging.Logger;
import network.NetworkUtils;
import repository.ItemRepository;

public class HotelInfoHotelAndCityEnterActivity extends BaseHotelActivity implements ViewSwitcher.ViewFactory {

    public static boolean dataReady = true;
    public NetworkListener appDataReceiver;
    public volatile boolean bannerRequested;
    public boolean bannerLoaded;

    /**
     * dataReady is static, so it is shared by every instance. openFDP refuses to switch hotels
     * while it is false.
     */
    public static boolean isDataLoaded() {
        return dataReady;
    }

    /**
     * The display flags are reset so the next start renders the hotel, city and banner from
     * scratch. The receiver is unregistered only when isMapReady shows it was registered, and the
     * flag is cleared so this cannot run twice.
     */
    @Override
    public final void onStop() {
        super.onStop();
        this.isPendingRefresh = false;
        this.hotelShown = false;
        this.cityShown = false;
        this.bannerShown = false;
        this.cityCardBound = false;
        this.bannerHidden = false;
        this.firstLoadDone = false;

        RelativeLayout spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerRL);
        if (spinnerLayout != null) {
            spinnerLayout.setVisibility(View.GONE);
        }

        if (isMapReady && appDataReceiver != null) {
            LocalBroadcastRegistry.getInstance(AGApplication.context).unregisterReceiver(appDataReceiver);
            isMapReady = false;
        }

        bannerLoaded = true;
    }

    public void openFDP(View view) {

        if (!dataReady) {
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return;
        }

        String hotelId = AppPreferences.instance.getFirstDownloadPartner();
        Map<String, String> hotels = AppPreferences.instance.getStringMap("partnersData");
        String currentHotelId = hotels.get(hotelId);

        if (currentHotelId != null) {

            // The partner record is one string split on "@@": index 0 is the name, 1 the language,
            // 2 the password, 3 the image and 5 the city id. Index 4 is not read here.
            String[] hotelData = currentHotelId.split("@@");

            String hotelLang, hotelPassword, hotelName, hotelImage, hotelCityId;

            // A record with fewer than six fields throws here, so the method shows an error and
            // returns before any preference or AppData state has changed.
            try {
                hotelLang = hotelData[1];
                hotelPassword = hotelData[2];
                hotelName = hotelData[0];
                hotelImage = hotelData[3];
                hotelCityId = hotelData[5];
            } catch (Exception ex) {
                Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!", ex);
                AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                return;
            }
            // Offline switching is allowed only if this hotel's content is already on the device.
            // A file in the content directory must end in ".sqlite" and contain
            // "hotel_<id>_<lang>" (for id "42" and language "en", "hotel_42_en"). Its load state
            // must also be exactly "100".
            if (!NetworkUtils.isOnline()) {

                boolean isAlreadyDwnldHotel = false;
                String nameTest = "hotel_" + hotelId + "_" + hotelLang;

                try {
                    // If the directory cannot be listed, the loop throws, the exception is
                    // swallowed and the hotel counts as not downloaded.
                    for (File file : (new File(NetworkUtils.getContentDirPath())).listFiles()) {
                        String configFilePathTest = file.getName();
                        if (configFilePathTest.endsWith(".sqlite") && configFilePathTest.contains(nameTest)) {
                            isAlreadyDwnldHotel = true;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }

                if (!isAlreadyDwnldHotel) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                } else {

                    Map<String, String> hotelsLoad = AppPreferences.instance.getStringMap("hotelsLoad");
                    String loadState = hotelsLoad.get(hotelId);
                    if (loadState == null || !loadState.equals("100")) {
                        AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                        return;
                    }
                }

            }

            // Updates are stopped before the container and filters are cleared. This keeps a
            // running update from filling the old hotel's data back in after the reset.
            AppData.getInstance().stopAppDataUpdate();
            AppData.getInstance().setContainer(null);
            AppData.getInstance().setDestination(null);
            AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);
            AppData.getInstance().setMapOfNodeFilters(null);
            AppData.getInstance().setMapFilter(null);
            AppData.getInstance().clearAppDataUpdateHandler();
            ItemRepository.reset();

            AppPreferences.instance.setHotelId(hotelId);

            try {
                FirebaseService.cancelWorker(SubscribeWorkerHotelSystemMessages.class);
            } catch (Exception ex) {
                ex.toString();
            }

            // These preferences are written only after the offline checks pass, so a refused
            // switch leaves the current hotel settings untouched.
            AppPreferences.instance.setHotelLanguage(hotelLang);
            AppPreferences.instance.setHotelPassword(hotelPassword);
            AppPreferences.instance.setHotelName(hotelName);
            AppPreferences.instance.setHotelImage(hotelImage);
            AppPreferences.instance.setHotelCityId(hotelCityId);

            // Resetting this flag keeps showHotelDescription from reading the new hotel's start
            // page until the container has been refilled.
            AppData.getInstance().setWasContainerUpdated(false);

            // CityPageEntry runs on its own HandlerThread, off the main thread, so the activity
            // can restart without waiting for it.
            CityPageEntry runnable = CityPageEntry.INSTANCE;
            HandlerThread handlerThread = new HandlerThread(randomString());
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(runnable);

            AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());

            // The activity relaunches itself in a cleared task. The extras tell the new instance
            // to fetch the full data and reset the last id, and the zero transition hides the
            // restart from the user.
            Intent mStartActivity = new Intent(this, HotelInfoHotelAndCityEnterActivity.class);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            mStartActivity.putExtra("startGetFullCouchJson", true);
            mStartActivity.putExtra("setLastIdToNull", true);

            startActivity(mStartActivity);
            finish();
            overridePendingTransition(0, 0);


        } else {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    public static final class CityEntry {
        public String code;
        public String title;
        public String description;

        /**
         * The arguments are ordered title, code, description, which is not the order the fields
         * are declared in.
         */
        public CityEntry(String t, String c, String d) {
            this.title = t;
            this.code = c;
            this.description = d;
        }
    }

    public boolean citiesLoaded;

    /**
     * This fills the city banner and title for the current destination. Once citiesLoaded is true
     * it does nothing.
     */
    public final void refreshCityHeader() {

        if (citiesLoaded) {
            return;
        }

        City city = AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId());

        // When the city is not in memory, the cached places file is parsed under CITIES_MONITOR.
        // This keeps a concurrent load of the city list from interleaving with the replacement.
        if (city == null) {

            synchronized (AppData.CITIES_MONITOR) {

                File placesCacheJSON = new File(NetworkUtils.getContentDirPath() + File.separator + "placesCache.json");

                if (placesCacheJSON.exists()) {

                    try {

                        InputStream input = new FileInputStream(placesCacheJSON);

                        AppData.getInstance().setCitiesInfo(ResourceProvider.getInstance().parseJson(input, CitiesContainer.class));
                        city = AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId());

                    } catch (Exception ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }

                }
            }

        }

        if (city != null) {

            // Измеряем ширину экрана в dp
            float widthDp = displayMetrics.widthPixels / displayMetrics.density;

            // Измеряем высоту экрана в dp
            float heightDp = displayMetrics.heightPixels / displayMetrics.density;

            LinearLayout cityBannerText = (LinearLayout) findViewById(R.id.countryBanner);
            LinearLayout cityBannerText_scr2 = (LinearLayout) findViewById(R.id.countryBannerSmall);

            // Only the drawable from the first call is applied. It is set on both the large and
            // the small banner in layout mode 2.
            Drawable cityImage = AppData.getInstance().getBackgroundImageByName("images/countries/" + city.getCountryId() + ".png", cityBannerText, null, true, true, false);
            if (cityBannerText_scr2 != null && layoutMode == 2) {
                AppData.getInstance().getBackgroundImageByName("images/countries/" + city.getCountryId() + ".png", cityBannerText_scr2, null, true, true, false);
            }

            if (cityImage != null) {
                cityBannerText.setBackground(cityImage);
                if (cityBannerText_scr2 != null && layoutMode == 2) {
                    cityBannerText_scr2.setBackground(cityImage);
                }
            }

            String destinationName = city.getName().trim();

            // The first name seen is stored and then reused. Later calls show the stored name even
            // if the city's own name differs.
            if (AppPreferences.instance.getRealDestinationName() != null) {
                destinationName = AppPreferences.instance.getRealDestinationName();
            } else {
                AppPreferences.instance.setRealDestinationName(destinationName);
            }

            TextView cityTitle = (TextView) findViewById(R.id.cityTitle);
            cityTitle.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
            cityTitle.setText(destinationName);
            fitCaptionText(cityTitle, destinationName);
            isSwipeEnabled = true;
            if (widthDp < 340 || heightDp < 340) {
                cityTitle.setMaxLines(3);
            }

            if (layoutMode == 2) {
                TextView cityTitleSmall = (TextView) findViewById(R.id.cityTitleSmall);
                if (cityTitleSmall != null) {
                    cityTitleSmall.setText(destinationName);
                    cityTitleSmall.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
                }
            }

        } else {
            // If the city is still unknown and the device is online, the city list is requested
            // for every scanned destination id. With ids A and B the body is
            // {"withDestinationIds": ["A","B"], "getActive":"true"}. With no scanned ids the array
            // is empty.
            if (NetworkUtils.isOnline()) {

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("{\"withDestinationIds\": [");
                int counter = 0;
                Map<String, String> scannedCitiesIds = AppPreferences.instance.getStringMap("scannedCities");
                for (String item : scannedCitiesIds.keySet()) {
                    if (counter > 0) {
                        stringBuilder.append(",");
                    }
                    stringBuilder.append("\"");
                    stringBuilder.append(item);
                    stringBuilder.append("\"");
                    counter++;
                }
                stringBuilder.append("], \"getActive\":\"true\"}");
                executeRequest(new CitiesRequestTask2(), stringBuilder.toString(), "placesRequest_2");
            }
        }
    }

    public int contentHash;

    /**
     * The hotel start page is shown in a WebView, but only in layout mode 2 with a hotel id and a
     * background switcher. In every other case the web container is hidden.
     */
    public final synchronized void showHotelDescription() {

        try {

            this.firstLoadDone = true;

            if (AppPreferences.instance.getHotelId() == null || layoutMode != 2 || backgroundSwitcher == null) {
                FrameLayout webContainer = findViewById(R.id.web_container);
                if (webContainer != null) {
                    webContainer.setVisibility(View.GONE);
                }
                return;
            }

            FrameLayout webBox = findViewById(R.id.web_container);

            if (webBox == null) {
                return;
            }

            final String startPageCustomNodeId;
            AppDataContainer container = AppData.getInstance().getContainer();

            // The start page node id is read only after the container has been refilled for the
            // current hotel, so the previous hotel's page is not shown.
            if (AppPreferences.instance.hasHotelId() && AppData.getInstance().getHotelDAO() != null && container != null && AppData.getInstance().getWasContainerUpdated()) {
                startPageCustomNodeId = AppData.getInstance().getHotelDAO().getStartPageCustomNodeId();
            } else {
                startPageCustomNodeId = null;
            }

            if (startPageCustomNodeId == null || startPageCustomNodeId.isEmpty()) {
                webBox.setVisibility(View.GONE);
                return;
            }

            Node node = AppData.getInstance().getNodeById(startPageCustomNodeId);

            // The node may belong to a database other than the current one, so all databases are
            // searched by id.
            if (node == null) {
                // try to find Node in all DBs

                try {
                    ArrayList<Node> list = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(startPageCustomNodeId));

                    if (!list.isEmpty()) {
                        node = list.get(0);
                    }

                } catch (Exception ex) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                }
            }

            if (node == null) {
                // ok, hide container
                webBox.setVisibility(View.GONE);
                return;
            }

            String description = node.getDescription();

            if (description == null || description.isEmpty()) {
                webBox.setVisibility(View.GONE);
                return;
            }

            description = AGActionBarActivity.fixFontUrls(description);

            webBox.setVisibility(View.VISIBLE);

            // Identical content keeps the existing WebView instead of reloading it. Its hash is
            // compared with the last one loaded. The container is already visible at this point.
            if (description.hashCode() == contentHash) {
                return;
            }

            contentHash = description.hashCode();

            final String filesUrl = "file:///data/data/" + AGApplication.context.getPackageName() + File.separator + "files/";

            FrameLayout hotelTitleFrame = (FrameLayout) findViewById(R.id.hotelTitle_FL);
            if (hotelTitleFrame != null) {
                hotelTitleFrame.setVisibility(View.GONE);
            }
            // The card margins and corner radius are zeroed so the page fills the card edge to
            // edge.
            CardView hotelLayoutCard = findViewById(R.id.hotelLayoutCV);
            ViewGroup.LayoutParams layoutParams = hotelLayoutCard.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = 0;
                hotelLayoutCard.setRadius(0);
                hotelLayoutCard.requestLayout();
            }


            // When offline, image paths are rewritten to the app's files directory, but only if at
            // least one "hotel_" folder exists there.
            if (NetworkUtils.isOnline() == false) {
                try {

                    File hotelsDir = new File(NetworkUtils.getContentDirPath());

                    boolean isTherePartnersInternalContentFolder = false;
                    if (hotelsDir.exists()) {
                        try {
                            File[] test = hotelsDir.listFiles();
                            Objects.requireNonNull(test);
                            for (File file : test) {
                                if (file.toString().contains("hotel_") && file.isDirectory()) {
                                    isTherePartnersInternalContentFolder = true;
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                        }
                    }

                    if (isTherePartnersInternalContentFolder) {
                        description = replaceImagePaths(description, filesUrl);
                    }
                } catch (Exception ex) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                }
            }


            WebView webView = new WebView(this);

            webView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // Offline, cached resources are used before any network attempt.
            if (NetworkUtils.isOnline() == false) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            webView.setWebViewClient(new ActivityDialogClickListener(node));
            webView.setWebChromeClient(new WebChromeClient());

            // The previous WebView is removed, so the box always holds exactly one page.
            webBox.removeAllViews();
            webBox.addView(webView);

            webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);

            // A string literal is interned, so this lock is shared with any code that synchronizes
            // on the same literal. bannerRequested is set before the bind, so a failed bind is not
            // retried from here.
            synchronized ("HotelInfoHotelAndCityEnterActivity") {
                if (!isServiceBound && !bannerRequested) {
                    bannerRequested = true;

                    if (bindMusicService()) {
                        isServiceBound = true;
                    }
                }
            }

        } catch (Exception ex) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
        }

    }

    /**
     * This returns true only when the dialog was actually shown. If the user turned the dialog
     * off, or there is nothing to offer, it returns false.
     */
    public final boolean showDownloadDialog(Map<String, String> citiesDwnld, Map<String, String> hotelsDwnld) {

        if ("true".equals(AppPreferences.instance.getPreference("hideDownloadDialog"))) {
            return false;
        }

        boolean isThereCityToDwnld = false;
        boolean isThereHotelToDwnld = false;

        // A city counts as downloadable when it has no entry in the map or its entry is "online".
        // A null map, or no destination id, means the city is not offered.
        if (citiesDwnld != null) {
            if (AppPreferences.instance.getDestinationId() != null) {
                if (citiesDwnld.get(AppPreferences.instance.getDestinationId()) != null) {
                    String status = citiesDwnld.get(AppPreferences.instance.getDestinationId());
                    Objects.requireNonNull(status);
                    if (status.equals("online")) {
                        isThereCityToDwnld = true;
                    }
                } else {
                    isThereCityToDwnld = true;
                }
            }
        }

        // The same rule applies to the hotel: a missing entry or "online" means it can be
        // downloaded.
        if (hotelsDwnld != null) {
            if (AppPreferences.instance.getHotelId() != null) {
                String status = hotelsDwnld.get(AppPreferences.instance.getHotelId());
                if (status == null || status.equals("online")) {
                    isThereHotelToDwnld = true;
                }
            }
        }

        if (!isThereCityToDwnld && !isThereHotelToDwnld) {
            return false;
        }

        String noMoreIds = AppPreferences.instance.getPreference("noMoreAskingForTheseIds");

        //let's check, that we are not ask user for dowload same town
        if (noMoreIds != null) {

            String cityId = AppPreferences.instance.getDestinationIdOrNull();
            String hotelId = AppPreferences.instance.getHotelId();

            if (
                    (cityId != null && noMoreIds.contains(cityId)) ||
                            (hotelId != null && noMoreIds.contains(hotelId))
            ) {
                return false;
            }
        }

        // The message names whatever is offered. For example, "CityName, HotelName" when both are
        // offered, or just one name otherwise.
        String msg = (isThereCityToDwnld ? AppPreferences.instance.getRealDestinationName() : "") +
                (isThereCityToDwnld && isThereHotelToDwnld ? ", " : "") +
                (isThereHotelToDwnld ? AppPreferences.instance.getHotelName() : "");

        final boolean askCity = isThereCityToDwnld;
        final boolean askHotel = isThereHotelToDwnld;

        Dialog networkDialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(
                this,
                "",
                getString(R.string.download_dialog_text, msg),
                getString(R.string.answer_yes),
                getString(R.string.answer_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Below Android 11 (API level 30, VERSION_CODES.R), storage write
                        // permission is requested before the download step. If it is denied, the
                        // push notification permission is requested instead.
                        if (askCity && askHotel) {

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                requestPermissionsWithListener(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        new PermissionRequestListener() {
                                            @Override
                                            public void onPermissionsGranted() {
                                                showCityMemoryCheck(HotelInfoHotelAndCityEnterActivity.this);
                                            }

                                            @Override
                                            public void onPermissionsDenied() {
                                                if (checkPushNotificationPermission()) {
                                                    requestPushNotificationPermission();
                                                }
                                            }
                                        });
                            } else {
                                showCityMemoryCheck(HotelInfoHotelAndCityEnterActivity.this);
                            }

                        } else if (askCity) {

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                requestPermissionsWithListener(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        new PermissionRequestListener() {
                                            @Override
                                            public void onPermissionsGranted() {
                                                loadOrRemoveCityOffline(bottomBar);
                                            }

                                            @Override
                                            public void onPermissionsDenied() {
                                                if (checkPushNotificationPermission()) {
                                                    requestPushNotificationPermission();
                                                }
                                            }
                                        });
                            } else {
                                loadOrRemoveCityOffline(bottomBar);
                            }

                        } else {

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                requestPermissionsWithListener(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        new PermissionRequestListener() {
                                            @Override
                                            public void onPermissionsGranted() {
                                                showHotelMemoryCheck(HotelInfoHotelAndCityEnterActivity.this);
                                            }

                                            @Override
                                            public void onPermissionsDenied() {
                                                if (checkPushNotificationPermission()) {
                                                    requestPushNotificationPermission();
                                                }
                                            }
                                        });
                            } else {
                                showHotelMemoryCheck(HotelInfoHotelAndCityEnterActivity.this);
                            }

                        }
                    }

                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Declining appends the current city and hotel ids. For example, a null
                        // list with city "c1" and hotel "h7" becomes "c1;h7;".
                        String notAskIds = noMoreIds;

                        if (notAskIds == null) {
                            notAskIds = "";
                        }

                        String cityId = AppPreferences.instance.getDestinationIdOrNull();
                        String hotelId = AppPreferences.instance.getHotelId();

                        if (cityId != null) {
                            notAskIds = notAskIds + cityId + ";";
                        }

                        if (hotelId != null) {
                            notAskIds = notAskIds + hotelId + ";";
                        }

                        AppPreferences.instance.setPreference("noMoreAskingForTheseIds", notAskIds);

                        if (checkPushNotificationPermission()) {
                            requestPushNotificationPermission();
                        }

                    }
                },
                R.layout.alert_dialog_checkbox
        );

        // The dismiss listener is attached before show so a dismissal is never missed.
        networkDialog.setOnDismissListener(new DialogDismissListener(networkDialog));

        networkDialog.show();

        return true;

    }

    /**
     * The city card is switched to the detail view, and the current destination is remembered in a
     * static field shared across instances.
     */
    public void showCityInUpperView(View view) {
        cityListCard.setVisibility(View.GONE);
        cityDetailCard.setVisibility(View.VISIBLE);
        hotelCard.setVisibility(View.GONE);
        cityCard.setVisibility(View.VISIBLE);
        HotelInfoHotelAndCityEnterActivity.lastCityId = AppPreferences.instance.getDestinationIdOrNull();
    }

    public static String lastCityId;

    /**
     * The toolbar is refreshed only if a refresh is pending and an event was actually delivered.
     */
    public final void onContainerUpdated(AppDataContainer event) {
        if (this.isPendingRefresh && event != null) {
            updateBottomToolbar(null);
        }
    }

    public ImageSwitcher backgroundSwitcher;
    public boolean cityCardBound;
    public CardView cityCard;
    public CardView hotelCard;
    public CardView cityListCard;
    public CardView cityDetailCard;
    public Animation animation;
    public ArrayList<CityEntry> cityEntries;
    public ArrayList<com.cyrotia.mtg.model.hotel.Node> hotelNodes;
    public int layoutMode;
    public boolean cityCacheRequested = false;
    public boolean isAutoRotating = false;
    public int currentImageIndex = 0;
    public int currentCityIndex = 0;
    public boolean hotelShown = false;
    public boolean cityShown = false;
    public boolean bannerShown = false;
    public boolean bannerHidden;
    public boolean isSwipeEnabled = false;
    public boolean isMapReady = false;
    public boolean isPendingRefresh;
    public Calendar calendar;
    public volatile int loadCounter = 0;

    public boolean firstLoadDone;
    public String selectedHotelId;
}
