package com.cyrotia.mtg.model.hotel;

/** Request body confirming (1) or declining (0) a city. */
public class ConfirmDataForm {

    private String destinationId;
    private int confirmState;

    public void setConfirmState(int confirmState) {
        this.confirmState = confirmState;
    }

    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }
}
