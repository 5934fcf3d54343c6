/*
 * Wraps the list as passed, the same reference, so later changes the caller makes to it show
 * through getList.
 */
package com.cyrotia.audioguide.data.places;

import java.util.List;

/** The places an address search found. */
public class AddressContainer {

    private final List<Address> list;

    public AddressContainer(List<Address> list) {
        this.list = list;
    }

    public List<Address> getList() {
        return list;
    }
}
