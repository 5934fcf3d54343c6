/*
 * Base activity that every screen extends. It holds static display values, which onCreate
 * refreshes, and instance flags and helpers that subclasses set and call. Navigation goes through
 * openActivity, which resolves a class name relative to this package and copies a parameter map
 * into extras; openNode and openOffersNode choose that name from content nodes. A background
 * source travels from setBackgroundNodeParams, through the backgroundNodeId extra, to
 * setActivityBackground and applyBackground, which onPostCreate runs unless the subclass already
 * did. Further helpers bind a custom tabs service, request permissions with a one-shot listener,
 * drive the background music button and launch the camera.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import java.io.Serializable;
import java.util.Map;
import android.view.View;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.mtg.model.misc.DownloadPartnerInfo;

import app.prefs.AppPreferences;
import app.ui.listeners.RemoteViewState;

import logging.Logger;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.audioguide.spb.R;

/** The base of every screen: the display's size class and metrics, toasts and the tap animation. */
public class AGActionBarActivity extends AppCompatActivity implements com.cyrotia.audioguide.ui.activities.customtab.ClickTracker {

    /** 0 phone, 1 small tablet, 2 large tablet: an index into the size arrays. */
    public static int deviceSizeClass;
    /**
     * Replaced by every onCreate with the current screen's metrics, so it always reflects the last
     * screen created.
     */
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * One shared animation, fading to half opacity; every view that starts it uses the same
     * instance.
     */
    public static final AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.5f);

    static {
        // The fade lasts 150 ms.
        alphaAnimation.setDuration(150);
    }

    /**
     * Uses the application context, so static helpers and non-UI code can call it without an
     * activity.
     */
    public static void showToast(String text) {
        Toast.makeText(AGApplication.appContext, text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static, so each new screen overwrites it for all the others.
        displayMetrics = getResources().getDisplayMetrics();
        int smallestDp = getResources().getConfiguration().smallestScreenWidthDp;
        // Example: smallestScreenWidthDp 411 gives 0, 600 gives 1 and 720 or more gives 2. The
        // smallest width ignores orientation, so rotating the device keeps the class.
        deviceSizeClass = smallestDp >= 720 ? 2 : smallestDp >= 600 ? 1 : 0;
    }

    /** Set by the showMenu extra: the screen was opened from the menu. */
    public boolean isLoading;
    public boolean isLoading2;
    public ServiceListFragment serviceListFragment;
    public boolean hasServiceList = true;

    public void updateToolbar(String title) {
        // Falls back to the activity's own title when the layout has no support action bar.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
        else setTitle(title);
    }

    public void hideServiceList() {
        // Only the fragment's root view is hidden; the fragment stays attached, and the call does
        // nothing before its view exists.
        if (serviceListFragment != null && serviceListFragment.getView() != null) {
            serviceListFragment.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Opens the screen named relative to this package (".hotels.HotelInfoPOIActivity"), with the
     * params as the intent's extras.
     */
    public void openActivity(String name, Map<String, Object> params) {
        try {
            // The class name is this class's package plus name, so name must start with a dot.
            // Example: ".hotels.HotelInfoPOIActivity" resolves to
            // com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIActivity.
            Intent intent = new Intent(this, Class.forName(AGActionBarActivity.class.getPackage().getName() + name));
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    Object value = entry.getValue();
                    // Boolean, Integer, Long and Double are Serializable too, so they must be
                    // tested before the Serializable branch to land as primitive extras. Null
                    // values and values of any other type are skipped without notice.
                    if (value instanceof String) intent.putExtra(entry.getKey(), (String) value);
                    else if (value instanceof Boolean) intent.putExtra(entry.getKey(), (Boolean) value);
                    else if (value instanceof Integer) intent.putExtra(entry.getKey(), (Integer) value);
                    else if (value instanceof Long) intent.putExtra(entry.getKey(), (Long) value);
                    else if (value instanceof Double) intent.putExtra(entry.getKey(), (Double) value);
                    else if (value instanceof Serializable) intent.putExtra(entry.getKey(), (Serializable) value);
                }
            }
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            // An unknown class is only logged, and no screen opens.
            Logger.error("AGActionBarActivity", "Exception!!!", e);
        }
    }

    /**
     * Adds the partners of the download history to the stored partnersData map, leaving out those
     * the user removed, and returns it. A value is name@@language@@password@@image@@load time@@
     * destination id@@app language@@start page view type@@start page image size.
     */
    public static Map<String, String> buildPartnersData(QRResponseDataHolder holder) {
        // Starts from the stored map, so partners already there and not in the history are kept,
        // and entries in the history overwrite theirs.
        Map<String, String> partners = AppPreferences.instance.getStringMap("partnersData");
        Map<String, String> removed = AppPreferences.instance.getStringMap("removedPartners");
        if (holder != null && holder.getDownloadPartnerHistory() != null) {
            for (DownloadPartnerInfo info : holder.getDownloadPartnerHistory()) {
                // Entries without a hotel id, and those the user removed, are left out.
                if (info.hotelId == null || removed.containsKey(info.hotelId)) continue;
                // Example: name Grand, language en, password p, image a.png, destination d1, app
                // language de, view type 1 and image size 2 give
                // "Grand@@en@@p@@a.png@@<loadDate>@@d1@@de@@1@@2". The seventh field is the app's
                // current language, not the partner's.
                partners.put(info.hotelId, info.hotelName + "@@" + info.hotelLanguage + "@@" + info.hotelPassword + "@@"
                        + info.hotelImage + "@@" + info.loadDate + "@@" + info.hotelDestinationId + "@@"
                        + AppPreferences.instance.getCurrentLanguage() + "@@" + info.hotelStartpageViewType + "@@"
                        + info.hotelStartpageImageSize);
            }
        }
        // Saved, and flagged as updated, even when holder is null and nothing changed.
        AppPreferences.instance.setMap(partners, "partnersData");
        AppPreferences.instance.setPartnersListUpdated(true);
        return partners;
    }

    /** Whether the user lets the app notify, and has not silenced the channel with this id. */
    public static boolean areNotificationsEnabled(Context context, String channelId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // A channel that doesn't exist yet counts as enabled; only one whose importance is set to
        // none counts as silenced.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** The app's spacing unit: 10 dp in pixels. */
    public static int dpSizePixels = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
    /** The screen's object has a place on the map: the show-on-map button is shown. */
    public boolean isRegistered;
    public boolean cacheEnabled;
    public boolean isSearchItem;
    public String nodeId;

    public void adjustShowOnMapButton() {
        View button = findViewById(R.id.buttonShowOnMapCV);
        // isRegistered must be set before this is called; a layout without the button is left
        // alone.
        if (button != null) button.setVisibility(isRegistered ? View.VISIBLE : View.GONE);
    }

    /** The city's logo as the screen's background, when the city has one. */
    public Drawable loadCityLogo() {
        DestinationDAO destination = AppData.getInstance().getDestination();
        String[] logo = destination == null ? null : destination.getLogo();
        // Only the first logo name is used; a missing destination, a null array or an empty array
        // gives null.
        return logo == null || logo.length == 0 ? null : AppData.getInstance().getImageByName(logo[0]);
    }

    /** The screen's POI may be listened to: its play button shows. */
    public boolean isFirstRun;
    /** The partner lets its visitors play audio (AppData.isShowPlay). */
    public boolean showPlay;
    /** The screen whose views this one's parts use. */
    public android.app.Activity parentActivity;
    /** The line with the screen's title above its content: the layout's selectedTags view. */
    public android.widget.TextView selectedTagsView;
    /** The screen's list dialog, while it shows. */
    public FirstDialog firstDialog;

    @Override
    public void onContentChanged() {
        // Runs after every setContentView, so selectedTagsView follows the current layout and is
        // null when that layout has no selectedTags view.
        super.onContentChanged();
        selectedTagsView = findViewById(com.cyrotia.audioguide.spb.R.id.selectedTags);
    }

    /** One icon for each tag image, with the tag's name as its description, in the given size. */
    public java.util.List<android.widget.ImageView> createThumbnailViews(android.widget.LinearLayout.LayoutParams params,
                                                                        java.util.List<com.cyrotia.mtg.model.mobile.ILabelledImage> images) {
        java.util.List<android.widget.ImageView> views = new java.util.ArrayList<>();
        // Null images give an empty list, never null.
        if (images == null) return views;
        for (com.cyrotia.mtg.model.mobile.ILabelledImage image : images) {
            android.widget.ImageView view = new android.widget.ImageView(this);
            // The same params object is given to every view, so changing it later changes them
            // all.
            view.setLayoutParams(params);
            view.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            view.setContentDescription(image.getName());
            android.graphics.drawable.Drawable icon = com.cyrotia.audioguide.data.AppData.getInstance().getImageByName(image.getImg(), view);
            // When no drawable comes back, the view stays empty but is still added.
            if (icon != null) view.setImageDrawable(icon);
            views.add(view);
        }
        return views;
    }

    /** Set just before this screen opens another of the app, so that onPause leaves the music alone. */
    public boolean isPlaying;
    /** The custom tabs service is bound (bindMusicService). */
    public boolean isServiceBound;
    /** Which layout variant the screen shows: 0 partner (hotel), 1 city, 2 information page. */
    public int layoutMode;
    /** The browser took the custom tabs warm-up: links may open as custom tabs. */
    public boolean isPartnerMode;
    /** The custom tabs client, once the service is connected; null before and without a browser. */
    public CustomTabsClient activeDialog;
    /** The state of the custom tab's bottom bar; while null the bar shows the items of its layout. */
    public RemoteViewState beaconScanner;
    private CustomTabsSession customTabSession;
    private CustomTabsServiceConnection customTabsConnection;

    /** The session that links open in as custom tabs, null until the service is connected. */
    public CustomTabsSession getCustomTabSession() {
        return customTabSession;
    }

    /**
     * Binds the browser's custom tabs service, so that links in the screen's text open fast in a
     * custom tab. False when no browser offers the service.
     */
    public boolean bindMusicService() {
        // With a null package list, getPackageName picks a browser that supports custom tabs; when
        // none does, nothing is bound and false is returned.
        String packageName = CustomTabsClient.getPackageName(this, null);
        if (packageName == null) return false;
        // The connection is kept in a field so that unbindMusicService can unbind exactly this
        // one.
        customTabsConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                activeDialog = client;
                // The result of warmup is stored as isPartnerMode.
                isPartnerMode = client.warmup(0);
                customTabSession = client.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // All three are cleared on disconnect, so links stop using a session whose service
                // is gone.
                activeDialog = null;
                customTabSession = null;
                isPartnerMode = false;
            }
        };
        // Returns whether binding started; the client and session arrive later in
        // onCustomTabsServiceConnected.
        return CustomTabsClient.bindCustomTabsService(this, packageName, customTabsConnection);
    }

    public void unbindMusicService() {
        // The connection is nulled after unbinding, so a second call does not unbind it twice;
        // unbindService throws for a connection that is not registered.
        if (customTabsConnection != null) {
            unbindService(customTabsConnection);
            customTabsConnection = null;
        }
        activeDialog = null;
        customTabSession = null;
        isServiceBound = false;
    }

    /** Back to the partner's or city's home screen, closing the screens above it. */
    public void goHome(View view) {
        // Set before starting the home screen.
        isPlaying = true;
        Intent intent = new Intent().setClassName(this, AGActionBarActivity.class.getPackage().getName() + ".hotels.HotelInfoHotelAndCityEnterActivity");
        // With CLEAR_TOP, an existing home screen in the task is brought forward and the screens
        // above it are closed; finish() closes this one in any case.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** The title is the action bar's, which fits its text itself; kept for the screens that set a long title. */
    public void updateTitleSize() {
    }
    public boolean featureEnabled;

    private com.cyrotia.audioguide.data.permission.PermissionRequestListener permissionListener;

    /** Asks for the permissions not yet granted, then tells the listener; at once when all are granted. */
    public void requestPermissionsWithListener(String[] permissions, com.cyrotia.audioguide.data.permission.PermissionRequestListener listener) {
        // Only permissions not yet granted are asked for; an empty array counts as all granted.
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // Called synchronously, with no system dialog, when nothing is missing.
            listener.onPermissionsGranted();
            return;
        }
        // Only one listener is kept; a second request before the first answer replaces it.
        permissionListener = listener;
        androidx.core.app.ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
    }

    private static final int PERMISSIONS_REQUEST = 0x5e1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results carrying any other request code are ignored, as are results when no request is
        // waiting.
        if (requestCode != PERMISSIONS_REQUEST || permissionListener == null) return;
        com.cyrotia.audioguide.data.permission.PermissionRequestListener listener = permissionListener;
        // Cleared before the callback, so a new request made from inside the listener keeps its
        // own listener.
        permissionListener = null;
        for (int result : grantResults) {
            // One denial is enough. Example: two permissions answered [GRANTED, DENIED] call
            // onPermissionsDenied.
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionsDenied();
                return;
            }
        }
        // An empty result array, as when the request was interrupted, counts as denied.
        if (grantResults.length > 0) listener.onPermissionsGranted();
        else listener.onPermissionsDenied();
    }

    /**
     * The partner's context values call for its alternative content (partnersInAlterMode
     * "state_1"): the container shows it from now on. False without content.
     */
    public static boolean activatePartnerMode() {
        return setAlterMode(true);
    }

    /** Back from the alternative content to the partner's own ("state_3"). */
    public static boolean applyPartnerHotel() {
        return setAlterMode(false);
    }

    private static boolean setAlterMode(boolean alter) {
        com.cyrotia.audioguide.json.AppDataContainer container = com.cyrotia.audioguide.data.AppData.getInstance().getContainer();
        // Without a container or its hotelDAO, the flag stays as it was and false is returned.
        if (container == null || container.hotelDAO == null) return false;
        // Only the flag changes here; nothing in this method redraws a screen.
        container.isAlterModeForPartner = alter;
        return true;
    }

    /** The content is refilled now (bases refreshed at once), then as often as before. */
    public static void checkAppDataUpdate() {
        com.cyrotia.audioguide.data.AppData.getInstance().clearAppDataUpdateHandler();
        // The pending update is cleared first, and then a new cycle is started.
        com.cyrotia.audioguide.data.AppData.getInstance().startAppDataUpdate();
    }
    /** How a grid lays out: its columns and the width of one item in px. */
    public static class ColumnConfig {
        public int columnCount;
        public float itemWidth;
    }

    /** The node this screen shows, when it shows one. */
    public String currentNodeId;
    /** uptimeMillis of the last accepted tap, for the screens that drop quick repeats. */
    public long lastClickTime;

    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission that is not granted; an empty array gives true.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
    /** The screen is in the foreground and its data is ready. */
    public boolean active;
    /** An action of the screen is under way. */
    public boolean actionFlag;


    /** A message with an OK button. */
    public void showInfoDialog(String message) {
        // The info dialog has no title, and its OK button gets no listener of its own.
        dialogs.DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this, null, message, getString(android.R.string.ok), null).show();
    }

    public boolean flagEnabled;
    /** Size and margin of a list's icons, handed to the chat lists' adapter. */
    public float PX_ICON_SIZE;
    public float iconMargin;

    /** A download under way is to stop. */
    public boolean rejectCurrentDownload;
    public boolean optionsFlag;
    /** The invited members of a room changed while its profile was open. */
    public boolean invitedMembersWereChanged;
    /** The toolbar shows the unread chat sign. */
    public boolean showChatIndicator;

    /** The gap between the items of a grid: the spacing unit. */
    public static int gridSpacing = dpSizePixels;
    /**
     * Opens the node's screen: the one the node names, else the app's browser for an HREF link,
     * the information screen for an INFO node and the services list for the others. False when
     * that screen is not in the app.
     */
    public boolean openNode(com.cyrotia.mtg.model.hotel.Node node) {
        // Example: a node with no class name whose link activity is HREF with an href opens
        // .WebActivity with key_url; an INFO node opens the information screen, and any other node
        // opens the services list.
        if (node == null) return false;
        String name = node.getActivityClassName();
        java.util.Map<String, Object> link = node.getLink() == null ? null : node.getLink().getParams();
        if (name == null && link != null && link.get("href") != null && "HREF".equals(node.getLink().getActivity())) {
            name = ".WebActivity";
        }
        if (name == null) {
            name = com.cyrotia.mtg.model.hotel.IHotelNode.NODE_TYPE.INFO.name().equals(node.getType())
                    ? ".hotels.HotelInfoInformationActivity" : ".hotels.HotelInfoServicesActivity";
        }
        try {
            // The class is checked before any parameters are built, so a name not in the app
            // returns false without opening anything.
            Class.forName(AGActionBarActivity.class.getPackage().getName() + name);
        } catch (ClassNotFoundException e) {
            return false;
        }
        java.util.HashMap<String, Object> params = new java.util.HashMap<>();
        // The node's params are copied first, so the nodeId put next overrides any nodeId they
        // carry.
        if (node.getParams() != null) params.putAll(node.getParams());
        params.put("nodeId", node.getId());
        // The href is turned into a string by concatenation, whatever type the link holds. key_url
        // is also added when the node itself names .WebActivity.
        if (name.equals(".WebActivity") && link != null && link.get("href") != null) params.put("key_url", "" + link.get("href"));
        openActivity(name, params);
        return true;
    }

    /** Opens the partner's offers (the children of its offers node) in the offers grid. */
    public boolean openOffersNode() {
        // False when the offers root id names no node.
        com.cyrotia.mtg.model.hotel.Node offers = AppData.getInstance().getNodeById(AppData.getInstance().getOffersRootNodeId());
        if (offers == null) return false;
        // The node is registered with ItemRepository before the grid opens, and only its id
        // travels in the intent.
        repository.ItemRepository.getInstance().register(offers);
        java.util.HashMap<String, Object> params = new java.util.HashMap<>();
        params.put("nodeId", offers.getId());
        openActivity(".hotels.HotelInfoAdvertisementsGridActivity", params);
        return true;
    }

    /** The screens opened for the node show it as their background. */
    public void setBackgroundNodeParams(com.cyrotia.mtg.model.hotel.Node node) {
        // Changes the node's own params map, and only when it has one. openNode copies those
        // params into extras, where setActivityBackground reads backgroundNodeId in the next
        // screen.
        if (node.getParams() != null) node.getParams().put("backgroundNodeId", node.getId());
    }

    /** The node whose background this screen shows (the opener's "backgroundNodeId"), when it is not its own. */
    public String backgroundNodeId;
    /** The background image is being loaded straight into the background view. */
    public boolean backgroundRequested;
    public boolean backgroundSet;
    /** The screen shows a background image at all. */
    public boolean backgroundEnabled = true;
    /**
     * Set by applyBackground, so onPostCreate skips a second application when a subclass already
     * applied the background in onCreate.
     */
    private boolean backgroundApplied;

    /** The screen's background: the city's by default; the screens with their own override it. */
    public Drawable getBackgroundDrawable() {
        // getDrawable2 calls this, and this calls loadCityLogo; a subclass can override either
        // level.
        return loadCityLogo();
    }

    /** The background under the DrawableProvider name: the screens that provide one override this instead. */
    public Drawable getDrawable2() {
        return getBackgroundDrawable();
    }

    /** The screen takes its background source from the screen that opened it. */
    public void setActivityBackground() {
        // A missing extra leaves backgroundNodeId as it was.
        if (getIntent() != null && getIntent().getStringExtra("backgroundNodeId") != null) {
            backgroundNodeId = getIntent().getStringExtra("backgroundNodeId");
        }
    }

    /**
     * Shows the screen's background in its activityBackground view. A null drawable leaves the
     * view to the loader that was handed it.
     */
    public void applyBackground() {
        // Set before the view lookup, so even a layout without the view counts as applied.
        backgroundApplied = true;
        android.widget.ImageView view = findViewById(R.id.activityBackground);
        if (view == null) return;
        Drawable drawable = getDrawable2();
        // A null drawable leaves the view's current image in place.
        if (drawable != null) view.setImageDrawable(drawable);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onStart, so only screens that neither applied a
        // background themselves nor lack the activityBackground view get it here.
        if (!backgroundApplied && findViewById(R.id.activityBackground) != null) {
            setActivityBackground();
            applyBackground();
        }
    }

    public boolean hasBackgroundHorizontal(com.cyrotia.mtg.model.hotel.Node node) {
        // True only for a non-null, non-empty array; the same holds for the vertical check below.
        return node != null && node.getBgHorizontal() != null && node.getBgHorizontal().length > 0;
    }

    public boolean hasVerticalBackground(com.cyrotia.mtg.model.hotel.Node node) {
        return node != null && node.getBgVertical() != null && node.getBgVertical().length > 0;
    }

    /** The gallery colours of a node that names none. */
    public String getDefaultBgColor() {
        return "#FFFFFF";
    }

    public String getDefaultFontColor() {
        return "#000000";
    }

    public String getDefaultGradientColor() {
        return "#BB606060";
    }

    /** The screen's title line: its own header where the layout has one, else a detached view (the action bar holds the title). */
    public android.widget.TextView getTitleView() {
        android.widget.TextView header = findViewById(R.id.textHeader);
        // The fallback view is never attached, so text set on it never shows, but callers need no
        // null check.
        return header != null ? header : new android.widget.TextView(this);
    }

    /** The partner's POI "poi" has tracks: they play as the partner's background music. */
    public boolean hasBackgroundMusic;
    /** Cleared by the information page when its node's link shares it (shareWith). */
    public boolean isFirstRun2 = true;

    /** Starts the tracks of the partner's POI "poi" as background music. */
    public void startBackgroundMusic() {
        poi.PoiItem item = AppData.getInstance().getPoiById("poi");
        // Nothing starts when POI "poi" is missing or the controller refuses its files; the flag
        // is then left as it was.
        if (item != null && audio.BackgroundMusicController.getInstance().start(item.getAudioFiles())) {
            AppData.getInstance().setBackroundMusicPlaying(true);
        }
        // The button is redrawn whether or not the music started.
        updatePlayButton();
    }

    /** Pauses the partner's background music while it plays, else lets it play on. */
    public void toggleBackgroundMusic() {
        boolean playing = AppData.getInstance().isBackroundMusicPlaying();
        if (playing) audio.BackgroundMusicController.getInstance().pause();
        else audio.BackgroundMusicController.getInstance().resume();
        // The flag is inverted after the call, so it mirrors the state just set.
        AppData.getInstance().setBackroundMusicPlaying(!playing);
    }

    /**
     * The play button (R.id.playLL) shows while the partner has music, as pause while it plays;
     * a tap pauses or resumes it, and a pause by hand keeps it from starting again by itself.
     */
    public void updatePlayButton() {
        android.view.ViewGroup play = findViewById(R.id.playLL);
        if (play == null) return;
        // Visibility follows AppData.isShowPlay, not hasBackgroundMusic.
        play.setVisibility(AppData.getInstance().isShowPlay() ? View.VISIBLE : View.GONE);
        // An ImageView is added on the first call to an empty container. The container's first
        // child must be an ImageView, because the cast below relies on it.
        if (play.getChildCount() == 0) play.addView(new android.widget.ImageView(this));
        ((android.widget.ImageView) play.getChildAt(0)).setImageResource(AppData.getInstance().isBackroundMusicPlaying()
                ? R.drawable.ic_pause_24px_wrapper : R.drawable.ic_play_arrow_24px_wrapper);
        // The listener is replaced on every call, so the container keeps exactly one.
        play.setOnClickListener(v -> {
            // Example: a tap while the music plays sets stoppedByFinger to true, pauses the music,
            // clears the flag and redraws the play icon; a tap while paused sets it to false and
            // resumes.
            AppData.getInstance().setStoppedByFinger(AppData.getInstance().isBackroundMusicPlaying());
            if (audio.BackgroundMusicController.getInstance().isActive()) {
                toggleBackgroundMusic();
                updatePlayButton();
            } else {
                // When the controller is inactive, a tap starts the music from the POI instead of
                // toggling it.
                startBackgroundMusic();
            }
        });
    }


    /** The font files that an HTML page names (url(...) of .ttf/.otf/.woff) are fetched from the configured backend. */
    public static String fixFontUrls(String html) {
        // Example: url('<host>/f.woff2') matches, with group 1 the single quote and group 2 the
        // address, and becomes url('<routed address>'). An unquoted url(...) matches with an empty
        // group 1. Mismatched quotes don't match, because \1 must repeat the opening quote, and an
        // address with a query after the extension is left untouched.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("url\\((['\"]?)(https?://[^'\")]+\\.(?:ttf|otf|woff2?))\\1\\)").matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps any $ or \ in the routed address literal instead of reading
            // them as group references.
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(
                    "url(" + m.group(1) + com.cyrotia.utils.hotels.HttpRequestHelper.route(m.group(2)) + m.group(1) + ")"));
        }
        // appendTail copies the text after the last match, so HTML without font urls comes back
        // unchanged.
        m.appendTail(out);
        return out.toString();
    }

    /**
     * The screen's bottom toolbar (R.id.bottom_toolbar, where its layout has one) shows when the
     * user has partners: those given, else the stored partnersData.
     */
    public void updateBottomToolbar(Map<String, String> partnersData) {
        View toolbar = findViewById(R.id.bottom_toolbar);
        if (toolbar == null) return;
        // Passing the map that buildPartnersData returned avoids reading the preferences again.
        if (partnersData == null) partnersData = AppPreferences.instance.getStringMap("partnersData");
        // An empty map hides the toolbar; any partner shows it.
        toolbar.setVisibility(partnersData.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The location permissions that the map and the media listeners ask for. */
    public static final String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /** A message that closes itself after the given milliseconds. */
    public void showTimedDialog(long millis, String message) {
        // The dialog has an empty title and no button, so it closes only through the timer or the
        // user.
        final android.app.Dialog shown = dialogs.DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this, "", message, null, null);
        shown.show();
        // Posted on the main looper; the check avoids dismissing a dialog the user already closed.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (shown.isShowing()) shown.dismiss();
        }, millis);
    }

    /** A spinning wait message with no button; the caller dismisses it. */
    public android.app.Dialog showWaitDialog(String message) {
        // Indeterminate and not cancelable; the returned dialog is the only handle for dismissing
        // it.
        return android.app.ProgressDialog.show(this, null, message, true);
    }

    /** The Uri stored for the video camera before it is launched; its result reads it. */
    public android.net.Uri dataUri;

    /** Cleared when the camera's result has been handled. */
    public static boolean audioPermissionPending;

    /** The popup menu on screen (the language list); its item listener redraws it. */
    public app.hotels.filter.ChatPopupMenu helper;

    /** Shows or hides the screen's unread-news sign (TaskRunnable 2). */
    public static void refreshUnreadSign(AGActionBarActivity activity) {
        // run() is called directly, so the task runs on the caller's thread, not on a new one.
        new app.tasks.TaskRunnable(activity, 2).run();
    }

    /** The camera's answer for a comment: ResultCallbacks 0 hands the media at dataUri on. */
    public final androidx.activity.result.ActivityResultLauncher<Intent> mediaCaptureLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new app.listeners.ResultCallbacks(this, 0));

    public void capturePhoto() {
        startCapture(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, ".jpg");
    }

    public void startVideoCapture() {
        startCapture(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, ".mp4");
    }

    /** Starts the camera app on a new file of the comments folder; dataUri keeps it for the answer. */
    public void startCapture(String action, String extension) {
        try {
            // The file is <current millis><extension> in the comments folder of the storage path.
            // Example: ".jpg" gives a file named <millis>.jpg.
            java.io.File file = new java.io.File(utils.NetworkUtils.getStoragePath() + "/comments", System.currentTimeMillis() + extension);
            // The folder is created first, so the camera app can write the file.
            file.getParentFile().mkdirs();
            // The authority is the package name plus .fileprovider. It must match a FileProvider
            // declared for the app, or getUriForFile throws and the toast below shows.
            dataUri = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            // Set before launching, so the result callback finds it raised.
            audioPermissionPending = true;
            // The write grant lets the camera app write through the content Uri it receives.
            mediaCaptureLauncher.launch(new Intent(action).putExtra(android.provider.MediaStore.EXTRA_OUTPUT, dataUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception e) {
            // Any failure while making the file, the Uri or the launch only logs and shows a
            // toast.
            Logger.error("AGActionBarActivity", "Exception!!!", e);
            showToast(getString(R.string.something_went_wrong));
        }
    }

    /** Opens the device's sound recorder. */
    public void showSoundRecorder(Context context) {
        try {
            // When no recorder app exists, the toast below shows instead.
            context.startActivity(new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION));
        } catch (android.content.ActivityNotFoundException e) {
            showToast(context.getString(R.string.something_went_wrong));
        }
    }

    /** Opens a link in the browser. */
    public void openLink(String url) {
        if (!url.startsWith("http")) url = "https://" + url;
        try {
            // When no app can view the link, the toast below shows instead.
            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            showToast(getString(R.string.something_went_wrong));
        }
    }

    /** Makes the language the app's, the partner's and the destination's. */
    public void setLanguage(String language) {
        // One language becomes the app's, the partner's and the destination's alike.
        AppPreferences.instance.setLanguage(language);
        AppPreferences.instance.setHotelLanguage(language);
        AppPreferences.instance.setDestinationLanguage(language);
    }

    /** A tap on the custom tab's bottom bar opens another screen of the app: the music stays. */
    @Override
    public void trackClick() {
        // Marks the coming leave of the screen as in-app navigation.
        isPlaying = true;
    }

    /** The screen in front is the one the custom tab's bottom bar acts for. */
    @Override
    protected void onResume() {
        super.onResume();
        // A weak reference, so the holder doesn't keep a closed screen alive; each resumed screen
        // overwrites it.
        com.cyrotia.audioguide.ui.activities.customtab.ActivityHolder.currentActivityRef = new java.lang.ref.WeakReference<>(this);
    }

    /** The screen's beacon bar (R.id.beaconLL), shown by BeaconLayoutTask. */
    public View beaconLayout;

    /** The filter panel's base padding: one dp size unit. */
    public static int basePadding = dpSizePixels;
}
