package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode;
import com.cyrotia.audioguide.ui.activities.customtab.BottomBarManager;
import com.cyrotia.audioguide.ui.activities.customtab.WebviewActivity;
import customtabs.NavigationHandler;
import customtabs.TabIntent;
import logging.Logger;
import app.prefs.AppPreferences;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Hotel and city entry screen: opens the hotel section and shows a rotating city-image banner,
 * with this class as the image switcher's view factory.
 */
public class HotelInfoHotelAndCityEnterActivity extends BaseHotelActivity implements ViewSwitcher.ViewFactory
{
    public static boolean dataReady = true;

    public int                                    layoutMode;

    public RelativeLayout                         bannerLayout;
    public LinearLayout                           bottomBar;
    public TextView                               captionView;
    public RelativeLayout                         bottomPanel;
    public ImageSwitcher                          cityImageSwitcher;

    public boolean                                hotelSectionOpened          = false;

    public float                                  bannerWidthDp;

    public boolean                                bannerLoaded;

    public Animation                              animation;

    public ArrayList<CityEntry>                   cityEntries;

    public int                                    currentCityIndex            = 0;
    /**
     * Stays -1 until loadSlideshow runs, which then sets it to at least 5000 ms.
     */
    public int                                    slideIntervalMs             = -1;
    public int                                    pendingIndex                = -1;
    public boolean                                cityCardBound;
    public boolean                                citiesLoaded;
    public boolean                                bannerPending;
    public boolean                                bannerShown                 = false;
    public boolean                                slideshowStopped            = false;

    /**
     * Keyed by hotel id; a present key can suppress the banner on small screens.
     */
    public final HashMap<String, String>          mapCache                    = new HashMap<>();

    public static final class CityEntry
    {
        public String title;
        public String code;
        public String description;

        public CityEntry(String title, String code, String description){
            this.title = title;
            this.code = code;
            this.description = description;
        }
    }

    public final Handler                          hotelRotationHandler        = new Handler(Looper.getMainLooper());
    public volatile int                           loadCounter                 = 0;

    public volatile boolean                       bannerRequested             = false;

