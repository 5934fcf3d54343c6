package com.cyrotia.model;

import java.io.Serializable;

/** A media file on the file server, as a file name and its size in bytes. */
public class TransferFile implements Serializable, Cloneable {

    private String name;
    private long size;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
