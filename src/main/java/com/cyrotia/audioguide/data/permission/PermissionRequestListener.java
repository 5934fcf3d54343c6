package com.cyrotia.audioguide.data.permission;

/** The answer to AGActionBarActivity.requestPermissionsWithListener. */
public interface PermissionRequestListener {

    void onPermissionsGranted();

    void onPermissionsDenied();
}