    public final boolean openHotelSection(){
        // Data is incomplete and was filled more than six minutes ago: restart from the start page
        if (isDataIncomplete()){
            long timeNow = System.currentTimeMillis();
            // The threshold is 360000 ms. A stored start time of 0 or less means no fill was
            // recorded, and no restart happens.
            if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0 && timeNow - AppPreferences.instance.getLastTimeStartFillAppContainer() > 1000 * 60 * 6){
                // CLEAR_TOP reuses an existing start page below in the stack and drops what is
                // above it; finish() also removes this activity.
                Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoStartPageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return false;
            }
        }
        // dataReady is static, so it is shared by all instances. While it is false, the busy and
        // reload flags are reset, the screen is locked, and nothing opens.
        if (!dataReady){
            reloadRequested = false;
            busy = false;
            isLocked = true;
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return false;
        }
        if (AppPreferences.instance.getHotelId() == null){
            return false;
        }
        // Only the first call that gets this far opens the section; later calls return false while
        // the flag is set.
        if (hotelSectionOpened) return false;
        hotelSectionOpened = true;
        reloadRequested = false;
        isLocked = false;
        busy = false;
        overlayView = null;
        // Both the hotel DAO and a hotel id are required. Otherwise a 1000 ms no-info dialog is
        // shown. Sights are cached on both paths.
        if (AppData.getInstance().getHotelDAO() != null && AppPreferences.instance.hasHotelId()){
            boolean shown = false;
            String customNodeId = AppData.getInstance().getHotelDAO().getRootPageCustomNodeId();
            // A blank or whitespace-only custom node id falls back to the services list at the
            // hotel root node.
            if (customNodeId != null && !customNodeId.trim().isEmpty()){
                Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, WebActivityForHtmlCustomNode.class);
                intent.putExtra("nodeId", customNodeId);

                startActivity(intent);
                shown = true;
            }
            if (!shown){
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("nodeId", AppData.getInstance().getHotelDAO().getRootNodeId());
                openActivityByName(".hotels.HotelInfoServicesActivity", params);
            }
            AppData.getInstance().cacheSights();
            return true;
        }else{
            AppData.getInstance().cacheSights();
            showTimedDialog(1000,
                            getResources().getString(R.string.no_hotel_info));
        }
        return false;
    }

    public final void loadSlideshow()
    {
        // The flag is set before any work, so a failed or partial run is not retried while it
        // stays true.
        if (cityCardBound)
            return;

        cityCardBound = true;
        boolean slideShowPrepared = false;

        // Every "break prepare" leaves slideShowPrepared false and falls through to the
        // not-prepared branch below.
        prepare:
        try {
            if (bannerLayout == null)
                break prepare;
            bannerLayout.setVisibility(View.GONE);

            if (layoutMode != 2) {
                String hotelId = AppPreferences.instance.getHotelId();
                if (AGActionBarActivity.deviceSizeClass == 0) {
                    // On size class 0, a hotel with a cached map entry gets no banner in
                    // landscape, or when the screen is under 710 dp tall. Example: 1920 px at
                    // density 3.0 is 640 dp, so the banner is skipped.
                    if (hotelId != null && mapCache.containsKey(hotelId)) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            break prepare;
                        if (AGActionBarActivity.displayMetrics.heightPixels / AGActionBarActivity.displayMetrics.density < 710f)
                            break prepare;
                    }
                }else if (AGActionBarActivity.deviceSizeClass == 1){
                    if (hotelId != null && mapCache.containsKey(hotelId)){
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            break prepare;
                    }
                }
            }

            // preparing all city images to rotate
            cityEntries = new ArrayList<CityEntry>();
            AppDataContainer cont = AppData.getInstance().getContainer();
            try {
                Map<String, String> imageNodeIds = cont.destinationInfoDoc.imageNodeIds;
                Map<String, String> imageNodeTitles = cont.destinationInfoDoc.imageNodeTitles;
                for (Map.Entry<String, String> entry : imageNodeIds.entrySet()) {
                    String fName = entry.getValue();
                    String originalGuid = entry.getKey();
                    String guid = null;
                    // A failure on one entry skips only that entry; the remaining images are still
                    // collected.
                    try {
                        // Prefers the "-tablet.jpg" file over "-tablet.png". If neither is listed,
                        // the entry is still added with a null code.
                        if (cont.destinationInfoDoc.images.contains(originalGuid + "-tablet.jpg")) {
                            guid = originalGuid + "-tablet.jpg";
                        } else if (cont.destinationInfoDoc.images.contains(originalGuid + "-tablet.png")) {
                            guid = originalGuid + "-tablet.png";
                        }
                        String title = imageNodeTitles.get(originalGuid);
                        // Entries titled "mypersonal.guide" are dropped only once citiesLoaded is
                        // true. Entries with a null title are always kept.
                        if (title == null || !title.trim().equals("mypersonal.guide") || !citiesLoaded) {
                            // Arguments go in as given: the node value becomes title, the chosen
                            // file name becomes code, and the node title becomes description.
                            CityEntry cityEntry = new CityEntry(fName, guid, title);
                            cityEntries.add(cityEntry);
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }catch(Exception e){
                Logger.logException("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
            }

            if (cityEntries == null || cityEntries.isEmpty())
                break prepare;

            // Screen height in dp; the next line is screen width in dp.
            final float densityDpi = AGActionBarActivity.displayMetrics.heightPixels / AGActionBarActivity.displayMetrics.density;
            final float densityBridgepointDpi = AGActionBarActivity.displayMetrics.widthPixels / AGActionBarActivity.displayMetrics.density;

            int orientationType = this.getResources().getConfiguration().orientation;
            if (layoutMode == 2) {
                if (orientationType == Configuration.ORIENTATION_PORTRAIT) {
                    // Width of background image occupy 50% of width
                    bannerWidthDp = densityBridgepointDpi / 2;
                    if (this.citiesLoaded)
                        bannerWidthDp = densityBridgepointDpi;
                } else {
                    bannerWidthDp = densityDpi / 2;
                    if (this.citiesLoaded)
                        bannerWidthDp = densityDpi * 0.8f;
                }
            }else {
                // Example: a 400 dp wide class-0 screen in portrait gives 400 / 2.2 ≈ 181.8 dp. A
                // size class outside 0..2 leaves bannerWidthDp unchanged.
                if (AGActionBarActivity.deviceSizeClass == 0) {
                    if (orientationType == Configuration.ORIENTATION_PORTRAIT) {
                        bannerWidthDp = densityBridgepointDpi / 2.2f;
                    } else {
                        bannerWidthDp = densityDpi / 2.2f;
                    }
                } else if (AGActionBarActivity.deviceSizeClass == 1) {
                    if (orientationType == Configuration.ORIENTATION_PORTRAIT) {
                        bannerWidthDp = densityBridgepointDpi / 2.4f;
                    } else {
                        bannerWidthDp = densityDpi / 2.4f;
                    }
                } else if (AGActionBarActivity.deviceSizeClass == 2) {
                    if (orientationType == Configuration.ORIENTATION_PORTRAIT) {
                        bannerWidthDp = densityBridgepointDpi / 2.8f;
                    } else {
                        bannerWidthDp = densityDpi / 2.8f;
                    }
                }
            }

            try {
                // imageInterval is in seconds. If reading it throws, the previous value (initially
                // -1) is kept, and the floor below applies.
                slideIntervalMs = cont.destinationInfoDoc.imageInterval * 1000;
            } catch (Exception e) {
                Logger.logException("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
            }

            // Enforces at least 5 s between slides: an interval of 3 gives 3000 ms and is raised
            // to 5000.
            if (slideIntervalMs < 5000)
                slideIntervalMs = 5000;

            CityEntry img = cityEntries.get(0);

            AppDataContainer lcont = AppData.getInstance().getContainer();
            try {
                // Only the first entry is bound here; later entries are shown by
                // hotelRotationTask. The media URL is the stored base followed by the image code.
                if (lcont != null && lcont.cityMediaUrls != null && lcont.cityMediaUrls.containsKey(img.code)) {
                    String mediaUrl = null;
                    if (lcont.cityMediaUrls != null && lcont.cityMediaUrls.containsKey(img.code))
                        mediaUrl = lcont.cityMediaUrls.get(img.code)+img.code;

                    if (mediaUrl != null) {
                        String cap = img.description.trim();
                        String[] tokens = cap.split(" ");
                        float textSize = 0;

                        StringBuilder sb = new StringBuilder("");
                        int max = 0;
                        int ind = 0;
                        // Puts each word on its own line. ind tracks the first longest word, since
                        // ties do not replace it because of the strict comparison.
                        for(int i = 0; i < tokens.length; i++){
                            if (i > 0)
                                sb.append("\n");
                            sb.append(tokens[i].trim());
                            if (tokens[i].trim().length() > max){
                                max = tokens[i].trim().length();
                                ind = i;
                            }
                        }
                        cap = "";

                        float[] fontSizes = { 16f, 20f, 22f };
                        // Indexed by deviceSizeClass, so it must be 0, 1 or 2. Any other value
                        // throws and is caught by the outer handler.
                        textSize = fontSizes[AGActionBarActivity.deviceSizeClass];
                        // With four or more words the caption stays empty and the base font size
                        // is kept.
                        if (tokens.length < 4) {
                            cap = sb.toString();

                            float[] margins = { 32f * AGActionBarActivity.displayMetrics.density, 40f * AGActionBarActivity.displayMetrics.density, 60f * AGActionBarActivity.displayMetrics.density };
                            // Available caption width in pixels
                            int width = (int) (bannerWidthDp * AGActionBarActivity.displayMetrics.density) - (int) margins[AGActionBarActivity.deviceSizeClass];

                            float[] minSize = { 10f, 12f, 14f };
                            Paint mPaint = new Paint();
                            float scaledSizeInPixels = textSize;
                            // Shrink the font until the longest word fits or the minimum size is reached
                            for (int i = 0; i < 100; i++) {
                                scaledSizeInPixels = fontSizes[AGActionBarActivity.deviceSizeClass] - (i * 2f);
                                mPaint.setTextSize(scaledSizeInPixels * AGActionBarActivity.displayMetrics.density);
                                int wrd = (int) mPaint.measureText(tokens[ind]);
                                if (wrd > width && scaledSizeInPixels > minSize[AGActionBarActivity.deviceSizeClass]) {
                                    continue;
                                }else{
                                    textSize = scaledSizeInPixels - 1f;
                                    break;
                                }
                            }
                        }

                        Drawable resource = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(mediaUrl, cityImageSwitcher, 0, 0, this, cap, captionView, bannerLayout, textSize);
                        // The caption, its size and banner visibility are set here only when a
                        // drawable comes back immediately.
                        if (resource != null) {
                            cityImageSwitcher.setImageDrawable(resource);

                            SpannableString content = new SpannableString(cap);
                            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                            captionView.setText(content);
                            captionView.setTextSize(textSize);

                            if (bannerLayout.getVisibility() == View.GONE) {
                                bannerLayout.setVisibility(View.VISIBLE);
                                bannerLayout.invalidate();
                            }
                        }

                        if (layoutMode == 2) {
                            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                // In portrait, once cities are loaded the banner takes full weight
                                // and the bottom panel is collapsed and hidden, with a left margin
                                // of 6, 10 or 14 dp by size class. Otherwise they split 50/50.
                                if (this.citiesLoaded || (this.citiesLoaded && !this.bannerPending)) {
                                    // Hide bottom panel
                                    LinearLayout.LayoutParams bannerParams = (LinearLayout.LayoutParams) bannerLayout.getLayoutParams();
                                    bannerParams.weight = 1f;
                                    LinearLayout.LayoutParams bp = (LinearLayout.LayoutParams) bottomPanel.getLayoutParams();
                                    bp.weight = 0f;

                                    bottomPanel.setVisibility(View.GONE);

                                    float left = 6f;
                                    if (AGActionBarActivity.deviceSizeClass == 1) {
                                        left = 10f;
                                    }
                                    if (AGActionBarActivity.deviceSizeClass == 2)
                                        left = 14f;
                                    ViewGroup.LayoutParams lp = bannerLayout.getLayoutParams();
                                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                                        ((ViewGroup.MarginLayoutParams) lp).leftMargin = (int) (AGActionBarActivity.displayMetrics.density * (float) left);
                                        bannerLayout.requestLayout();
                                    }
                                } else {
                                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bannerLayout.getLayoutParams();
                                    lp.weight = 0.5f;
                                    LinearLayout.LayoutParams bp = (LinearLayout.LayoutParams) bottomPanel.getLayoutParams();
                                    bp.weight = 0.5f;
                                }
                            } else {
                                // In landscape, once cities are loaded the banner gets
                                // bannerWidthDp in pixels and the panel gets zero width. Otherwise
                                // each takes half the screen height in pixels.
                                if (this.citiesLoaded || (this.citiesLoaded && !this.bannerPending)) {
                                    bannerLayout.getLayoutParams().width = (int) (bannerWidthDp * AGActionBarActivity.displayMetrics.density);
                                    bottomPanel.getLayoutParams().width = 0;
                                    bottomPanel.setVisibility(View.GONE);
                                } else {
                                    bannerLayout.getLayoutParams().width = AGActionBarActivity.displayMetrics.heightPixels / 2;
                                    bottomPanel.getLayoutParams().width = AGActionBarActivity.displayMetrics.heightPixels / 2;
                                }
                            }

                            bannerLayout.invalidate();
                            bottomPanel.invalidate();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
            }
            captionView.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
            bannerShown = true;
            currentCityIndex = 0;
            // The rotation is scheduled only when there is more than one city. Removing first
            // keeps at most one pending task.
            if (cityEntries.size() > 1) {
                hotelRotationHandler.removeCallbacks(hotelRotationTask);
                hotelRotationHandler.postDelayed(hotelRotationTask, slideIntervalMs);
            }
            slideShowPrepared = true;
        } catch (Exception e) {
            Logger.logException("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
        }

        // When preparation failed, the bottom bar is adjusted only in layout mode 2 with cities
        // not yet loaded.
        if (! slideShowPrepared){
            if (layoutMode == 2 && !this.citiesLoaded) {
                // Show the bottom panel
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.GONE);
                    // The bar is hidden only when the hotel reports no city guide and the
                    // destination id equals this exact value. The "hide_bottom_rectangle"
                    // preference then forces it hidden regardless.
                    if (AppData.getInstance().getHotelDAO() == null || ! (AppData.getInstance().getHotelDAO().isNoCityGuide() && AppPreferences.instance.getDestinationId().equals("6013cb190c0ab3a3829adfdc"))){
                        bottomBar.setVisibility(View.VISIBLE);
                    }

                    if (AppPreferences.instance.preferences.getBoolean("hide_bottom_rectangle", false))
                        bottomBar.setVisibility(View.GONE);
                }
            }
            return;
        }

        try {
            // Show the bottom panel
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
                if (AppData.getInstance().getHotelDAO() == null || ! (AppData.getInstance().getHotelDAO().isNoCityGuide() && AppPreferences.instance.getDestinationId().equals("6013cb190c0ab3a3829adfdc"))){
                    bottomBar.setVisibility(View.VISIBLE);
                }

                if (AppPreferences.instance.preferences.getBoolean("hide_bottom_rectangle", false))
                    bottomBar.setVisibility(View.GONE);
            }

            float paddingDpi = 6f;
            if (AGActionBarActivity.deviceSizeClass == 1)
                paddingDpi = 10f;
            if (AGActionBarActivity.deviceSizeClass == 2)
                paddingDpi = 14f;
            // The banner is 70% as tall as it is wide: 181.8 dp wide gives 127.3 dp high.
            float heightDpi = bannerWidthDp * 0.7f;
            int orientation = this.getResources().getConfiguration().orientation;

            if (layoutMode != 2) {
                // Outside layout mode 2 the banner is pinned bottom-end in a FrameLayout, with the
                // same padding on all four sides.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (bannerWidthDp * AGActionBarActivity.displayMetrics.density), (int) (heightDpi * AGActionBarActivity.displayMetrics.density));
                params.gravity = Gravity.BOTTOM | Gravity.END;
                int paddingPx = (int) (paddingDpi * AGActionBarActivity.displayMetrics.density);
                params.setMargins(paddingPx, paddingPx, paddingPx, paddingPx);
                bannerLayout.setLayoutParams(params);
            }
            bannerLayout.invalidate();

            // A single city returns before the arrows are shown and before the service is bound.
            if (cityEntries.size() == 1) // only one element, no scroll needed
                return;
            // Show the arrows to rotate back and forth
            ImageView imageViewScrollLeft = (ImageView) findViewById(R.id.arrow_left);
            ImageView imageViewScrollRight = (ImageView) findViewById(R.id.arrow_right);

            imageViewScrollLeft.setVisibility(View.VISIBLE);
            imageViewScrollRight.setVisibility(View.VISIBLE);

            // String literals are interned, so every instance locks the same object.
            // bannerRequested is set before the bind attempt, so a failed bind is not retried.
            synchronized ("HotelInfoHotelAndCityEnterActivity") {
                if ( ! isServiceBound) {
                    if ( ! bannerRequested) {
                        bannerRequested = true;
                        if (bindMusicService()) {
                            isServiceBound = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
        }
    }

    /**
     * Open link @param url in Custom Tab, or with a view intent if that is not possible.
     *
     * @param url String. URL to open.
     */
    public final void openLink(String url)
    {
        boolean open = true;
        NavigationHandler navigationHandler = getNavigationHelper();
        // Custom tabs are tried only with a navigation handler in partner mode; every other case
        // uses a plain ACTION_VIEW.
        if (navigationHandler != null && isPartnerMode) {
            if ( ! url.startsWith("http")) {
                url = androidx.concurrent.futures.a_2.c("https://", url);
            }
            // Requires an active dialog and a URL the handler allows; otherwise control falls
            // through to ACTION_VIEW.
            if (activeDialog != null && navigationHandler.isAllowed(Uri.parse(url))) {
                try {
                    TabIntent.Builder builder = new TabIntent.Builder();
                    // ORing in 0xFF000000 forces an opaque toolbar; the secondary bar keeps the
                    // resource's own alpha.
                    Integer customToolbarColor = (getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border)) | 0xFF000000;
                    Integer customNavBarColor = (getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));

                    Bundle extras = new Bundle();
                    if (customToolbarColor != null)
                        extras.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", customToolbarColor);
                    if (customNavBarColor != null)
                        extras.putInt("android.support.customtabs.extra.SECONDARY_TOOLBAR_COLOR", customNavBarColor);
                    builder.colorSchemeExtras = extras;

                    builder.setShowTitle();

                    builder.setUrlBarHiding();

                    builder.setInstantAppsEnabled();

                    Intent intent = new Intent(this, HotelInfoHotelAndCityEnterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The close button reopens this activity in a new task; FLAG_IMMUTABLE is
                    // required for PendingIntents on recent Android versions.
                    PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.home_7_128);

                    builder.setCloseButton(icon, pi);

                    builder.setRemoteViews(BottomBarManager.buildRemoteViews(this, beaconScanner), BottomBarManager.getClickableIds(), BottomBarManager.createPendingIntent(this));

                    // Animation for open and close - current activity
                    builder.setStartAnimations(AGApplication.transitionAnimation);
                    builder.setExitAnimations(AGApplication.transitionAnimation);

                    androidx.lifecycle.x_2.b(HotelInfoHotelAndCityEnterActivity.this, builder.build().intent);

                    final TabIntent customTabsIntent = builder.build();

                    Uri uri = Uri.parse(url);
                    String packageName = androidx.lifecycle.x_2.e(HotelInfoHotelAndCityEnterActivity.this);

                    // With no package resolved, the page opens in the in-app WebviewActivity under
                    // "extra.url".
                    if (packageName == null) {
                        Intent webIntent = new Intent(this, WebviewActivity.class);
                        webIntent.putExtra("extra.url", uri.toString());
                        startActivity(webIntent);
                    } else {
                        customTabsIntent.intent.setPackage(packageName);
                        customTabsIntent.launchUrl(this, uri);
                    }
                    // Cleared only after a successful launch, so any exception above still falls
                    // back to ACTION_VIEW.
                    open = false;
                } catch (Exception e) {
                    Logger.logException("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
                }
            }
        }
        if (open) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
