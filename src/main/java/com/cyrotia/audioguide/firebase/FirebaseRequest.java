/*
 * A write-only request body: values are only put in through setters and nothing here reads them
 * back. They leave the app only as the body of the requests the class comment names, and any field
 * not set stays null.
 */
package com.cyrotia.audioguide.firebase;

/** The body of the notification server's registerdevice, subscribe and unsubscribe requests. */
public class FirebaseRequest {

    private String previousDeviceToken;
    private String deviceToken;
    private String deviceCode;
    private String deviceOS;
    private String ownerId;
    private String language;

    public void setPreviousDeviceToken(String previousDeviceToken) { this.previousDeviceToken = previousDeviceToken; }
    public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }
    public void setDeviceCode(String deviceCode) { this.deviceCode = deviceCode; }
    public void setDeviceOS(String deviceOS) { this.deviceOS = deviceOS; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public void setLanguage(String language) { this.language = language; }
}
