package adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.tasks.g0_2;

import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Image load listener for a PartnerHistoryAdapter row. It shows the loaded image and, on failure,
 * may retry and cache the result.
 */
public final class BeaconImageLoadListener implements g4.f_2 {
    public final String fileName;

    public final PartnerHistoryAdapter.PartnerViewHolder owner;

    public final String url;

    public BeaconImageLoadListener(PartnerHistoryAdapter.PartnerViewHolder partnerViewHolder, String str, String str2) {
        this.url = str;
        this.fileName = str2;
        this.owner = partnerViewHolder;
    }

    @Override
    public final boolean onLoadFailed(q3.r_2 exception, Object model, h4.g_2 target, boolean isFirstResource) {
        PartnerHistoryAdapter partnerHistoryAdapter = this.owner.adapter;
        // A retry happens only when the adapter has offline data; otherwise the failure ends here.
        if (partnerHistoryAdapter.hasOfflineData) {
            // Retry as a bitmap and keep a copy of it in the cache directory
            com.bumptech.glide.h_2 request = com.bumptech.glide.b_2.f(partnerHistoryAdapter.activity).i();
            request.L = this.url;
            request.O = true;
            request.x(new g4.f_2() {
                @Override
                public final boolean onLoadFailed(q3.r_2 loadException, Object loadModel, h4.g_2 loadTarget, boolean firstResource) {
                    return false;
                }

                @Override
                public final boolean onResourceReady(Object resource, Object loadModel, h4.g_2 loadTarget, n3.a_2 dataSource, boolean firstResource) {
                    try {
                        Bitmap bitmap = (Bitmap) resource;
                        // The bitmap is posted to the UI thread before the file is written, so
                        // display does not wait for the disk write.
                        owner.adapter.activity.runOnUiThread(new g0_2(this, bitmap, 4));
                        // FileOutputStream truncates an existing file with the same name in
                        // cacheDir.
                        File file = new File(owner.adapter.cacheDir, BeaconImageLoadListener.this.fileName);
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(file);
                            // JPEG at quality 100, so any transparency in the bitmap is lost in
                            // the cached copy.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        } catch (Exception e) {
                            Logger.error("BeaconActivity", "Exception!!!", e);
                        } finally {
                            // The stream is closed even when compress throws, and errors while
                            // closing are ignored.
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
            request.z();
            return false;
        }
        return false;
    }

    @Override
    public final boolean onResourceReady(Object resource, Object model, h4.g_2 target, n3.a_2 dataSource, boolean isFirstResource) {
        Drawable drawable = (Drawable) resource;
        try {
            // The drawable is handed to the UI thread. A failure to post is only logged.
            owner.adapter.activity.runOnUiThread(new com.google.android.datatransport.runtime.scheduling.jobscheduling.b_2(this, drawable, 3));
        } catch (Exception e) {
            Logger.error("BeaconActivity", "Exception!!!", e);
        }
        return false;
    }
}
