/*
 * Starts the image loading chain: with keeps the context, and each load call begins an
 * ImageRequest that reads from a URL or from a resource id.
 */
package imageloader;

import android.content.Context;

/** Loads images into views off the main thread: ImageLoader.with(context).load(url).into(view). */
public final class ImageLoader {

    private final Context context;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    /** A file:// path, or an http(s) URL of the backend. */
    public ImageRequest load(String url) {
        return new ImageRequest(context, url, 0);
    }

    public ImageRequest load(int resourceId) {
        // The null URL makes ImageRequest.decode read this resource instead of a file or the
        // network.
        return new ImageRequest(context, null, resourceId);
    }
}
