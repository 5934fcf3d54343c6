package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;
import app.listeners.DialogActionListener2;
import logging.Logger;
import network.NetworkUtils;
import app.prefs.AppPreferences;
import resources.ResourceDrawables;
import widgets.dialogs.DialogBuilder;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.NotificationActivity;
import com.cyrotia.mtg.model.hotel.Node;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

/**
 * Start page for hotel and city, driven by checkStartupState once the data container is ready.
 */
public class HotelInfoHotelAndCityEnterActivity extends BaseHotelActivity implements ViewSwitcher.ViewFactory {
    public static boolean dataReady = true;
    public boolean hotelCardBound;
    public boolean bannerHidden;
    public boolean hotelDescriptionShown;
    public RelativeLayout bannerLayout;
    public float bannerWidthDp;
    public int layoutMode;
    public CardView bannerCard;
    public String selectedHotelId;
    public ImageSwitcher backgroundSwitcher;
    public ImageSwitcher cityImageSwitcher;
    public ImageSwitcher thirdImageSwitcher;
    public ImageView backPictureView;
    public FrameLayout backPictureContainer;
    public Timer refreshTimer;
    public Calendar calendar;
    public boolean citiesLoaded;
    public Animation slideInAnimation;
    public Animation slideOutAnimation;
    public boolean bannerPending;
    public Animation animation;
    public ArrayList<CityEntry> cityEntries;
    public boolean isImageLoaded;
    public boolean bannerShown;
    public TextView captionView;
    public boolean autoReturnToCities;
    public boolean startupDone = false;
    public boolean viewsReady = false;
    public boolean bannerReady = false;
    public boolean isAutoRotating = false;
    public int currentImageIndex = 0;
    public int currentCityIndex = 0;
    public int cityCycleIndex = -1;
    public int selectedIndex = -1;
    public int pendingIndex = -1;
    public boolean cityImageLoading = false;
    public boolean cityShown = false;
    public boolean firstLoadDone = false;
    public boolean isTransitioning = false;
    public volatile int pendingTasks = 0;
    public boolean isDownloading = false;

    /**
     * code keys into cityMediaUrls, and caption is split into words for the banner text.
     */
    public static final class CityEntry {
        public String id;
        public String code;
        public String caption;

        public CityEntry(String id, String code, String caption) {
            this.id = id;
            this.code = code;
            this.caption = caption;
        }
    }

