/*
 * Carries a city confirmation request, filled through setters only.
 */
package com.cyrotia.mtg.model.hotel;

/** Request body confirming (1) or declining (0) a city, in the user's language. */
public class ConfirmDataForm {

    private String destinationId;
    /**
     * Starts at 0, so a form whose setConfirmState was never called declines the city.
     */
    private int confirmState;
    private String language;

    public void setConfirmState(int confirmState) {
        this.confirmState = confirmState;
    }

    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
