package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import audio.BackgroundMusicController;
import audio.PlaybackManager;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.download.IDownload;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.json.PoiDocWrapper;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiViewType;
import dialogs.DialogFactory;
import eventbus.EventBus;
import events.NavigationEvent;
import items.PoiItem;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import app.listeners.ActivityInstallClickListener;
import app.listeners.PlaceholderClickListenerGroup;
import app.listeners.PlaceholderClickListenerSet;
import log.Logger;
import app.prefs.AppPreferences;
import repository.ItemRepository;
import speech.tts.TtsChecker;
import app.tasks.UiActionTask;
import util.NetworkUtils;

public class HotelInfoHotelAndCityEnterActivity extends BaseHotelActivity implements ViewSwitcher.ViewFactory {

    public static boolean dataReady = true;

    public String selectedHotelId;
    public TextView cityTextView;

    public ImageSwitcher backgroundSwitcher;
    public ImageSwitcher cityImageSwitcher;
    public ImageView overlayImageView;
    public FrameLayout contentFrame;
    public Calendar calendar;
    public Animation fadeAnimation;
    public boolean containLayout;
    public ArrayList<Node> hotelNodes;
    public ArrayList<CityEntry> cityEntries;
    public boolean screenInitialized;

    public boolean cityCacheRequested = false;

    public boolean servicesOpening = false;
    public boolean cityImageLoading = false;
    public boolean isAutoRotating = false;
    public int currentImageIndex = 0;
    public int currentCityIndex = 0;
    public int cityCycleIndex = -1;
    public boolean slideshowActive = false;
    public boolean bannerShown = false;

    public final HashMap<String, String> mapCache = new HashMap<>();
    public final Handler slideshowHandler = new Handler(Looper.getMainLooper());
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile int loadCounter = 0;

