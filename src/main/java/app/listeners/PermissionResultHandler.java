/*
 * Permission callback for the fast map. Whether permissions are granted or denied, it calls
 * initMapScreen with the same Bundle given to the constructor, so the map screen is initialised in
 * both cases.
 */
package app.listeners;

import android.os.Bundle;

import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class PermissionResultHandler extends PermissionRequestListener {
    public final Bundle arguments;
    public final FastMapActivity activity;

    public PermissionResultHandler(FastMapActivity activityRef, Bundle args) {
        this.activity = activityRef;
        this.arguments = args;
    }

    @Override
    public final void onPermissionsDenied() {
        activity.initMapScreen(arguments);
    }

    @Override
    public final void onPermissionsGranted() {
        activity.initMapScreen(arguments);
    }
}
