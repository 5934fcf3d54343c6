/*
 * Periodic task that polls the shared download progress of one PDF. Once the progress reaches 100,
 * it stops the activity's progress timer, hides the progress view and opens the downloaded file in
 * a PdfRenderer. Each tick does its work on the UI thread, so the activity's views and fields are
 * touched only from that thread.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.cyrotia.audioguide.data.AppData;

import logging.Logger;
import utils.NetworkUtils;

import java.io.File;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public final class PdfProgressTimerTask extends TimerTask {

    public final HotelInfoPdfViewActivity activity;

    public final String fileName;

    public PdfProgressTimerTask(HotelInfoPdfViewActivity activity, String fileName)
    {
        this.activity = activity;

        this.fileName = fileName;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {

                int progress;

                // Progress is a per-file AtomicInteger held in AppData under fileName.
                AtomicInteger progressCounter = AppData.getInstance().getLoadedPdfProgress(fileName);

                // With no counter yet, progress counts as 0 and a zero counter is registered, so
                // later ticks read that same object.
                if (progressCounter != null)
                    progress = progressCounter.get();
                else {
                    progress = 0;
                    progressCounter = new AtomicInteger(0);
                    AppData.getInstance().setLoadedPdfProgress(fileName, progressCounter);
                }

                if (progress >= 100) // means 100%
                {
                    // Ticks already queued on the UI thread can still arrive after cancel; nulling
                    // progressTimer makes them skip this block, so the renderer is built only once
                    // per timer.
                    if (activity.progressTimer != null) {
                        activity.progressTimer.cancel();
                        activity.progressTimer = null;
                        activity.progressView.setVisibility(View.GONE);

                        try {
                            // The file is read from the RESTImageCache folder under the app
                            // storage path, under the name fileName.
                            File pdfFile = new File(NetworkUtils.getStoragePath() + File.separator + "RESTImageCache" + File.separator + fileName);

                            activity.pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));

                            activity.showPdfPage();

                            // The page buttons appear only for documents with more than one page.
                            if (activity.pdfRenderer.getPageCount() > 1)
                            {
                                activity.nextPageButton.setVisibility(View.VISIBLE);
                                activity.previousPageButton.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            Logger.error("HotelInfoPdfViewActivity", "Exception!!!", e);
                        }
                    }
                }
            }
        });
    }

}
