package com.cyrotia.audioguide.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import java.io.Serializable;
import java.util.Map;
import android.view.View;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.mtg.model.misc.DownloadPartnerInfo;

import app.prefs.AppPreferences;

import logging.Logger;

/** The base of every screen: the display's size class and metrics, toasts and the tap animation. */
public class AGActionBarActivity extends AppCompatActivity {

    /** 0 phone, 1 small tablet, 2 large tablet: an index into the size arrays. */
    public static int deviceSizeClass;
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    public static final AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.5f);

    static {
        alphaAnimation.setDuration(150);
    }

    public static void showToast(String text) {
        Toast.makeText(AGApplication.appContext, text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayMetrics = getResources().getDisplayMetrics();
        int smallestDp = getResources().getConfiguration().smallestScreenWidthDp;
        deviceSizeClass = smallestDp >= 720 ? 2 : smallestDp >= 600 ? 1 : 0;
    }

    /** Set by the showMenu extra: the screen was opened from the menu. */
    public boolean isLoading;
    public boolean isLoading2;
    public ServiceListFragment serviceListFragment;
    public boolean hasServiceList = true;

    public void updateToolbar(String title) {
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
        else setTitle(title);
    }

    public void hideServiceList() {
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
            Intent intent = new Intent(this, Class.forName(AGActionBarActivity.class.getPackage().getName() + name));
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    Object value = entry.getValue();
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
            Logger.error("AGActionBarActivity", "Exception!!!", e);
        }
    }

    /**
     * Adds the partners of the download history to the stored partnersData map, leaving out those
     * the user removed, and returns it. A value is name@@language@@password@@image@@load time@@
     * destination id@@app language@@start page view type@@start page image size.
     */
    public static Map<String, String> buildPartnersData(QRResponseDataHolder holder) {
        Map<String, String> partners = AppPreferences.instance.getStringMap("partnersData");
        Map<String, String> removed = AppPreferences.instance.getStringMap("removedPartners");
        if (holder != null && holder.getDownloadPartnerHistory() != null) {
            for (DownloadPartnerInfo info : holder.getDownloadPartnerHistory()) {
                if (info.hotelId == null || removed.containsKey(info.hotelId)) continue;
                partners.put(info.hotelId, info.hotelName + "@@" + info.hotelLanguage + "@@" + info.hotelPassword + "@@"
                        + info.hotelImage + "@@" + info.loadDate + "@@" + info.hotelDestinationId + "@@"
                        + AppPreferences.instance.getCurrentLanguage() + "@@" + info.hotelStartpageViewType + "@@"
                        + info.hotelStartpageImageSize);
            }
        }
        AppPreferences.instance.setMap(partners, "partnersData");
        AppPreferences.instance.setPartnersListUpdated(true);
        return partners;
    }

    /** The screen's open toolbar menu, if any. */
    public app.hotels.filter.ChatPopupMenu firstDialog;
    public boolean featureEnabled;

    private com.cyrotia.audioguide.data.permission.PermissionRequestListener permissionListener;

    /** Asks for the permissions not yet granted, then tells the listener; at once when all are granted. */
    public void requestPermissionsWithListener(String[] permissions, com.cyrotia.audioguide.data.permission.PermissionRequestListener listener) {
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionsGranted();
            return;
        }
        permissionListener = listener;
        androidx.core.app.ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
    }

    private static final int PERMISSIONS_REQUEST = 0x5e1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST || permissionListener == null) return;
        com.cyrotia.audioguide.data.permission.PermissionRequestListener listener = permissionListener;
        permissionListener = null;
        for (int result : grantResults) {
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionsDenied();
                return;
            }
        }
        if (grantResults.length > 0) listener.onPermissionsGranted();
        else listener.onPermissionsDenied();
    }

    /** The screen is in the foreground and its data is ready. */
    public boolean active;
    /** An action of the screen is under way. */
    public boolean actionFlag;

    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** A message with an OK button. */
    public void showInfoDialog(String message) {
        dialogs.DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this, null, message, getString(android.R.string.ok), null).show();
    }

    /** The screen that opened this one as its part, or the screen itself. */
    public android.app.Activity parentActivity;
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
}
