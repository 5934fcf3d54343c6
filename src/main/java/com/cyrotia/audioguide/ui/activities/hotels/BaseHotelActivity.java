/*
 * Base for the hotel screens. A subclass hands an AGAsyncTask to executeTask or
 * executeTaskInParallel, and the task's doInBackground runs on a background thread. The result
 * comes back through onPostExecute on the main thread, together with the tag the task was started
 * under, so one screen can tell several requests apart. Around that, the class offers shared
 * helpers for links, notification permission, timed messages, the service menu, app updates and
 * opening POIs, plus flags that subclasses keep between taps.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;

import java.util.HashMap;

import dialogs.DialogFactory;

import com.cyrotia.mtg.model.misc.PoiViewType;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import poi.PoiItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A screen that runs requests off the main thread and gets each result back by its tag. */
public abstract class BaseHotelActivity<P, Pr, R> extends AGActionBarActivity {

    /**
     * One thread shared by every screen of this type: tasks started with executeTask run one at a
     * time, in the order they were started, even across screens.
     */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
    /**
     * This pool reuses idle threads and adds new ones as needed, so parallel tasks do not queue
     * behind each other.
     */
    private static final ExecutorService PARALLEL = Executors.newCachedThreadPool();

    /** Called on the main thread with the result of the task started under tag. */
    public abstract void onPostExecute(R result, String tag);

    public void executeTask(AGAsyncTask<P, Pr, R> task, P param, String tag) {
        run(SERIAL, task, param, tag);
    }

    public void executeTaskInParallel(AGAsyncTask<P, Pr, R> task, P param, String tag) {
        run(PARALLEL, task, param, tag);
    }

    @SuppressWarnings("unchecked")
    private void run(ExecutorService executor, AGAsyncTask<P, Pr, R> task, P param, String tag) {
        // The handler is bound to the main looper whatever thread calls run, so onPostExecute
        // always runs on the UI thread.
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The task takes an array of params, so the single param is wrapped and doInBackground
            // sees it as params[0].
            P[] params = (P[]) new Object[] {param};
            R result = task.doInBackground(params);
            // As with AsyncTask, the result arrives even after finish(): the start page finishes
            // and restarts itself while a link's city is still being entered.
            main.post(() -> onPostExecute(result, tag));
        });
    }

    public boolean flagUnused;
    /** Taps that came before the data was ready, run once it is: hotel services, hotel section, city services, menu. */
    public boolean busy;
    public boolean isLocked;
    public boolean pendingCityServices;
    public boolean pendingMenuToggle;
    public boolean pendingOpen;
    public boolean reloadRequested;
    public String pendingTarget;
    public View overlayView;
    public boolean appRestartCheckDone;
    public boolean loadingInProgress;
    public boolean launchedWithoutGoal;
    public boolean resumed;

    /** The content the screens show is not loaded yet: no container, or no city in it. */
    public boolean isDataIncomplete() {
        // Example: a container whose destinationDAO is still null counts as incomplete, just as no
        // container at all does.
        AppDataContainer container = AppData.getInstance().getContainer();
        return container == null || container.destinationDAO == null;
    }

    /** Opens the node with this id, as a link names it. */
    public boolean handleNodeLink(String nodeId, Activity activity) {
        // The id is resolved through AppData before openNode sees it, and the boolean returned is
        // openNode's answer.
        return openNode(AppData.getInstance().getNodeById(nodeId));
    }

    /** Android 13 and later ask the user before the app may show notifications. */
    public void requestPushNotificationPermission() {
        // Below API 33, or with the permission already granted, nothing is asked.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The request code 33 is the value the permission result callback receives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 33);
        }
    }

    /** A message that closes itself after the given milliseconds. */
    public void showTimedDialog(int millis, String message) {
        final Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this, "", message, null, null);
        dialog.show();
        // isShowing guards against the user having closed the dialog before the delay ran out.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (dialog.isShowing()) dialog.dismiss();
        }, millis);
    }

    /** Opens or closes the services list, the screen's menu. */
    public void menuToggle(View view) {
        // Before the fragment or its view exists, the tap is ignored.
        if (serviceListFragment == null || serviceListFragment.getView() == null) return;
        // Closing goes through hideServiceList, while opening only makes the fragment's view
        // visible.
        if (serviceListFragment.getView().getVisibility() == View.VISIBLE) hideServiceList();
        else serviceListFragment.getView().setVisibility(View.VISIBLE);
    }

    /** Play's update manager, made by checkForAppUpdate. */
    public AppUpdateManager appUpdateManager;

    /**
     * Asks Play for the update info and hands it to the screen's listener. Under Robolectric the
     * info never comes: no update.
     */
    public void checkForAppUpdate() {
        // The manager is created and stored on every call, even when no listener follows.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        OnSuccessListener<AppUpdateInfo> listener = appUpdateListener();
        // With the null listener returned here, no info request is made unless a subclass
        // overrides appUpdateListener.
        if (listener != null) appUpdateManager.getAppUpdateInfo().addOnSuccessListener(listener);
    }

    /** The screen's answer to the update info; none here. */
    public OnSuccessListener<AppUpdateInfo> appUpdateListener() {
        return null;
    }

    /** The bottom toolbar of a screen that shows the content, once the content is there. */
    public void showBnbToolbar(AppDataContainer container) {
        // A null container leaves the toolbar as it is.
        if (container != null) updateBottomToolbar(null);
    }

    /** Opens the POI's screen: the business one for a business POI, else the plain one. */
    public void openPoi(PoiItem poi) {
        if (poi == null) return;
        HashMap<String, Object> params = new HashMap<>();
        params.put("poiId", poi.getId());
        params.put("activityTitle", poi.getTitle());
        // Example: a POI whose view type is business opens HotelInfoPOIBusinessActivity with its
        // id and title as poiId and activityTitle. Any other type, including null, opens
        // HotelInfoPOIActivity.
        openActivity(PoiViewType.business.equals(poi.getViewType())
                ? ".hotels.HotelInfoPOIBusinessActivity" : ".hotels.HotelInfoPOIActivity", params);
    }
}
