/*
 * Fetches an image on a new thread for each call and hands the result to the view through a
 * Handler on the main looper, because Android views may only be touched on the main thread.
 */
package com.cyrotia.audioguide.data.providers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import logging.Logger;

/** Loads the images that a push names (its own URLs) into views. */
public class RemoteUrlAccessProvider {

    /**
     * Shows placeholder (when given) at once, then the image at url, fetched off the main thread.
     * An image the server does not have leaves the tag 404 on the view.
     */
    public static void loadDrawable(String url, ImageView imageView, Drawable placeholder) {
        if (placeholder != null) imageView.setImageDrawable(placeholder);
        // Clears any earlier 404 tag at once, so a view reused for another URL doesn't keep the
        // mark left by the previous image.
        imageView.setTag(null);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(HttpRequestHelper.route(url)).openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    main.post(() -> imageView.setTag(404));
                    return;
                }
                Bitmap bitmap;
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                // decodeStream returns null for data it can't decode. The view then keeps the
                // placeholder or its old image and gets no tag.
                if (bitmap != null) main.post(() -> imageView.setImageBitmap(bitmap));
            } catch (Exception e) {
                // Network and I/O failures end here and are only logged; the view keeps what it
                // already showed.
                Logger.error("RemoteUrlAccessProvider", "Exception!!!", e);
            }
        }, "RemoteUrlAccessProvider").start();
    }
}
