/*
 * Shows a partner row's picture once Glide delivers a drawable, and on a failed load can retry the
 * same URL as a bitmap. The retry runs only when the owning adapter has offline data; it shows the
 * bitmap in the same row and writes it as a JPEG into the adapter's cache directory under the
 * given file name. The holder passed in gives access to the adapter's activity, cache directory
 * and offline flag and to the row's picture view. Every callback returns false, so Glide still
 * goes on to its own handling of the target.
 */
package adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;

public final class BeaconImageLoadListener implements RequestListener {
    public final String fileName;

    public final PartnerHistoryAdapter.PartnerViewHolder owner;

    public final String url;

    /**
     * Arguments are the holder, then the URL, then the cache file name; swapping the two strings
     * would load from the file name and write to the URL.
     */
    public BeaconImageLoadListener(PartnerHistoryAdapter.PartnerViewHolder partnerViewHolder, String str, String str2) {
        this.url = str;
        this.fileName = str2;
        this.owner = partnerViewHolder;
    }

    @Override
    public final boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
        PartnerHistoryAdapter partnerHistoryAdapter = this.owner.adapter;
        // Without offline data the failure is passed on unchanged to Glide's normal failure
        // handling.
        if (partnerHistoryAdapter.hasOfflineData) {
            // Retry as a bitmap and keep a copy of it in the cache directory
            RequestBuilder<Bitmap> request = Glide.with(partnerHistoryAdapter.activity).asBitmap().load(HttpRequestHelper.route(this.url));
            // The inner listener only stores and shows the retried bitmap; its own failure is
            // dropped silently.
            request.listener(new RequestListener() {
                @Override
                public final boolean onLoadFailed(GlideException loadException, Object loadModel, Target loadTarget, boolean firstResource) {
                    return false;
                }

                @Override
                public final boolean onResourceReady(Object resource, Object loadModel, Target loadTarget, DataSource dataSource, boolean firstResource) {
                    try {
                        Bitmap bitmap = (Bitmap) resource;
                        // The view is changed only through runOnUiThread, so this works whichever
                        // thread Glide calls the listener on.
                        owner.adapter.activity.runOnUiThread(() -> owner.pictureView.setImageBitmap(bitmap));
                        File file = new File(owner.adapter.cacheDir, BeaconImageLoadListener.this.fileName);
                        FileOutputStream fileOutputStream = null;
                        try {
                            // A new stream without append mode replaces any earlier file of the
                            // same name in full.
                            fileOutputStream = new FileOutputStream(file);
                            // Quality 100 is the highest JPEG setting, so the cached copy loses as
                            // little as JPEG allows.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        } catch (Exception e) {
                            Logger.error("BeaconActivity", "Exception!!!", e);
                        } finally {
                            // The stream is flushed and closed only if it was opened; errors while
                            // closing are swallowed so they cannot reach the outer catch.
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("BeaconActivity", "Exception!!!", e);
                    }
                    return false;
                }
            });
            // submit starts the load with no view target, so the result reaches the row only
            // through the listener above.
            request.submit();
            return false;
        }
        return false;
    }

    @Override
    public final boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        // The cast holds only while the first request loads a Drawable; a bitmap request would
        // land in the catch below only if the failure happened inside the try, and the cast sits
        // outside it.
        Drawable drawable = (Drawable) resource;
        try {
            owner.adapter.activity.runOnUiThread(() -> owner.pictureView.setImageDrawable(drawable));
        } catch (Exception e) {
            Logger.error("BeaconActivity", "Exception!!!", e);
        }
        return false;
    }
}
