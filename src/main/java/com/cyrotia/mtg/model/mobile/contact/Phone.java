package com.cyrotia.mtg.model.mobile.contact;

/** A phone number of a contact, with its kind (office, mobile, fax). */
public class Phone {

    private String type;
    private String number;

    @Override
    public String toString() {
        return type + ": " + number;
    }
}
