package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.fragment.app.Fragment;
import app.listeners.ButtonClickListener;
import app.listeners.ConstantClickListener;
import app.listeners.DialogButtonListener;
import app.listeners.MultiConstantClickListener;
import app.listeners.PlaceholderClickListenerGroup;
import app.listeners.PlaceholderClickListenerSet;
import app.prefs.AppPreferences;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.data.sqllite.HotelDAO;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import common.NetworkUtils;
import location.DelayScheduler;
import dialogs.DialogFactory;
import util.ValueChecks;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;

/**
 * Hotel and city entry screen. It checks free storage before offline downloads, starts or removes
 * offline content for the current city and partner, sizes the hotel title to fit, and decides
 * where the back button goes.
 */
public class HotelInfoHotelAndCityEnterActivity extends HotelInfoBaseActivity implements ViewSwitcher.ViewFactory {

    /**
     * Static, so one flag covers every instance. While it is false, both offline actions only show
     * a "wait" toast.
     */
    public static boolean dataReady = true;
    public boolean cityImageLoading = false;

    public int layoutMode;


    public ImageSwitcher backgroundSwitcher;

    public TextView cityTextView;
    public TextView hotelSmallTitle;

    public GestureDetector hotelGestureDetector;
    public GestureDetector cityGestureDetector;

