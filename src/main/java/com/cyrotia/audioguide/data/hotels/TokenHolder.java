/*
 * Has only getters: nothing in the class writes its fields, so each stays null unless filled from
 * outside. downloadPartners reuses the QR answer holder.
 */
package com.cyrotia.audioguide.data.hotels;

/** The answer to an anonymous registration: the user's token and id, and the partners it has loaded before. */
public class TokenHolder {

    private String token;
    private String userId;
    private QRResponseDataHolder downloadPartners;

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public QRResponseDataHolder getDownloadPartners() {
        return downloadPartners;
    }
}
