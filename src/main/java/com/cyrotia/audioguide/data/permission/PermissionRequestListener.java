/*
 * Both callbacks do nothing by default, so a subclass overrides only the outcome it handles. Being
 * abstract, the class is used through a subclass.
 */
package com.cyrotia.audioguide.data.permission;

/**
 * What a screen does once the user answered its permission request
 * (AGActionBarActivity.requestPermissionsWithListener): granted when every permission asked for is
 * granted, else denied.
 */
public abstract class PermissionRequestListener {

    public void onPermissionsGranted() {
    }

    public void onPermissionsDenied() {
    }
}