    public final void showCityMemoryDialog(String cityId, View view) {
        File path = new File(NetworkUtils.getStoragePath());
        // Free space in whole MiB, truncated. For example, 5,368,709,120 bytes gives 5120.
        int space = (int) (path.getFreeSpace() / 1048576.0F);
        // Used when the city's media size cannot be read. Any exception in the lookup, including a
        // missing city, leaves 200 MiB.
        int needSpace = 200;

        try {
            needSpace = (int) (AppData.getInstance().getCityInfoById(cityId).getMediaSize().intValue() / 1048576.0F);
        } catch (Exception e) { }

        // At least 20 MiB must remain after the download to get the confirm dialog. With 250 free
        // and 200 needed, 50 remain and the dialog allows continuing. With 210 free, 10 remain and
        // only a warning with Cancel is shown. With 150 free, -50 remain and the "not enough
        // space" text is shown.
        int spaceAfterLoad = space - needSpace;

        Dialog dialog;

        if (spaceAfterLoad >= 20) {
            String msg = getString(R.string.memory_check_result_ok, Integer.valueOf(needSpace),
                    androidx.appcompat.widget.v.c("", space));
            dialog = DialogFactory.DialogBuilders.factory.e(this, getString(R.string.memory_check), msg,
                            getString(R.string.going_on), getString(android.R.string.cancel), new CityLoadConfirmListener(this, cityId, view),
                                    DialogNoOpListener.primary, R.layout.alert_dialog_3);
        } else if (spaceAfterLoad >= 0) {
            String msg = getString(R.string.memory_check_result_no_ok_1, Integer.valueOf(needSpace),
                    androidx.appcompat.widget.v.c("", space));
            dialog = DialogFactory.DialogBuilders.factory.c(this,
                            getString(R.string.memory_check), msg, getString(android.R.string.cancel),
                                    MultiConstantClickListener.fourth);
        } else {
            String msg = getString(R.string.memory_check_result_no_ok_2, Integer.valueOf(needSpace),
                    androidx.appcompat.widget.v.c("", space));
            dialog = DialogFactory.DialogBuilders.factory.c(this,
                            getString(R.string.memory_check), msg, getString(android.R.string.cancel),
                                    PlaceholderClickListenerSet.defaultInstance);
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public final void showHotelMemoryDialog() {
        File path = new File(NetworkUtils.getStoragePath());
        int space = (int) (path.getFreeSpace() / 1048576.0F);
        // Fallback of 50 MiB when the hotel media size cannot be read. The thresholds match the
        // city check.
        long needSpace = 50;
        try {
            needSpace = (long) (AppData.getInstance().getContainer().hotelDAO.getMediaSize() / 1048576.0F);
        } catch (Exception e) { }

        long spaceAfterLoad = space - needSpace;

        Dialog dialog;

        if (spaceAfterLoad >= 20) {
            String msg = getString(R.string.memory_check_result_ok, Long.valueOf(needSpace),
                    androidx.appcompat.widget.v.c("", space));
            dialog = DialogFactory.DialogBuilders.factory.e(this, getString(R.string.memory_check), msg, getString(R.string.going_on),
                    getString(android.R.string.cancel), new MemoryDialogActionListener(this, 0), DialogButtonListener.FOURTH, R.layout.alert_dialog_3);
        } else if (spaceAfterLoad >= 0) {
            String msg = getString(R.string.memory_check_result_no_ok_1, Long.valueOf(needSpace),
                    androidx.appcompat.widget.v.c("", space));
            dialog = DialogFactory.DialogBuilders.factory.c(this,
                    getString(R.string.memory_check), msg, getString(android.R.string.cancel), ConstantClickListener.third);
        } else {
            String msg = getString(R.string.memory_check_result_no_ok_2, Long.valueOf(needSpace),
                    androidx.appcompat.widget.v.c("", space));
            dialog = DialogFactory.DialogBuilders.factory.c(this,
                    getString(R.string.memory_check), msg, getString(android.R.string.cancel), ButtonClickListener.SECOND);
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * When compareWithPrev is true and the stored name already equals the database name, nothing
     * is redrawn.
     */
    public final void updateTitleText(boolean compareWithPrev) {
        if (AppPreferences.instance.getHotelId() == null)
            return;
        String hotelName = AppPreferences.instance.getHotelName();
        AppDataContainer appContainer = AppData.getInstance().getContainer();
        if (appContainer != null) {
            HotelDAO hotelDAO = appContainer.hotelDAO;
            if (hotelDAO != null) {

                String hotelNameNew = hotelDAO.getName();
                // The stored name is replaced only if one already exists. When nothing is stored,
                // the database name is ignored and the partners map is used instead.
                if (hotelName != null && hotelNameNew != null && !hotelNameNew.equals(hotelName)) {
                    AppPreferences.instance.setHotelName(hotelNameNew);
                    hotelName = hotelNameNew;
                } else if (hotelNameNew != null && hotelNameNew.equals(hotelName) && compareWithPrev)
                    return;
            }
        }
        if (hotelName == null) {
            Map<String, String> hotelsNamesMap = AppPreferences.instance.getStringMap("partnersData");
            String currentHotelId = AppPreferences.instance.getHotelId();
            String hotelOfferJSON = hotelsNamesMap.get(currentHotelId);
            if (hotelOfferJSON != null) {
                try {
                    // The name is the first "@@"-separated field. A value of only "@@" splits to
                    // an empty array, and the catch keeps hotelName null.
                    String aPartnerName = hotelOfferJSON.split("@@")[0];
                    hotelName = aPartnerName;
                } catch (Exception e) { }
            }
        }
        // A missing or blank name leaves the current title text unchanged.
        if (hotelName == null || hotelName.trim().isEmpty())
            return;
        hotelName = hotelName.trim();

        cityTextView.setText(hotelName);
        if (layoutMode == 2 && hotelSmallTitle != null) {
            hotelSmallTitle.setText(hotelName);
            hotelSmallTitle.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
        }

        // The maximum width is 204, 316 or 404 dp for deviceSizeClass 0, 1 or 2. deviceSizeClass
        // must stay within 0..2, because it also indexes textSizesSp.
        float maxNameWidth = 204 * AGActionBarActivity.displayMetrics.density;
        if (AGActionBarActivity.deviceSizeClass == 1)
            maxNameWidth = 316 * AGActionBarActivity.displayMetrics.density;
        else if (AGActionBarActivity.deviceSizeClass == 2)
            maxNameWidth = 404 * AGActionBarActivity.displayMetrics.density;
        Paint paint = new Paint();
        float[] textSizesSp = {20f, 30f, 32f};
        float cityTitleSizeSp = textSizesSp[AGActionBarActivity.deviceSizeClass];
        paint.setTextSize(textSizesSp[AGActionBarActivity.deviceSizeClass] * AGActionBarActivity.displayMetrics.density);
        // notice: paint must have the same text size which used for display!!!
        float measureTextWidth = paint.measureText(hotelName);
        // Width is measured once, at full size. Example: class 0 at density 2 gives a 408 px limit
        // and a 40 px paint. A 500 px name drops to 17 sp, and an 800 px name (over 1.8x) drops to
        // 14 sp.
        if (measureTextWidth > (1 * maxNameWidth))
            cityTitleSizeSp = textSizesSp[AGActionBarActivity.deviceSizeClass] - 3;
        if (measureTextWidth > (1.8f * maxNameWidth))
            cityTitleSizeSp = textSizesSp[AGActionBarActivity.deviceSizeClass] - 6;

        cityTextView.setTextSize(cityTitleSizeSp);
        cityTextView.invalidate();
        if (layoutMode == 2 && hotelSmallTitle != null)
            hotelSmallTitle.invalidate();
    }

    public int currentImageIndex = 0;
    public int currentCityIndex = 0;
    public int selectedIndex = -1;
    public boolean bannerShown = false;
    public boolean bannerLoaded;

    public Calendar calendar;
    public Animation slideInAnimation;
    public Animation slideOutAnimation;

    public long lastColorUpdateMillis = 0;
    public volatile int loadCounter = 0;

    public void loadOrRemoveCityOffline(View view) {
        // restart from the start page when filling the app container has taken more than six minutes
        if (isDataIncomplete()) {
            long currentTimeMillis = System.currentTimeMillis();
            // Zero means no fill start was recorded, so no restart happens. The limit is 360,000
            // ms.
            if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0) {
                if ((currentTimeMillis - AppPreferences.instance.getLastTimeStartFillAppContainer()) > ((long)6 * 1000 * 60)) {
                    Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }

        if (!dataReady) {
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return;
        }

        final String cityId = AppPreferences.instance.getDestinationId();
        // Progress timers and the cached percentage for this city are discarded before the stored
        // mode is read. This happens even when the method later only shows a toast.
        Timer timer1 = (Timer) AppData.getInstance().getCheckDlsTimerForMap2().get(cityId);
        if (timer1 != null) {
            timer1.cancel();
            AppData.getInstance().getCheckDlsTimerForMap2().remove(cityId);
        }
        Timer timer2 = (Timer) AppData.getInstance().getCheckDlsTimer2().get(cityId);
        if (timer2 != null) {
            timer2.cancel();
            AppData.getInstance().getCheckDlsTimer2().remove(cityId);
        }
        AppData.getInstance().getCitiesTotalPercents().remove(cityId);
        Map<String, String> citiesViewModeMap = AppPreferences.instance.getStringMap("citiesViewMode");
        // -1 means not downloaded. This covers no entry, "online", or any value that does not
        // parse as an integer.
        int loadPercent = -1;
        if (citiesViewModeMap.get(cityId) != null) {
            try {
                if (!citiesViewModeMap.get(cityId).equals("online"))
                    loadPercent = Integer.parseInt(citiesViewModeMap.get(cityId));
            } catch (Exception e) { }
        }
        if (loadPercent > -1) {
            // A partial download (0..99) is removed without asking. A complete one (100 or more)
            // needs confirmation first.
            if (loadPercent < 100)
                removeCityOffline(view, cityId, citiesViewModeMap);
            else {
                String msg = getString(R.string.delete_content);
                Dialog dialog = DialogFactory.DialogBuilders.factory.e(this,
                        getString(R.string.delete_offline_content), msg, getString(R.string.going_on),
                        getString(android.R.string.cancel), new CityContentDeleteListener(this, view, cityId, citiesViewModeMap), DialogButtonListener.THIRD, R.layout.alert_dialog_3);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else {
            if (!NetworkUtils.isNetworkAvailable()) {
                AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
            } else {
                // Below Android 11 the storage permission must be granted before the memory check.
                // If it is denied, nothing happens.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                    requestPermissionsWithListener(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequestListener() {
                        @Override
                        public final void onPermissionsDenied() {}

                        @Override
                        public final void onPermissionsGranted() {
                            HotelInfoHotelAndCityEnterActivity.this.showCityMemoryDialog(cityId, view);
                        }
                    });
                else
                    showCityMemoryDialog(cityId, view);
            }
        }
    }

    public void loadOrRemovePartnerOffline(View view) {
        // restart from the start page when filling the app container has taken more than six minutes
        if (isDataIncomplete()) {
            long currentTimeMillis = System.currentTimeMillis();
            if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0) {
                if ((currentTimeMillis - AppPreferences.instance.getLastTimeStartFillAppContainer()) > ((long)6 * 1000 * 60)) {
                    Intent intent = new Intent(this, HotelInfoStartPageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }

        final String hotelId = AppPreferences.instance.getHotelId();

        // With no hotel selected, the method returns before the dataReady toast and before any
        // timers are touched.
        if (hotelId == null)
            return;

        if (!dataReady) {
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return;
        }

        Timer timer = (Timer) AppData.getInstance().getCheckDlsTimerForHotel2().get(hotelId);
        if (timer != null) {
            timer.cancel();
            AppData.getInstance().getCheckDlsTimerForHotel2().remove(hotelId);
        }
        AppData.getInstance().getHotelsPercents().remove(hotelId);

        Map<String, String> hotelsLoadMap = AppPreferences.instance.getStringMap("hotelsLoad");
        int loadPercent = -1;
        if (hotelsLoadMap.get(hotelId) != null) {
            try {
                // Unlike the city map there is no "online" check. Such a value fails to parse and
                // counts as not downloaded.
                loadPercent = Integer.parseInt(hotelsLoadMap.get(hotelId));
            } catch (Exception e) { }
        }
        if (loadPercent > -1) {
            if (loadPercent < 100) {
                removePartnerOffline(view, hotelId, hotelsLoadMap);
            } else {
                String msg = getString(R.string.delete_content);
                Dialog dialog = DialogFactory.DialogBuilders.factory.e(this,
                        getString(R.string.delete_offline_content), msg, getString(R.string.going_on), getString(android.R.string.cancel),
                        new PartnerContentDeleteListener(this, view, hotelId, hotelsLoadMap), PlaceholderClickListenerGroup.hotelInstance, R.layout.alert_dialog_3);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else {
            if (!NetworkUtils.isNetworkAvailable()) {
                AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                    requestPermissionsWithListener(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequestListener() {
                        @Override
                        public final void onPermissionsDenied() {}

                        @Override
                        public final void onPermissionsGranted() {
                            HotelInfoHotelAndCityEnterActivity.this.showHotelMemoryDialog();
                        }
                    });
                else
                    showHotelMemoryDialog();
            }
        }
    }

    /**
     * Runs at most once per 3000 ms after a successful update. The timestamp is set only when the
     * hotel node is found, so other outcomes can retry at once.
     */
    public final synchronized void applyDestinationColors() {
        if ((System.currentTimeMillis() - lastColorUpdateMillis) < 3000)
            return;
        AppDataContainer appContainer = AppData.getInstance().getContainer();
        // Both override colors are cleared first, committed synchronously. Writing null removes
        // the key, so with no container or hotel the destination colors fall back to their
        // defaults.
        AppPreferences.instance.preferences.edit().putString("overwrite_dest_color_text", null).commit();
        AppPreferences.instance.preferences.edit().putString("overwrite_dest_color", null).commit();
        if (appContainer == null || AppPreferences.instance.getHotelId() == null)
            return;
        HotelInfoDoc hotelInfoDoc = appContainer.hotelInfoDoc;
        if (hotelInfoDoc != null && hotelInfoDoc.overwriteDestinationColor) {
            String hotelId = AppPreferences.instance.getHotelId();
            Node node = AppData.getInstance().getNodeById(hotelId);

            if (node != null) {
                // Each color is written only if the node defines it, so one key can stay cleared
                // while the other is set.
                if (node.getGalleryFontColor() != null) {
                    AppPreferences.instance.preferences.edit().putString(
                            "overwrite_dest_color_text", node.getGalleryFontColor()).commit();
                }
                if (node.getGalleryGradientBGColor() != null) {
                    AppPreferences.instance.preferences.edit().putString(
                            "overwrite_dest_color", node.getGalleryGradientBGColor()).commit();
                }
                lastColorUpdateMillis = System.currentTimeMillis();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The voice list returned in the result replaces the stored available voices.
        if (requestCode == 1666) {
            ArrayList<String> availableVoicesFromJson = data.getStringArrayListExtra("availableVoices");
            NetworkUtils appUtils = NetworkUtils.instance;
            ValueChecks.checkValue(availableVoicesFromJson);
            appUtils.availableVoices = availableVoicesFromJson;
        }

        // Cancelling this request closes every activity in the task and ends the process.
        if (requestCode == 1002 && resultCode == RESULT_CANCELED) {
            finishAffinity();
            System.exit(0);
        }
    }

    @Override
    public final void onBackPressed() {
        FrameLayout serviceListContainer = findViewById(R.id.serviceListContainer);
        Fragment serviceListFragment = this.serviceListFragment;
        // An open service list takes priority. Back closes it and leaves the screen in place.
        if (serviceListFragment != null && serviceListFragment.getView() != null
                && this.serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null)
            closeServiceList();
        else {
            // With no city to return to, location updates are stopped before finishing. Failures
            // during removal are ignored.
            if (AppData.getInstance().getReturnToCityInfo() == null) {
                if (DelayScheduler.instance != null) {
                    DelayScheduler scheduler = DelayScheduler.instance;
                    try {
                        scheduler.locationClient.removeLocationUpdates(scheduler.locationCallback);
                    } catch (Exception e) { }
                }
                finish();
                return;
            }
            // Blocks repeat launches while a city image is loading. The flag is set only when the
            // network is up, so offline presses can start the activity again.
            if (cityImageLoading)
                return;
            if (NetworkUtils.isNetworkAvailable())
                cityImageLoading = true;
            AppData.getInstance().setSelectedCurrencyTo(null);
            Intent intent = new Intent(this, HotelInfoStartPageLoadMultiCityActivity.class);
            Bundle extras = new Bundle();
            // The city info title is passed under the "cityId" key.
            extras.putString("cityId", AppData.getInstance().getReturnToCityInfo().title);
            extras.putBoolean("autoReturnToCitiesList", true);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

}
