/*
 * Gives an object a publication status it reads and changes through one getter and setter pair.
 */
package com.cyrotia.model;

/** An object with a publication status. */
public interface PStatus {

    enum STATUS {
    }

    STATUS getPStatus();

    void setPStatus(STATUS pstatus);
}
