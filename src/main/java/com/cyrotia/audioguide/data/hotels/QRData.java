/*
 * Builds a confirmation request whose language and confirmState are read from AppPreferences once,
 * in the constructor, so later preference changes don't reach an existing instance.
 */
package com.cyrotia.audioguide.data.hotels;

import app.prefs.AppPreferences;

/**
 * Request body of a partner or city confirmation: the city, the partner named with it, the user's
 * language and whether the stay in the current city goes on (1) or a new one starts (0).
 */
public class QRData {

    public final String destinationId;
    public final String hotelId;
    public final String language;
    public int confirmState;

    public QRData(String destinationId, String hotelId) {
        this.destinationId = destinationId;
        this.hotelId = hotelId;
        this.language = AppPreferences.instance.getCurrentLanguage();
        // With stored destination "a", new QRData("a", h) gets 1 and QRData("b", h) gets 0. A null
        // destinationId gets 0 without calling equals on it.
        this.confirmState = destinationId != null && destinationId.equals(AppPreferences.instance.getDestinationIdOrNull()) ? 1 : 0;
    }
}
