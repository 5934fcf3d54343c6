package com.cyrotia.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** An image with one file per device class. */
public class ImageFile implements Serializable, HasId {

    private String id;
    private Map<FileTarget, TransferFile> files;

    @Override
    public String getId() {
        return id;
    }

    public Map<FileTarget, TransferFile> getFiles() {
        if (files == null) {
            files = new HashMap<>();
        }
        return files;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFiles(Map<FileTarget, TransferFile> files) {
        this.files = files;
    }
}
