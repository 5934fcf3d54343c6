package com.cyrotia.audioguide.ui.activities.hotels;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import audio.PlayerController;
import cache.PendingImageStream;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.ResourceType;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.providers.RemoteUrlAccessProvider;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatImageLoader;
import com.cyrotia.mtg.model.hotel.Node;
import app.ui.listeners.BooleanHolder;
import imaging.BitmapDecoder;
import logging.Logger;
import poi.PoiItem;
import app.prefs.AppPreferences;
import utils.NetworkUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * This screen shows the hotel and city cards. layoutMode 2 selects the layout that adds an upper
 * container, a banner image and a small hotel logo. The ViewFactory interface lets it supply views
 * to the image switchers.
 */
public class HotelInfoHotelAndCityEnterActivity extends BaseHotelActivity implements ViewSwitcher.ViewFactory {

    public int layoutMode;

    public Animation slideOutAnimation;
    public Animation slideInAnimation;

    public String selectedHotelId;
    public Calendar calendar;
    public boolean hasParseError;
    public boolean containLayout;
    public boolean isPendingRefresh;
    /**
     * This is static, so it is shared by every instance and stays set across recreation. It starts
     * as true.
     */
    public static boolean dataReady = true;

    public ImageView backPictureView;
    public ImageView bannerImage;
    public ImageView hotelSmallLogoImage;

    public boolean cityCardBound;
    public boolean hotelCardBound;
    public boolean bannerCardBound;
    public boolean bannerLoaded;
    public boolean citiesLoaded;
    public boolean firstLoadDone;

    public boolean bannerShown = false;
    public boolean cityShown = false;

    public ImageSwitcher backgroundSwitcher;
    public ImageSwitcher cityImageSwitcher;
    public ImageSwitcher thirdImageSwitcher;

    public AppUpdateManager appUpdateManager;

    public int currentCityIndex = 0;
    public int selectedIndex = -1;
    /**
     * This is static and outlives the activity. Whether it is null decides the "hotel" or "city"
     * value that onSaveInstanceState stores.
     */
    public static String lastCityId;
    public boolean hotelCardShown = false;
    public ArrayList<Node> hotelNodes;
    public boolean cityCacheRequested = false;
    public boolean hotelImageLoading = false;
    public boolean cityImageLoading = false;

    public boolean isCityInUpperContainer;
    public boolean isSwipeEnabled = false;
    public boolean isMapReady = false;
    public volatile int loadCounter = 0;

    public BroadcastReceiver appDataReceiver;


