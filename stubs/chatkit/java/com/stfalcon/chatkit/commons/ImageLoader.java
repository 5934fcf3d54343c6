package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/**
 * Replacement for the ChatKit library (not served): loads a message's picture into a view. type is
 * "message" (or null) for a local file, mediaId the message whose media it is.
 */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload, String type, String mediaId);
}