    /**
     * Startup router, serialized on this activity. Once data is ready, it handles partner mode
     * restarts, pending notifications, deep links, downloads and queued navigation, then binds the
     * banner views.
     */
    public final void checkStartupState() {
        synchronized (this) {
            // On corrupt data the refresh timer is stopped, and closing the message dialog
            // finishes the activity.
            if (AppData.getInstance().getContainerUpdateStatus() == AppData.ContainerUpdateStatus.ERROR) {
                if (refreshTimer != null)
                    refreshTimer.cancel();
                refreshTimer = null;
                Dialog dialog = DialogBuilder.instance.createMessageDialog(this,
                    com.cyrotia.audioguide.spb.R.string.attention,
                    com.cyrotia.audioguide.spb.R.string.corrupt_data, android.R.string.yes,
                    DialogActionListener2.THIRD);
                dialog.show();
                dialog.setOnDismissListener(d -> finish());

            } else {
                // Nothing happens until the container was updated and has a destination DAO. The
                // refresh timer keeps running until then.
                if (AppData.getInstance().getWasContainerUpdated() &&
                    AppData.getInstance().getContainer() != null && AppData.getInstance().getContainer().destinationDAO != null) {
                    try {
                        dataReady = true;
                        if (refreshTimer != null)
                            refreshTimer.cancel();
                        refreshTimer = null;

                        // wait up to two seconds while the state is still loading
                        int attempts = 0;
                        // Interrupted sleeps do not count as attempts, so the wait is at most two
                        // full seconds of sleeping while loadingState is 1. This runs on the
                        // calling thread and inside the lock on this activity.
                        while (attempts < 2 && FirebaseService.loadingState.get() == 1) {
                            try {
                                Thread.sleep(1000L);
                                attempts++;
                            } catch (InterruptedException ignore) {
                            }
                        }

                        AppPreferences.getInstance().getHotelId();
                        // Reset unconditionally, so a load still marked as running after the wait
                        // is treated as finished from here on.
                        FirebaseService.loadingState.set(0);

                        if (AppPreferences.getInstance().getHotelId() != null) {
                            synchronized (FirebaseService.lock) {
                                Map<String, String> partnersInAlterMode = AppPreferences.getInstance().getStringMap("partnersInAlterMode");
                                String key = AppPreferences.getInstance().getHotelId();
                                String mode = partnersInAlterMode.get(key);
                                // The mode map is written back before the restart, so the new
                                // instance sees state_2 and does not switch modes again. The task
                                // is cleared and rebuilt from the same intent with no transition
                                // animation.
                                if (mode != null && mode.equals("state_1") && AGActionBarActivity.activatePartnerMode()) {
                                    partnersInAlterMode.put(AppPreferences.getInstance().getHotelId(), "state_2");
                                    AppPreferences.getInstance().setMap(partnersInAlterMode, "partnersInAlterMode");
                                    Intent intent = getIntent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    overridePendingTransition(0, 0);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    FirebaseService.loadingState.set(0);
                                    finishAffinity();
                                    return;
                                }
                                // state_3 moves to state_0 only when applyPartnerHotel returns
                                // true. Otherwise the stored mode is left as it is and startup
                                // continues.
                                if (mode != null && mode.equals("state_3") && AGActionBarActivity.applyPartnerHotel()) {
                                    partnersInAlterMode.put(AppPreferences.getInstance().getHotelId(), "state_0");
                                    AppPreferences.getInstance().setMap(partnersInAlterMode, "partnersInAlterMode");
                                    Intent intent = getIntent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    overridePendingTransition(0, 0);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    FirebaseService.loadingState.set(0);
                                    finishAffinity();
                                    return;
                                }
                            }
                        }

                        updateTitleText(true);

                        // State 3 means a notification is ready now. The state is reset either
                        // way, and the rest of startup is skipped only when there are
                        // notifications to show.
                        if (FirebaseService.notificationState.get() == 3) {
                            FirebaseService.notificationState.set(0);
                            if (!AppPreferences.getInstance().getNotifications().isEmpty()) {
                                Intent intent = new Intent(AGApplication.getAppContext(), NotificationActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                return;
                            }
                        } else if (FirebaseService.notificationState.get() == 1) {
                            // Polls once a second, at most ten times. It stops early when the
                            // state drops to 0, or when it reaches 3, which is reset to 0 and
                            // opens the notification screen on the UI thread. Any other state
                            // keeps polling. An interrupted sleep is retried without using up a
                            // poll, and any other exception ends polling after logging.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    // wait up to ten seconds for the notification to arrive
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
                                                    runOnUiThread(() -> {
                                                        Intent intent = new Intent(AGApplication.getAppContext(), NotificationActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                        startActivity(intent);
                                                    });
                                                }
                                                return;
                                            }
                                        } catch (InterruptedException e) {
                                            continue;
                                        } catch (Exception e) {
                                            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                                        }
                                        break;
                                    }
                                }
                            };
                            // Non-daemon, so the process stays alive while this poll of up to ten
                            // seconds is still running.
                            thread.setDaemon(false);
                            thread.start();
                        }


                        // A node link takes precedence and a POI link is read only when there is
                        // no node link. If handleNodeLink consumes the link, startup continues. If
                        // the node is unknown, the link is cleared at 255 and startup also
                        // continues.
                        if (AppData.getInstance().getNodeIdFromLink() != null) {
                            String nodeId = AppData.getInstance().getNodeIdFromLink();
                            if (handleNodeLink(nodeId, this)) {
                                AppData.getInstance().setNodeIdFromLink(null);
                            } else {
                                Node node = AppData.getInstance().getNodeById(nodeId);
                                if (node != null) {
                                    openNode(node);

                                    AppData.getInstance().setNodeIdFromLink(null);
                                    AppPreferences.getInstance().setLastPageId(null);
                                    AppData.getInstance().setSplashForMainPage(false);
                                    if (backPictureContainer != null)
                                        backPictureContainer.setVisibility(View.GONE);
                                    return;
                                }
                            }
                        } else if (AppData.getInstance().getPoiIdFromLink() != null) {
                            // hotel_location is not a POI id. It opens the map zoomed on the hotel
                            // instead.
                            if (AppData.getInstance().getPoiIdFromLink().equals("hotel_location")) {
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("zoomToPoi", true);
                                params.put("poiId", "hotel_location");
                                params.put("key_route_id", 0);
                                openActivity(".FastMapActivity", params);
                            } else {
                                openPoi(AppData.getInstance().getPoiById(AppData.getInstance().getPoiIdFromLink()));
                            }

                            AppData.getInstance().setPoiIdFromLink(null);
                            AppPreferences.getInstance().setLastPageId(null);
                            AppData.getInstance().setSplashForMainPage(false);
                            if (backPictureContainer != null)
                                backPictureContainer.setVisibility(View.GONE);
                            return;
                        }

                        try {
                            AppData.getInstance().setNodeIdFromLink(null);
                            AppData.getInstance().setPoiIdFromLink(null);

                            AppData.getInstance().setSplashForMainPage(false);
                            if (backPictureContainer != null)
                                backPictureContainer.setVisibility(View.GONE);

                            String destinationId = AppPreferences.getInstance().getDestinationId();
                            applyDestinationColors();
                            boolean online = NetworkUtils.isNetworkAvailable();

                            Map<String, String> cities = null;
                            Map<String, String> hotels = null;

                            if (online) {
                                cities = AppPreferences.getInstance().getStringMap("citiesViewMode");
                                String cityMode = cities.get(destinationId);
                                // A stored city mode other than online or 100 starts the city map
                                // timer. A missing entry falls through to the update checks.
                                if (cityMode != null && !cityMode.equals("online") && !cityMode.equals("100")) {
                                    AppData.getInstance().startTimerForCityMap(destinationId, AppPreferences.getInstance().getDestinationLanguage());
                                } else {
                                    if (isAutoRotating)
                                        checkStorageAndCacheCity(destinationId);
                                    else if (!AppData.getInstance().getAppDataUpdate()) {
                                        AppData.getInstance().startAppDataUpdate();
                                    } else
                                        if (isDownloading) {
                                            AGActionBarActivity.checkAppDataUpdate();
                                        }
                                }

                                String hotelCode = AppPreferences.getInstance().getHotelId();
                                if (hotelCode != null) {
                                    hotels = AppPreferences.getInstance().getStringMap("hotelsLoad");
                                    // A missing entry leaves the hotel download alone. Only a
                                    // stored value other than 100 resets it.
                                    if (hotels.get(hotelCode) != null) {
                                        if (!hotels.get(hotelCode).equals("100")) {
                                            resetHotelDownload();
                                        }
                                    }
                                }
                                SystemClock.uptimeMillis();

                                if (isTransitioning) {
                                    // One-shot: the flag is cleared before the reminders screen
                                    // opens, so the next pass goes on to the normal routing.
                                    isTransitioning = false;
                                    Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoSelfProtectionActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("topic", "reminders");
                                    bundle.putString("title", getResources().getString(com.cyrotia.audioguide.spb.R.string.incoming_reminders));
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }
                                // autoReturnToCities is consulted only when there is no last page.
                                // A command link that is not handled falls through to the rest of
                                // startup.
                                if (AppPreferences.getInstance().getLastPageId() != null) {
                                    if (handleCommandLink()) {
                                        return;
                                    }
                                } else if (autoReturnToCities) {
                                    Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoStartPageActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("isFromMenu", true);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }
                            } else {
                                SystemClock.uptimeMillis();

                                // Offline path: the city and hotel maps are never read, so cities
                                // and hotels stay null. They are only passed on at 416, which
                                // requires online.
                                if (!AppData.getInstance().getAppDataUpdate()) {
                                    AppData.getInstance().startAppDataUpdate();
                                    } else
                                        if (isDownloading) {
                                            AGActionBarActivity.checkAppDataUpdate();
                                        }
                                if (isTransitioning) {
                                    isTransitioning = false;
                                    Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoSelfProtectionActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("topic", "reminders");
                                    bundle.putString("title", getResources().getString(com.cyrotia.audioguide.spb.R.string.incoming_reminders));
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }

                                if (AppPreferences.getInstance().getLastPageId() != null) {
                                    if (handleCommandLink()) {
                                        return;
                                    }
                                } else if (autoReturnToCities) {
                                    Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoStartPageActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("isFromMenu", true);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }
                            }

                            // Only the first flag that is set is acted on. Opening a screen ends
                            // startup here, and a failed open continues with the views below.
                            if (busy) {
                                if (openServicesForHotel()) return;

                            } else if (isLocked) {
                                if (openHotelSection()) return;

                            } else if (pendingSpecialBanner) {
                                if (openServicesIfReady()) return;

                            } else if (pendingMenuToggle) {
                                if (overlayView != null)
                                    menuToggle(overlayView);
                            }

                            RelativeLayout rl = findViewById(com.cyrotia.audioguide.spb.R.id.spinnerRL);
                            if (rl != null) rl.setVisibility(View.GONE);

                            // Bound once per instance. When the slideshow does not start, the
                            // hotel card becomes a clickable banner instead.
                            if (!hotelCardBound && backgroundSwitcher != null) {
                                hotelCardBound = true;
                                if (!startImageSlideshow()) {
                                    CardView cardView = findViewById(com.cyrotia.audioguide.spb.R.id.hotelLayoutCV);
                                    if (cardView != null) {
                                        cardView.setFocusable(true);
                                        cardView.setLongClickable(true);
                                        cardView.setForeground(ResourceDrawables.getDrawable(getResources(),
                                                com.stfalcon.chatkit.R.drawable.ripple_effect_4));
                                        cardView.setOnClickListener(new BannerClickListener(this, 0));
                                    }
                                }
                            }

                            if (isDataLoaded()) {
                                if (!hotelDescriptionShown) {
                                    if (backgroundSwitcher != null) {
                                        if (layoutMode == 2) {
                                            showHotelDescription();
                                            showMmgBanner();
                                        }
                                    }
                                }
                            }

                            if (cityImageSwitcher != null) {
                                loadSlideshow();
                            }

                            if (thirdImageSwitcher != null) {
                                hideBannerOnce();
                            }

                            showBnbToolbar(AppData.getInstance().getContainer());
                            onContainerUpdated(AppData.getInstance().getContainer());

                            // The shown flag is stored before any dialog, so the first-run branch
                            // runs once. It reads fresh maps rather than the ones loaded above.
                            if (!AppPreferences.getInstance().isNetworkPopupShown()) {
                                AppPreferences.getInstance().markNetworkPopupShown();
                                if (online) {
                                    // Short-circuit order: showDownloadDialog is skipped when
                                    // citiesLoaded, and the app update check runs only if no
                                    // download dialog appeared and the push permission check
                                    // passes.
                                    if ((citiesLoaded || !showDownloadDialog(
                                            AppPreferences.getInstance().getStringMap("citiesViewMode"),
                                            AppPreferences.getInstance().getStringMap("hotelsLoad"))
                                    ) && checkPushNotificationPermission())
                                        checkForAppUpdate();
                                }
                            } else {
                                if (online) {
                                    if ((citiesLoaded || !showDownloadDialog(cities, hotels)
                                    ) && checkPushNotificationPermission())
                                        checkForAppUpdate();
                                }
                            }

                        } catch (Exception e) {
                            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                        }

                    } catch (Exception e) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    }
                }
            }
        }
    }

    public final void hideBannerCard() {
        try {
            if (bannerCard != null && bannerPending) {
                boolean isData = citiesLoaded;
            }
            // Hides the card whenever it exists, whatever bannerPending holds.
            if (bannerCard != null) bannerCard.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
    }

    // Returns the view itself, or for a group the group followed by each child's views
    public final ArrayList<View> collectChildViews(View view) {
        // A group with no children yields an empty list. The group itself is added once for every
        // child, ahead of that child's views.
        if (!(view instanceof ViewGroup)) {
            ArrayList<View> list = new ArrayList<>();
            list.add(view);
            return list;
        }
        ArrayList<View> out = new ArrayList<>();
        ViewGroup vg = (ViewGroup) view;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            ArrayList<View> list = new ArrayList<>();
            list.add(view);
            list.addAll(collectChildViews(child));
            out.addAll(list);
        }
        return out;
    }

    // Ten random lowercase letters
    public final String randomString() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(10);
        for (int i = 0; i < 10; i++) {
            // nextFloat is in [0, 1), so the offset is 0 to 25, giving 'a' to 'z'.
            char c = (char) ('a' + (int) (random.nextFloat() * 26));
            sb.append(c);
        }
        return sb.toString();
    }

    public void clickOnSpecialBanner(View view) {
        openServicesIfReady();
    }

    public final void dialogForCompleteUpdateAndUnregister() {
        Dialog dialog = DialogBuilder.instance.createActionDialog(this, null,
                            getString(com.cyrotia.audioguide.spb.R.string.update_just_download),
                            getString(com.cyrotia.audioguide.spb.R.string.restart),
                            (dialog1, button) -> {
                                appUpdateManager.completeUpdate();
                            });
        // Only the restart button closes it. The install state listener is unregistered as soon as
        // the dialog shows, not after the choice.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        unregisterInstallStateUpdListener();
    }

    public final void hideBannerOnce() {
        if (bannerHidden) return;
        // The flag is set first, so later calls return immediately even if hiding failed.
        bannerHidden = true;
        hideBannerCard();
    }

    public void goToCityServicesActivity(View view) {
        openServicesForHotel();
    }

    public void goToHotelServicesActivity(View view) {
        openHotelSection();
    }

    public void goToMMG(View view) {
        // With the service bound, the page opens in the app. Otherwise it is handed to an external
        // viewer.
        if (isServiceBound) {
            String mpgAddress = "https://vendor-portal.example/";
            openLink(mpgAddress);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-portal.example/"));
            startActivity(intent);
        }
    }

    public void goToMpgSite(View view) {
        // Acts as a one-shot guard: only the first tap opens the node, and nothing shown here
        // clears it.
        if (!isImageLoaded) {
            isImageLoaded = true;
            openNodeAtIndex();
        }
    }

    public final void cycleCityImage() {
        if (cityImageSwitcher == null) return;
        int next = currentCityIndex + 1;
        // Wraps around: with 3 entries, index 2 goes to 0.
        if (next > cityEntries.size() - 1) next = 0;
        cityImageSwitcher.setInAnimation(slideInAnimation);
        cityImageSwitcher.setOutAnimation(slideOutAnimation);
        CityEntry entry = cityEntries.get(next);
        AppDataContainer c = AppData.getInstance().getContainer();
        // Every early return leaves currentCityIndex unchanged, so the next call tries the same
        // entry again.
        if (c == null) return;
        try {
            if (c.cityMediaUrls == null || !c.cityMediaUrls.containsKey(entry.code)) return;
            // The image URL is the stored media base for the code with the code appended.
            String bgUrl = c.cityMediaUrls != null && c.cityMediaUrls.containsKey(entry.code)
                    ? c.cityMediaUrls.get(entry.code) + entry.code : null;
            if (bgUrl == null) return;
            String[] words = entry.caption.trim().split(" ");
            StringBuilder caption = new StringBuilder();
            int maxWordIndex = 0;
            float captionSize;
            String newline = "";
            int longest = 0;
            for (int i = 0; i < words.length; i++) {
                if (i > 0) {
                    // Words are joined by spaces once cities are loaded, otherwise one word per
                    // line. On a tie, the first longest word is kept.
                    if (citiesLoaded) caption.append(" "); else caption.append("\n");
                }
                caption.append(words[i].trim());
                if (words[i].trim().length() > longest) {
                    longest = words[i].trim().length();
                    maxWordIndex = i;
                }
            }

            float[] fsArray = new float[]{16, 20, 22};
            // deviceSizeClass must be 0, 1 or 2 to index these tables. Any other value throws into
            // the catch below.
            captionSize = fsArray[AGActionBarActivity.deviceSizeClass];
            // With four or more words this block is skipped, newline stays empty, and the banner
            // caption below is set to empty text at the full size.
            if (words.length < 4) {
                int[] px = new int[]{
                        (int) (32 * AGActionBarActivity.displayMetrics.density),
                        (int) (40 * AGActionBarActivity.displayMetrics.density),
                        (int) (60 * AGActionBarActivity.displayMetrics.density)
                };
                // Available pixel width is the banner width minus padding. With density 2, class 1
                // and a 200 dp banner, that is 400 - 80 = 320 px.
                int _m = (int) (bannerWidthDp * AGActionBarActivity.displayMetrics.density) - px[AGActionBarActivity.deviceSizeClass];
                int _step = 2;
                float[] fsMin = new float[]{10, 12, 14};
                Paint paint = new Paint();
                // shrink the font until the longest word fits the banner width
                for (int _cnt = 0; _cnt < 100; _cnt++) {
                    float size = fsArray[AGActionBarActivity.deviceSizeClass] - (_cnt * _step);
                    paint.setTextSize(AGActionBarActivity.displayMetrics.density * size);
                    int width = (int) paint.measureText(words[maxWordIndex]);
                    if (width <= _m || size <= fsMin[AGActionBarActivity.deviceSizeClass]) {
                        captionSize = size - 1;
                        newline = caption.toString();
                        break;
                    }
                }
            }


            Drawable slideDrawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(
                    bgUrl, cityImageSwitcher, 0, 0, this, newline, captionView, bannerLayout, captionSize);

            // The caption and the index update only take effect for a loaded drawable. The index
            // advances even when the drawable is null.
            if (slideDrawable != null) {
                if (cityImageSwitcher != null) cityImageSwitcher.setImageDrawable(slideDrawable);
                SpannableString ss = new SpannableString(newline);
                ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                if (captionView != null) {
                    captionView.setText(ss);
                }
                if (captionView != null) {
                    captionView.setTextSize(captionSize);
                }
                if (bannerLayout != null && bannerLayout.getVisibility() == View.GONE) {
                    bannerLayout.setVisibility(View.VISIBLE);
                    bannerLayout.invalidate();
                }
            }

            currentCityIndex = next;
        } catch (Exception e) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
    }
}
