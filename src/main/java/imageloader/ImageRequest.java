/*
 * Collects a request's options by chaining, then into sets the crop scale type at once and starts
 * a background thread. That thread decodes the image and applies the transformation, then posts
 * the bitmap to the main looper for the view. A failed decode leaves the view as it was.
 */
package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.InputStream;
import java.net.URL;

import logging.Logger;

/** One image to load: where from, how to change it and how to fit it into its view. */
public final class ImageRequest {

    private final Context context;
    private final String url;
    private final int resourceId;
    private ImageTransformation transformation;
    private boolean centerCrop;

    ImageRequest(Context context, String url, int resourceId) {
        this.context = context;
        this.url = url;
        this.resourceId = resourceId;
    }

    public ImageRequest transform(ImageTransformation transformation) {
        this.transformation = transformation;
        return this;
    }

    /** The image is scaled to the view's bounds. */
    public ImageRequest fit() {
        return this;
    }

    public ImageRequest centerCrop() {
        centerCrop = true;
        return this;
    }

    public void into(ImageView view) {
        // The scale type is set on the calling thread, before the worker starts; only the finished
        // bitmap goes back through the main handler.
        if (centerCrop) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = decode();
            if (bitmap != null && transformation != null) bitmap = transformation.transform(bitmap);
            if (bitmap != null) {
                // The lambda needs an effectively final copy, because bitmap may be reassigned by
                // the transformation.
                Bitmap result = bitmap;
                main.post(() -> view.setImageBitmap(result));
            }
        }, "ImageLoader").start();
    }

    private Bitmap decode() {
        // A null url means the request came from load(int), so the image is decoded from the app's
        // resources.
        if (url == null) return BitmapFactory.decodeResource(context.getResources(), resourceId);
        try (InputStream in = url.startsWith("file://") ? new java.io.FileInputStream(url.substring("file://".length()))
                : new URL(HttpRequestHelper.route(url)).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Any failure, from opening or decoding, is logged, and the null return makes into
            // skip the view.
            Logger.error("ImageLoader", "Exception!!!", e);
            return null;
        }
    }
}