    /**
     * Returns false only when the permission dialog is shown; every other path returns true.
     */
    public final boolean checkPushNotificationPermission() {
        if (AppPreferences.instance.getHotelId() != null && AppData.getInstance().getHotelDAO() != null
                && AppData.getInstance().getHotelDAO().isPushEnabled()) {
            String hotelId = AppPreferences.instance.getHotelId();
            // Ask only when online and the hotel is in neither the disabled nor the enabled list.
            if (!AppPreferences.instance.getDisPushOwners().contains(hotelId) && !AppPreferences.instance.getEnPushOwners().contains(hotelId) && NetworkUtils.isOnline()) {
                // Hotels in the must-be list are enabled without asking.
                if (AppPreferences.instance.getMustBePushOwners().contains(hotelId)) {
                    FirebaseService.enablePushNotifications();
                    return true;
                } else {
                    String s = getString(R.string.receive_notifications_question) + " " + AppPreferences.instance.getHotelName();
                    DialogFactory.DialogBuilders.instance.showDialog(this, "", s,
                            getString(R.string.answer_yes),
                            getString(R.string.answer_no),
                            new HotelInfoPushPermissionClickListener(this),
                            new ClearHotelDataClickListener(this),
                            R.layout.alert_dialog_3).show();
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean handleCommandLink() {
        try {
            // The stored page id has the form kind:id, with an optional :key:value for "class". A
            // string too short for the index used throws and is caught below, so the method
            // returns false.
            String[] lastPageId = AppPreferences.instance.getLastPageId().split(":");
            switch (lastPageId[0]) {
                case "node":
                    // This id is not a stored node and is opened through openOffersNode.
                    if (lastPageId[1].equals("offers_generated_node")) {
                        if (openOffersNode())
                            return true;
                    } else {
                        Node node = AppData.getInstance().getNodeById(lastPageId[1]);
                        if (node != null) {
                            openNode(node);
                            return true;
                        }
                    }
                    break;

                case "class":
                    HashMap<String, Object> params = new HashMap<>();
                    // Only a four-part id carries a parameter. "true" and "false" become Booleans
                    // and anything else stays a String, so "class:X:flag:true" gives {flag=true}.
                    if (lastPageId.length == 4) {
                        if (lastPageId[3].equals("true"))
                            params.put(lastPageId[2], true);
                        else if (lastPageId[3].equals("false"))
                            params.put(lastPageId[2], false);
                        else
                            params.put(lastPageId[2], lastPageId[3]);
                    }
                    openHotelActivity(lastPageId[1], params);
                    return true;

                case "poi":
                    Bundle bundle = new Bundle();
                    PoiItem poi = AppData.getInstance().getPoiById(lastPageId[1]);
                    if (poi != null) {
                        Intent intent;
                        // Business POIs get their own screen; a null view type falls back to the
                        // normal one.
                        if (poi.getViewType() != null && poi.getViewType().equals(PoiViewType.business))
                            intent = new Intent(this, HotelInfoPOIBusinessActivity.class);
                        else
                            intent = new Intent(this, HotelInfoPOIActivity.class);
                        bundle.putString("activityTitle", poi.getTitle());
                        bundle.putString("poiId", lastPageId[1]);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        return true;
                    }
                    break;

                case "service":
                    if (this.openNodeLink(lastPageId[1], this))
                        return true;
                    break;

                case "poionmap":
                    bundle = new Bundle();
                    bundle.putBoolean("my_points_key", true);
                    // Only POIs in the user's favourites open on the map, with route id 0.
                    if (FavoritesHelper.isUserFavorite(lastPageId[1])) {
                        bundle.putString("poiId", lastPageId[1]);
                        bundle.putInt("key_route_id", 0);
                        Intent intent = new Intent(this, FastMapActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        return true;
                    }
            }
        } catch (Exception e) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
        return false;
    }

    public final void checkStorageAndCacheCity(String partnerHotelId) {
        // Free space and media size are both in MiB (bytes / 1048576). For example, 524288000 free
        // bytes gives 500.
        long freeSpace = (int) (new File(NetworkUtils.getCachePath()).getFreeSpace() / 1048576.0F);
        // Fallback of 200 MiB, used when the container or its destination data throws while
        // reading the media size.
        long mediaSize = 200;
        try {
            mediaSize = (int) (AppData.getInstance().getContainer().destinationDAO.getMediaSize() / 1048576.0F);
        } catch (Exception ignored) {
        }
        long spaceLeft = freeSpace - mediaSize;
        // At least 20 MiB must remain after the media is counted. For example, 500 free minus 200
        // media leaves 300, which starts caching; 210 minus 200 leaves 10, which shows the memory
        // dialog.
        if (spaceLeft >= 20) {
            HashMap<String, String> mapCityCaching = (HashMap<String, String>) AppPreferences.instance.getStringMap("citiesViewMode");
            // Normalises the stored progress for this id. A missing or non-integer value becomes
            // "0"; parseInt only validates and its result is unused.
            try {
                if (mapCityCaching.get(partnerHotelId) == null)
                    mapCityCaching.put(partnerHotelId, "0");
                else
                    Integer.parseInt(mapCityCaching.get(partnerHotelId));
            } catch (Exception ignored) {
                mapCityCaching.put(partnerHotelId, "0");
            }
            AppPreferences.instance.setMap(mapCityCaching, "citiesViewMode");
            String progress = mapCityCaching.get(partnerHotelId);
            citiesIcon.setImageResource(R.drawable.cancel);
            String s = String.format(getString(R.string.loaded_percent), progress);
            // "100" means fully loaded. It shows the second text with no percent sign and the
            // delete icon instead of cancel.
            if (progress.equals("100")) {
                s = String.format(getString(R.string.loaded_percent_2), "");
                citiesIcon.setImageResource(R.drawable.delete2);
            }
            String withPercent = s + "%";
            titleView.setText(withPercent);
            if (progress.equals("100"))
                titleView.setText(s);
            titleView.invalidate();
            AppData.getInstance().startTimerForCityMap(partnerHotelId, AppPreferences.instance.getDestinationLanguage());
            refreshSpinner();
        } else {
            String s;
            DialogFactory df;
            Dialog dialog;
            // A small positive margin (0 to 19) and a negative one get different messages and
            // different click listeners.
            if (spaceLeft >= 0) {
                s = getString(R.string.memory_check_result_no_ok_1, mediaSize, "" + freeSpace);
                df = DialogFactory.DialogBuilders.instance;
                dialog = df.createDialog(this, getString(R.string.memory_check), s, getString(android.R.string.cancel), PlaceholderClickListenerSet.instance);
            } else {
                s = getString(R.string.memory_check_result_no_ok_2, mediaSize, "" + freeSpace);
                df = DialogFactory.DialogBuilders.instance;
                dialog = df.createDialog(this, getString(R.string.memory_check), s, getString(android.R.string.cancel), PlaceholderClickListenerGroup.instance);
            }

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    public final boolean openServicesIfReady() {
        String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId == null) {
            return false;
        } else if (mapCache.get(hotelId) != null) {
            if (this.isDataIncomplete()) {
                long curTime = System.currentTimeMillis();
                // The fill started more than 360000 ms (6 minutes) ago and data is still
                // incomplete, so restart from the start page with CLEAR_TOP. A stored time of 0 or
                // less skips this.
                if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0 && curTime - AppPreferences.instance.getLastTimeStartFillAppContainer() > 360000L) {
                    Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return false;
                }
            }
            // Data is not ready yet. Clear the pending and lock flags, record that city services
            // were requested, and only show a toast.
            if (!HotelInfoHotelAndCityEnterActivity.dataReady) {
                pendingOpen = false;
                isLocked = false;
                busy = false;
                pendingCityServices = true;
                AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
                return false;
            }

            // Set before launching, so a second call returns false instead of starting another
            // services screen.
            if (this.servicesOpening)
                return false;
            this.servicesOpening = true;

            pendingOpen = false;
            isLocked = false;
            busy = false;
            pendingTarget = null;

            Intent intent = new Intent(this, HotelInfoServicesActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("nodeId", mapCache.get(hotelId));
            intent.putExtras(bundle);
            startActivity(intent);

            AppData.getInstance().cacheSights();

            return true;
        }

        return false;
    }

    public final void removeCityOffline(View view, String partnerHotelId, Map<String, String> stringMap) {
        // Marks this id in isInterruptLoading before its progress entry and downloads are removed.
        AppData.getInstance().isInterruptLoading.put(partnerHotelId, true);

        stringMap.remove(partnerHotelId);
        AppPreferences.instance.setMap(stringMap, "citiesViewMode");

        ArrayList<View> views = collectChildViews((View) view.getParent());
        for (View v : views) {
            // View.toString() includes the view's id entry name, so this matches children by id
            // name rather than by reference.
            if (v instanceof TextView && v.toString().contains("cityOfflineText")) {
                ((TextView) v).setText(getString(R.string.load_for_offline_2));
                v.invalidate();
            } else if (v instanceof ImageView && v.toString().contains("cityOfflineImg")) {
                ((ImageView) v).setImageResource(R.drawable.download1);
                v.invalidate();
            }
        }

        ArrayList<String> rawFileName = new ArrayList<>();
        rawFileName.add(partnerHotelId);
        DMDownloadManager.getInstance().cleanSystemDM(rawFileName, ".sqlite");

        // An explicit iterator lets entries be removed while iterating without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, IDownload>> it = DMDownloadManager.getInstance().getDownloads().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IDownload> pair = it.next();
            // Substring match on both key and value. Any entry whose text contains this id is
            // removed, including ids that merely contain it.
            if (pair.getValue().toString().contains(partnerHotelId) || pair.getKey().contains(partnerHotelId)) {
                it.remove();
            }
        }
        AGActionBarActivity.showToast(getResources().getString(R.string.delete_content_success));
    }

    public final void removePartnerOffline(View view, String partnerHotelId, Map<String, String> stringMap) {
        AppData.getInstance().isInterruptLoading.put(partnerHotelId, true);

        stringMap.remove(partnerHotelId);
        // Same steps as removeCityOffline, but against the "hotelsLoad" map and the partner views.
        AppPreferences.instance.setMap(stringMap, "hotelsLoad");

        ArrayList<View> views = collectChildViews((View) view.getParent());
        for (View v : views) {
            if (v instanceof TextView && v.toString().contains("partnerOfflineText")) {
                ((TextView) v).setText(getString(R.string.load_for_offline_2));
                v.invalidate();
            } else if (v instanceof ImageView && v.toString().contains("partnerOfflineImg")) {
                ((ImageView) v).setImageResource(R.drawable.download1);
                v.invalidate();
            }
        }

        ArrayList<String> rawFileName = new ArrayList<>();
        rawFileName.add(partnerHotelId);
        DMDownloadManager.getInstance().cleanSystemDM(rawFileName, ".sqlite");

        Iterator<Map.Entry<String, IDownload>> it = DMDownloadManager.getInstance().getDownloads().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IDownload> pair = it.next();
            if (pair.getValue().toString().contains(partnerHotelId) || pair.getKey().contains(partnerHotelId)) {
                it.remove();
            }
        }
        AGActionBarActivity.showToast(getResources().getString(R.string.delete_content_success));
    }

    public final void startCityCaching(String partnerHotelId, View view) {
        HashMap<String, String> mapCityCaching = (HashMap<String, String>) AppPreferences.instance.getStringMap("citiesViewMode");
        try {
            if (mapCityCaching.get(partnerHotelId) == null)
                mapCityCaching.put(partnerHotelId, "0");
            else
                Integer.parseInt(mapCityCaching.get(partnerHotelId));
        } catch (Exception ignored) {
            mapCityCaching.put(partnerHotelId, "0");
        }
        AppPreferences.instance.setMap(mapCityCaching, "citiesViewMode");

        // Reset before the task is posted, so the lite-load state for this id starts as not
        // completed.
        JsonRequestHelper.isLoadLiteCompleted.put(partnerHotelId, false);
        UiActionTask uiActionTask = new UiActionTask(partnerHotelId, 7);
        // Each call starts a new HandlerThread named by randomString(), so the task runs off the
        // main thread.
        HandlerThread gT = new HandlerThread(randomString());
        gT.start();
        final Handler threadHandler = new Handler(gT.getLooper());
        threadHandler.post(uiActionTask);

        if (view != null) {
            ArrayList<View> views = collectChildViews((View) view.getParent());
            for (View v : views) {
                if (v instanceof TextView && v.toString().contains("cityOfflineText")) {
                    ((TextView) v).setText(getString(R.string.text_button_cancel));
                } else if (v instanceof ImageView && v.toString().contains("cityOfflineImg")) {
                    ((ImageView) v).setImageResource(R.drawable.cancel);
                }
            }
        }
        if (titleView != null) {
            // The UI shows 0% at once, before the task reports any progress.
            String s = String.format(getString(R.string.loaded_percent), "0");
            s = s + "%";
            titleView.setText(s);
            titleView.invalidate();
            if (citiesIcon != null)
                citiesIcon.setImageResource(R.drawable.cancel);
        }

        refreshSpinner();
    }

    public final boolean startImageSlideshow() {
        if (AppPreferences.instance.getHotelId() == null)
            return false;

        AppDataContainer appDataContainer = AppData.getInstance().getContainer();
        PoiItem v_poi = null;
        // Alter mode for a partner reads its slideshow settings from "poi_2" instead of "poi".
        if (appDataContainer != null && appDataContainer.isAlterModeForPartner)
            v_poi = AppData.getInstance().getPoiById("poi_2");
        else
            v_poi = AppData.getInstance().getPoiById("poi");
        if (v_poi != null && v_poi.poi instanceof PoiDocWrapper) {
            PoiDocWrapper poi = (PoiDocWrapper) v_poi.poi;
            if (poi.getImageInterval() > 0) {
                if (poi.getImageNodeIds() != null && !poi.getImageNodeIds().isEmpty()) {
                    // cityCycleIndex holds the rotation delay in milliseconds. An interval of 5
                    // gives 5000.
                    cityCycleIndex = poi.getImageInterval() * 1000;

                    // The root node goes first, then the image nodes in map value order; ids with
                    // no node are skipped.
                    this.hotelNodes = new ArrayList<>();
                    if (AppData.getInstance().getHotelDAO().getRootNodeId() != null)
                        this.hotelNodes.add(AppData.getInstance().getNodeById(AppData.getInstance().getHotelDAO().getRootNodeId()));

                    for (String nodeId : poi.getImageNodeIds().values()) {
                        Node node = AppData.getInstance().getNodeById(nodeId);
                        if (node != null)
                            this.hotelNodes.add(node);
                    }

                    // Rotation starts only when the list does not hold exactly one node.
                    if (this.hotelNodes.size() != 1) {
                        slideshowActive = true;
                        this.currentImageIndex = 0;
                        // Removed first, so repeated calls leave only one pending rotation.
                        slideshowHandler.removeCallbacks(cityRotationTask);
                        slideshowHandler.postDelayed(cityRotationTask, this.cityCycleIndex);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean openServicesForHotel() {
        if (this.isDataIncomplete()) {
            long curTime = System.currentTimeMillis();
            if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0 && curTime - AppPreferences.instance.getLastTimeStartFillAppContainer() > 360000L) {
                Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return false;
            }
        }
        if (!HotelInfoHotelAndCityEnterActivity.dataReady) {
            pendingOpen = false;
            isLocked = false;
            busy = true;
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return false;
        }

        if (AppPreferences.instance.getDestinationIdOrNull() != null) {
            if (this.servicesOpening)
                return false;
            this.servicesOpening = true;

            pendingOpen = false;
            isLocked = false;
            busy = false;
            pendingTarget = null;

            Intent intent = new Intent(this, HotelInfoServicesActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("nodeId", AppPreferences.instance.getDestinationId());
            intent.putExtras(bundle);
            startActivity(intent);

            AppData.getInstance().cacheSights();

            return true;
        }
        return false;
    }

    public final void openNodeAtIndex() {

        String idStr = null;
        try {
            // A null list or an out-of-range index is logged and leaves idStr null, so the method
            // returns.
            idStr = cityEntries.get(this.currentCityIndex).title;
        } catch (Exception e) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }

        if (idStr == null)
            return;

        // Nothing is opened when the repository already holds an item for this id.
        if (ItemRepository.getInstance().getItem(idStr) != null)
            return;

        if (idStr.isEmpty())
            return;

        if (idStr.equals(AppData.getInstance().getOffersRootNodeId())) {
            openOffersNode();
            return;
        }
        // Not a destination node. Add the offers root to the repository, then retry with the
        // general node lookup.
        Node nextNode = AppData.getInstance().getDestinationNodeById(idStr);
        if (nextNode == null) {
            ItemRepository.getInstance().addItem(AppData.getInstance().getNodeById(AppData.getInstance().getOffersRootNodeId()));
            nextNode = AppData.getInstance().getNodeById(idStr);
        }
        if (nextNode == null) {
            // Restore full opacity when the lookup fails.
            cityImageSwitcher.setAlpha(1f);
            AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
            return;
        } else if (nextNode.getLocation() != null)
            AppData.getInstance().setCurrentSubdestinationId(idStr);

        if (nextNode.getActivityClassName() != null && nextNode.getActivityClassName().equals(".FastMapActivity")) {
            // The TTS install prompt appears only when TTS is unavailable, no download manager is
            // active and the device is online. The map opens either way.
            if(!TtsChecker.instance.isAvailable() && !NetworkUtils.state.isDownloadManagerActive() && NetworkUtils.isOnline()) {
                Dialog ttsDialog = DialogFactory.DialogBuilders.instance.showConfirm(
                        this,
                        R.string.attention,
                        R.string.tts_install_text,
                        R.string.dialog_ok,
                        android.R.string.no,
                        new ActivityInstallClickListener(this, 2));
                ttsDialog.show();
            }
            // Playback and background music are stopped before the map opens.
            PlaybackManager.getInstance().stop();
            BackgroundMusicController.getInstance().release();
            // openNode returned false and stayed here, so undo the fade: switchers back to 1 and
            // the shadow to 0.6.
            if(!openNode(nextNode)) {
                if (backgroundSwitcher != null)
                    backgroundSwitcher.setAlpha(1f);

                if (cityImageSwitcher != null)
                    cityImageSwitcher.setAlpha(1f);

                if (this.containLayout) {
                    LinearLayout backPictureIVLL = (LinearLayout) this.findViewById(R.id.backPictureShadowLL);
                    if (backPictureIVLL != null && backPictureIVLL.getVisibility() == View.VISIBLE)
                        backPictureIVLL.setAlpha(0.6f);

                    ImageView backPictureIV = (ImageView) this.findViewById(R.id.backPictureIV);
                    if (backPictureIV != null && backPictureIV.getVisibility() == View.VISIBLE)
                        backPictureIV.setAlpha(1f);
                }
            }

            EventBus.getInstance().post(new NavigationEvent());
        } else {
            HashMap<String, Object> map = new HashMap<>();
            HashMap<String, Object> params = new HashMap<>();
            // Gives nodes without params an empty map before they are opened.
            if(nextNode.getParams()==null)
                nextNode.setParams(params);
            // INFO nodes that come from attachments open in the information screen at document
            // "0".
            if (IHotelNode.NODE_TYPE.INFO.name().equals(nextNode.getType()) && nextNode.isFromAttachment()) {
                map.put("nodeId", nextNode.getId());
                map.put("documentNumber", "0");
                map.put("activityTitle", nextNode.getName());
                this.openHotelActivity(".hotels.HotelInfoInformationActivity", map);
            } else {
                setBackgroundNodeParams(nextNode);
                // The offers root is added to the repository when another subdestination is
                // current.
                if(nextNode.getId().equals(AppData.getInstance().getOffersRootNodeId()) && AppData.getInstance().getCurrentSubdestinationId() != null && !AppData.getInstance().getCurrentSubdestinationId().equals(idStr)) {
                    nextNode = ItemRepository.getInstance().addItem(nextNode);
                }
                if(!openNode(nextNode)) {
                    if (backgroundSwitcher != null)
                        backgroundSwitcher.setAlpha(1f);

                    if (cityImageSwitcher != null)
                        cityImageSwitcher.setAlpha(1f);

                    if (this.containLayout) {
                        LinearLayout backPictureIVLL = (LinearLayout) this.findViewById(R.id.backPictureShadowLL);
                        if (backPictureIVLL != null && backPictureIVLL.getVisibility() == View.VISIBLE)
                            backPictureIVLL.setAlpha(0.6f);

                        ImageView backPictureIV = (ImageView) this.findViewById(R.id.backPictureIV);
                        if (backPictureIV != null && backPictureIV.getVisibility() == View.VISIBLE)
                            backPictureIV.setAlpha(1f);
                    }
                }
            }
        }
    }
}
