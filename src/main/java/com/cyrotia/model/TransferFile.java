/*
 * Marks a media file as serializable and copyable.
 */
package com.cyrotia.model;

import java.io.Serializable;

/** A file of a media object on the file server; callers only copy it. */
public class TransferFile implements Serializable, Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Works only because the class implements Cloneable. Object.clone makes a shallow copy, so
        // any object fields are shared with the original.
        return super.clone();
    }
}
