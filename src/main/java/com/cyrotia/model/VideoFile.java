/*
 * Holds only a thumbnail name, which has no setter in this class.
 */
package com.cyrotia.model;

/** A video of a business, with the name of its thumbnail image. */
public class VideoFile {

    private String thumbnail;

    public String getThumbnail() {
        return thumbnail;
    }
}