    @Override
    public final void onResume() {
        super.onResume();
        // The update check runs only when loadCounter is exactly 1 and an update manager exists.
        if (appUpdateManager != null && loadCounter == 1) {
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new ChatImageLoader(HotelInfoHotelAndCityEnterActivity.this));
        }
        // selectedHotelId is used here as a one-shot pending navigation target. It is cleared
        // before the section opens so that a later resume does not open it again.
        if (selectedHotelId != null) {
            if (selectedHotelId.equals("hotel")) {
                selectedHotelId = null;
                openHotelSection();
            } else if (selectedHotelId.equals("city")) {
                selectedHotelId = null;
                openServicesForHotel();
            }
        }
        resumed = true;
        // The hotel card is bound once, while data is ready. If no slideshow starts, the card
        // itself becomes clickable with a ripple and opens the handler with index 0.
        if (dataReady && (!hotelCardBound) && backgroundSwitcher != null) {
            hotelCardShown = true;
            if (!startImageSlideshow()) {
                CardView im = findViewById(R.id.hotelLayoutCV);
                im.setFocusable(true);
                im.setLongClickable(true);
                im.setForeground(getResources().getDrawable(com.stfalcon.chatkit.R.drawable.ripple_effect_4, null));
                im.setOnClickListener(new GoToServicesOrRate1ClickListener(HotelInfoHotelAndCityEnterActivity.this, 0));
            }
        }
        // The hotel description and banner are shown only in layout mode 2, and only until
        // firstLoadDone is set.
        if (dataReady && (!firstLoadDone) && backgroundSwitcher != null && layoutMode == 2) {
            showHotelDescription();
            showMmgBanner();
        }
        if (dataReady && !cityCardBound && cityImageSwitcher != null) {
            cityShown = true;
            loadSlideshow();
        }
        // bannerCardBound is set before the card is hidden, so the hide runs only once per
        // instance.
        if (dataReady && !bannerCardBound && thirdImageSwitcher != null) {
            bannerShown = true;
            if (!bannerCardBound) {
                bannerCardBound = true;
                hideBannerCard();
            }
        }
        if (layoutMode == 2) {
            // The city returns to the upper view when the flag is set or when the remembered city
            // equals the current destination. The flag is cleared first so this happens once per
            // flag.
            if (isCityInUpperContainer || (lastCityId != null && AppPreferences.instance.getDestinationId().equals(lastCityId))) {
                isCityInUpperContainer = false;
                showCityInUpperView(null);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (layoutMode == 2) {
            String cityId = AppPreferences.instance.getDestinationIdOrNull();
            // The screen position is saved only in layout mode 2, and only when a destination
            // other than this one fixed id is set and a hotel id exists. The value is "city" while
            // lastCityId is non-null and "hotel" otherwise.
            if (cityId != null && !cityId.equals("6013cb190c0ab3a3829adfdc")) {
                String hotelId = AppPreferences.instance.getHotelId();
                if (hotelId != null) {
                    outState.putString("currentlyInUpperContainer", lastCityId == null ? "hotel" : "city");
                }
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public final void onStart() {
        super.onStart();
        isPendingRefresh = true;

        AppPreferences.instance.getHotelId();
        if (AppPreferences.instance.getHotelId() != null) {
            Calendar lastCal = Calendar.getInstance();
            lastCal.add(Calendar.SECOND, -5);
            // The layout check only runs when calendar is more than five seconds in the past.
            // Calendar.after returns false for anything that is not a Calendar, so a null calendar
            // skips the check entirely.
            if (!hasParseError && lastCal.after(calendar)) {
                Map<String, String> extractPartners = AppPreferences.instance.getStringMap("partnersData");
                String id1 = AppPreferences.instance.getHotelId();
                String cStr = extractPartners.get(id1);
                if (cStr != null) {
                    try {
                        // Each partnersData entry is one "@@"-separated string per hotel id. Field
                        // 7 holds the page mode ("fullpage" or "halfpage") and field 8 holds
                        // "contain" or another value. An entry with fewer than nine fields throws
                        // here, which is caught and logged, so the activity keeps its current
                        // layout.
                        String[] predeli = cStr.split("@@");
                        // Relaunch when the partner's page and image settings no longer match the current layout
                        if ((predeli[7].equals("fullpage") && layoutMode != 2) || (predeli[7].equals("halfpage") && layoutMode == 2) ||
                                (("contain".equals(predeli[8])) && !containLayout) || !("contain".equals(predeli[8])) && containLayout) {
                            // The activity finishes and restarts itself.
                            // overridePendingTransition(0, 0) runs after both finish and
                            // startActivity so neither step animates. The return skips the rest of
                            // onStart for the instance being closed.
                            finish();
                            overridePendingTransition(0, 0);
                            startActivity(getIntent().putExtra("setLastIdToNull", true));
                            overridePendingTransition(0, 0);
                            return;
                        }
                    } catch (Exception ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }
                }
            }
        }
        cityImageLoading = false;
        hotelImageLoading = false;
        // Entering this screen silences audio. Background music is toggled off, the player is
        // stopped, and the play bar is hidden.
        if (AppData.getInstance().isBackroundMusicPlaying()) {
            toggleBackgroundMusic();
        }
        if (!PlayerController.instance.isStopped()) {
            PlayerController.instance.stop();
        }
        AppData.getInstance().setShowPlay(false);
        LinearLayout play = findViewById(R.id.playLL);
        play.setVisibility(View.GONE);
        String cityId = AppPreferences.instance.getDestinationId();
        Map<String, String> citiesViewMode = AppPreferences.instance.getStringMap("citiesViewMode");
        // citiesViewMode maps a destination id to "online" or to a load percentage string. A
        // missing entry is shown the same way as "online".
        if (citiesViewMode.get(cityId) != null) {
            switch (citiesViewMode.get(cityId)) {
                case "online": {
                    titleView.setText(ResourceProvider.getStringForCurrentLocale(R.string.load_for_offline_2));
                    titleView.invalidate();
                    citiesIcon.setImageResource(R.drawable.download1);
                    break;
                }
                default: {
                    String loadPercents = citiesViewMode.get(cityId);
                    citiesIcon.setImageResource(R.drawable.cancel);
                    String result = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent), loadPercents);
                    // For "100", the loaded_percent_2 text is shown without a "%". For any other
                    // value, such as "42", loaded_percent is formatted with "42" and then "%" is
                    // appended.
                    switch (loadPercents) {
                        case "100": {
                            result = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent_2), "");
                            citiesIcon.setImageResource(R.drawable.delete2);
                            break;
                        }
                    }
                    String resultWithPercent = result + "%";
                    titleView.setText(resultWithPercent);
                    if (loadPercents.equals("100")) {
                        titleView.setText(result);
                    }
                    titleView.invalidate();
                    break;
                }
            }
        } else {
            titleView.setText(ResourceProvider.getStringForCurrentLocale(R.string.load_for_offline_2));
            titleView.invalidate();
            citiesIcon.setImageResource(R.drawable.download1);
        }

        // handleEvent holds the hotel id read at this point. It also gates the hotel image block
        // further down.
        String handleEvent = AppPreferences.instance.getHotelId();
        if (handleEvent != null) {
            Map<String, String> hotelsLoad = AppPreferences.instance.getStringMap("hotelsLoad");
            String hotelLoad = hotelsLoad.get(handleEvent);
            // A missing or "online" entry in hotelsLoad shows the download state. "100" hides the
            // header when there is one; without a header it shows loaded_percent_2 formatted with
            // "100" plus "%". Any other value shows the percentage.
            if (hotelLoad != null && !hotelLoad.equals("online")) {
                avatarView.setImageResource(R.drawable.cancel);
                String result0 = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent), hotelLoad);
                switch (hotelLoad) {
                    case "100": {
                        if (layoutHeader != null) {
                            layoutHeader.setVisibility(View.GONE);
                            layoutHeader.invalidate();
                        } else {
                            result0 = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent_2), hotelLoad);
                            avatarView.setImageResource(R.drawable.delete2);
                            avatarView.invalidate();
                            result0 = result0 + "%";
                            hotelsPercentText.setText(result0);
                            hotelsPercentText.invalidate();
                        }
                        break;
                    }
                    default: {
                        result0 = result0 + "%";
                        hotelsPercentText.setText(result0);
                        hotelsPercentText.invalidate();
                        break;
                    }
                }
            } else {
                String result0 = ResourceProvider.getStringForCurrentLocale(R.string.load_for_offline_2);
                hotelsPercentText.setText(result0);
                hotelsPercentText.invalidate();
                avatarView.setImageResource(R.drawable.download1);
                if (layoutHeader != null) {
                    layoutHeader.setVisibility(View.VISIBLE);
                    layoutHeader.invalidate();
                }
            }
        }
        // This is reset on every start. It becomes true only when a cached city image is decoded
        // and shown, and that skips the fallback loading below.
        cityCacheRequested = false;
        if (AppData.getInstance().getWasContainerUpdated()){
            if (!citiesLoaded) {
                try {
                    String imagePathCache = null;
                    // The destination's first logo takes priority over the stored preference
                    // image. A destination whose logo array is empty leaves no path at all.
                    if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
                        String[] logos = AppData.getInstance().getDestination().getLogo();
                        if (logos != null && logos.length > 0) {
                            imagePathCache = logos[0];
                        }
                    } else {
                        imagePathCache = AppPreferences.instance.getDestinationImage();
                    }
                    if (imagePathCache != null && !imagePathCache.isEmpty()) {
                        // Cached city files live in a "city_<destinationId>" folder under the
                        // cache root.
                        String cacheFolder = NetworkUtils.getCacheFolder() + File.separator + "city_" + AppPreferences.instance.getDestinationId();
                        File cF = new File(cacheFolder);
                        if (cF.exists()) {
                            // The cached file is looked up by the last path segment of the tablet
                            // variant. For example, "a/mobile/x.jpg" becomes "a/tablet/x.jpg" and
                            // then "x.jpg". A path whose only "/" is at index 0 is not trimmed.
                            String imagePathCache0 = imagePathCache.replace("mobile", "tablet");
                            String imagePathCache2 = imagePathCache0;
                            int liof = imagePathCache2.lastIndexOf("/");
                            if (liof > 0) {
                                imagePathCache2 = imagePathCache2.substring(liof + 1);
                            }
                            File purpleFile = new File(cacheFolder + File.separator + imagePathCache2);
                            if (purpleFile != null && purpleFile.exists() && !purpleFile.isDirectory()) {
                                if (purpleFile.canRead()) {
                                    FileInputStream vehiclePathName = new FileInputStream(purpleFile);
                                    int reqIn = 0;
                                    int reqAg = 0;
                                    Drawable nanoTime = BitmapDecoder.decodeDrawable("", vehiclePathName, reqIn, reqAg);
                                    if (nanoTime != null) {
                                        if (backPictureView != null) {
                                            cityCacheRequested = true;
                                            backPictureView.setImageDrawable(nanoTime);
                                            if (bannerImage != null && layoutMode == 2) {
                                                bannerImage.setImageDrawable(nanoTime);
                                            }
                                            // The tablet path is stored as the destination image,
                                            // so later starts use the same variant.
                                            AppPreferences.instance.setDestinationImage(imagePathCache0);
                                            Map<String, String> citiesData = AppPreferences.instance.getStringMap("citiesData");
                                            String id = AppPreferences.instance.getDestinationId();
                                            String cStr = citiesData.get(id);
                                            if (cStr != null) {
                                                try {
                                                    String[] predeli = cStr.split("@@");
                                                    // citiesData entries are rewritten only when they
                                                    // have exactly six fields. Field 3 holds the image
                                                    // path. An entry of any other length is left as it
                                                    // is.
                                                    if (predeli.length == 6) {
                                                        if (!imagePathCache0.equals(predeli[3])) {
                                                            String toCommit = predeli[0] + "@@" + predeli[1] + "@@" + predeli[2] + "@@" + imagePathCache0 + "@@" + predeli[4] + "@@" + predeli[5];
                                                            citiesData.put(AppPreferences.instance.getDestinationId(), toCommit);
                                                            AppPreferences.instance.setMap(citiesData, "citiesData");
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                }
            }
        }
        if (!cityCacheRequested && !citiesLoaded) {
            String imagePathCache;
            if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
                String[] logos = AppData.getInstance().getDestination().getLogo();
                if (logos != null && logos.length > 0) {
                    imagePathCache = logos[0];
                } else {
                    imagePathCache = null;
                }
            } else {
                imagePathCache = AppPreferences.instance.getDestinationImage();
            }
            Drawable vehicleBitmap = null;
            BooleanHolder serFlag = new BooleanHolder();
            // The literal string "null" is treated the same as a missing path.
            if (imagePathCache != null && !imagePathCache.isEmpty() && !imagePathCache.equals("null")) {
                // A bare file name with no "/" and no "city" is expanded to a full media path. For
                // example, "pic.jpg" becomes "/city/1/<destinationId>/pic.jpg".
                if (imagePathCache.lastIndexOf("/") < 0 && !imagePathCache.contains("city")) {
                    imagePathCache = "/city/" + 1 + "/" + AppPreferences.instance.getDestinationId() + File.separator + imagePathCache;
                }
                imagePathCache = imagePathCache.replace("mobile", "tablet");
                vehicleBitmap = AppData.getInstance().getBackgroundImageByName2(imagePathCache, null, backPictureView, true, true, true, serFlag);
            }
            if (vehicleBitmap != null) {
                backPictureView.setImageDrawable(vehicleBitmap);
                if (bannerImage != null && layoutMode == 2) {
                    // serFlag is filled in by the call above. When it is set, the banner loads the
                    // image on its own instead of reusing the drawable just returned.
                    if (serFlag.value) {
                        AppData.getInstance().getBackgroundImageByName(imagePathCache, null, bannerImage, false, false, true, false);
                    } else {
                        bannerImage.setImageDrawable(vehicleBitmap);
                    }
                }
                AppPreferences.instance.setDestinationImage(imagePathCache);
                Map<String, String> citiesData = AppPreferences.instance.getStringMap("citiesData");
                String id = AppPreferences.instance.getDestinationId();
                String cStr = citiesData.get(id);
                if (cStr != null) {
                    try {
                        String[] predeli = cStr.split("@@");
                        if (predeli.length == 6) {
                            if (!imagePathCache.equals(predeli[3])) {
                                String toCommit = predeli[0] + "@@" + predeli[1] + "@@" + predeli[2] + "@@" + imagePathCache + "@@" + predeli[4] + "@@" + predeli[5];
                                citiesData.put(AppPreferences.instance.getDestinationId(), toCommit);
                                AppPreferences.instance.setMap(citiesData, "citiesData");
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }
                }
            } else {
                // The bundled drawable is the fallback when no city image could be loaded.
                backPictureView.setImageResource(R.drawable.manhattan);
                if (bannerImage != null && layoutMode == 2) {
                    bannerImage.setImageResource(R.drawable.manhattan);
                }
            }
        }
        if (!citiesLoaded) {
            String cityName = null;
            if (AppPreferences.instance.getRealDestinationName() != null) {
                cityName = AppPreferences.instance.getRealDestinationName();
            } else {
                if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getName() != null) {
                    cityName = AppData.getInstance().getDestination().getName();
                }
            }
            if (cityName != null && !cityName.isEmpty()) {
                // The city title is set only while swiping is disabled. The name is still saved to
                // preferences either way.
                if (!isSwipeEnabled) {
                    TextView textView = findViewById(R.id.cityTitle);
                    textView.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
                    textView.setText(cityName);
                    fitCaptionText(textView, cityName);
                    if (layoutMode == 2) {
                        TextView cityNameSmall = findViewById(R.id.cityTitleSmall);
                        if (cityNameSmall != null) {
                            cityNameSmall.setText(cityName);
                            cityNameSmall.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
                        }
                    }
                }
                AppPreferences.instance.setRealDestinationName(cityName);
                Map<String, String> citiesData = AppPreferences.instance.getStringMap("citiesData");
                String id = AppPreferences.instance.getDestinationId();
                String cStr = citiesData.get(id);
                if (cStr != null) {
                    try {
                        String[] predeli = cStr.split("@@");
                        if (predeli.length == 6) {
                            // City name write-back. Field 0 gets the new name, field 1 gets the
                            // destination language (or keeps its old value when that is null), and
                            // field 5 gets the current language. Fields 2 to 4 are kept. Nothing
                            // is written when the name is unchanged.
                            if (!cityName.equals(predeli[0])) {
                                String iName = null;
                                if (AppPreferences.instance.getDestinationLanguage() != null) {
                                    iName = AppPreferences.instance.getDestinationLanguage();
                                } else {
                                    iName = predeli[1];
                                }
                                String toCommit = cityName + "@@" + iName + "@@" + predeli[2] + "@@" + predeli[3] +
                                        "@@" + predeli[4] + "@@" + AppPreferences.instance.getCurrentLanguage();
                                citiesData.put(AppPreferences.instance.getDestinationId(), toCommit);
                                AppPreferences.instance.setMap(citiesData, "citiesData");
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }
                }
            }
        }
        if (handleEvent != null) {
            applyDestinationColors();
            updateTitleText(false);
            boolean load;
            // load records whether the cached hotel image was shown. Any exception resets it to
            // false, so the fallback below is still tried.
            if (AppPreferences.instance.getHotelId() != null && AppPreferences.instance.hasHotelId()) {
                load = false;
                try {
                    // Cached hotel files live in a "hotel_<hotelId>" folder under the cache root.
                    String hotelCache = NetworkUtils.getCacheFolder() + File.separator + "hotel_" + AppPreferences.instance.getHotelId();
                    File cacheFolderFile = new File(hotelCache);
                    if (cacheFolderFile.exists()) {
                        String hotelImagePath = AppPreferences.instance.getHotelImage();
                        if (hotelImagePath != null && !hotelImagePath.isEmpty()) {
                            hotelImagePath = hotelImagePath.replace("mobile", "tablet");
                            int lof = hotelImagePath.lastIndexOf("/");
                            if (lof > 0) {
                                hotelImagePath = hotelImagePath.substring(lof + 1);
                            }
                            File purpleFile = new File(hotelCache + File.separator + hotelImagePath);
                            if (purpleFile != null && purpleFile.exists() && !purpleFile.isDirectory()) {
                                if (purpleFile.canRead()) {
                                    FileInputStream vehiclePathName = new FileInputStream(purpleFile);
                                    int reqIn = 0;
                                    int reqAg = 0;
                                    Drawable vehicleBitmap = BitmapDecoder.decodeDrawable("", vehiclePathName, reqIn, reqAg);
                                    if (vehicleBitmap != null) {
                                        backgroundSwitcher.setImageDrawable(vehicleBitmap);
                                        if (layoutMode == 2) {
                                            hotelSmallLogoImage.setImageDrawable(vehicleBitmap);
                                        }
                                        load = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    load = false;
                }
                if (!load) {
                    try {
                        String hotelImagePath = AppPreferences.instance.getHotelImage();
                        Drawable background = null;
                        if (hotelImagePath != null && !hotelImagePath.isEmpty()) {
                            hotelImagePath = hotelImagePath.replace("mobile", "tablet");
                            InputStream inputStream = new RemoteUrlAccessProvider().getInputStreamFromImageCache(
                                    ResourceType.Media, hotelImagePath, new ImageView(HotelInfoHotelAndCityEnterActivity.this));
                            // A PendingImageStream is passed to ResourceProvider with the switcher
                            // as the target. Any other stream is decoded directly. The new
                            // ImageView is only a throwaway target for the lookup.
                            if (inputStream instanceof PendingImageStream) {
                                background = ResourceProvider.getInstance()
                                        .getDrawableResourceByNameFromMedia(hotelImagePath, backgroundSwitcher, 0, 0, HotelInfoHotelAndCityEnterActivity.this);
                                if (hotelSmallLogoImage != null && layoutMode == 2) {
                                    AppData.getInstance().getBackgroundImageByName(hotelImagePath, null, hotelSmallLogoImage, true, true, true, false);
                                }
                            } else {
                                background = BitmapDecoder.decodeDrawable("", inputStream, 0, 0);
                            }
                        }
                        // The spinner drawable stands in whenever no hotel image could be
                        // produced.
                        if (background == null) {
                            background = AppData.getSpinner();
                        }
                        backgroundSwitcher.setImageDrawable(background);
                        if (hotelSmallLogoImage != null && layoutMode == 2) {
                            hotelSmallLogoImage.setImageDrawable(background);
                        }
                    } catch (Exception ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }
                }
            }
        }
        if (hotelNodes != null) {
            hotelCardShown = true;
        }
        // In the contain layout, the shadow gets 0.6 alpha and the picture full opacity, but only
        // while each of them is visible.
        if (containLayout) {
            LinearLayout shadow = findViewById(R.id.backPictureShadowLL);
            if (shadow != null && shadow.getVisibility() == View.VISIBLE) {
                shadow.setAlpha(0.6f);
            }
            ImageView slider = findViewById(R.id.backPictureIV);
            if (slider != null && slider.getVisibility() == View.VISIBLE) {
                slider.setAlpha(1f);
            }
        }
        // All switchers are reset to full opacity on every start.
        backgroundSwitcher.setAlpha(1f);
        if (cityImageSwitcher != null) {
            cityImageSwitcher.setAlpha(1f);
        }
        if (thirdImageSwitcher != null) {
            thirdImageSwitcher.setAlpha(1f);
        }
        // A favourite POI from a link is saved and opened on the map with route 0. It is then
        // cleared so the map opens only once for it.
        if (AppData.getInstance().getFavoritePoiFromLink() != null) {
            PoiItem item = AppData.getInstance().getFavoritePoiFromLink();
            FavoritesHelper.saveFavoritePoi(item);
            Bundle bundle = new Bundle();
            bundle.putBoolean("my_points_key", true);
            bundle.putString("poiId", FavoritesHelper.getUserFavorite(item.getId()).getId());
            bundle.putInt("key_route_id", 0);
            Intent intent = new Intent(this, FastMapActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            AppData.getInstance().setFavoritePoiFromLink(null);
        }
        refreshSpinner();
        if (layoutMode == 2 && AppPreferences.instance.getHotelId() != null) {
            // The receiver is created once and kept. Each "APP_DATA_CONTAINER" broadcast redraws
            // the hotel description.
            if (appDataReceiver == null) {
                appDataReceiver = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        showHotelDescription();
                    }
                };
            }
            LocalBroadcastManager.getInstance(AGApplication.appContext).registerReceiver(appDataReceiver, new IntentFilter("APP_DATA_CONTAINER"));
            isMapReady = true;
            bannerLoaded = false;
        }
    }

}
