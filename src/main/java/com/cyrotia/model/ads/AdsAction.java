/*
 * Names a business offer by its id alone, set and read through one getter and setter pair.
 */
package com.cyrotia.model.ads;

/** An offer (coupon) of a business, known by its id. */
public class AdsAction {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
