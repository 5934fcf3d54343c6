/*
 * Displays a PDF one page at a time, taking it from a local path, from a cached copy or from a
 * fresh download. onCreate binds the views and picks the source. For a download, a background
 * thread writes the file and publishes its percent through an AtomicInteger that AppData holds
 * under the file name, while a timer runs a PdfProgressTimerTask for that same name each second.
 * open creates the renderer, and showPdfPage and the two page buttons share it through pageIndex;
 * onDestroy cancels the timer and closes the renderer.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView2;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import logging.Logger;
import utils.NetworkUtils;

/**
 * Shows the PDF of a link ("urlForPdf") page by page. A local file opens at once; a remote one is
 * first downloaded into RESTImageCache, with its progress in AppData polled by PdfProgressTimerTask.
 */
public class HotelInfoPdfViewActivity extends AGActionBarActivity {

    /**
     * Set only by open; showPdfPage and the page buttons need it, and onDestroy closes it when
     * set.
     */
    public PdfRenderer pdfRenderer;
    /**
     * Exists only while a download runs; a failed download or onDestroy cancels it and sets it to
     * null.
     */
    public Timer progressTimer;
    public TextView progressView;
    public ImageView nextPageButton;
    public ImageView previousPageButton;
    public TouchImageView2 pageView;
    public TextView pageNumberView;
    /**
     * Zero-based index of the shown page; the buttons move it by one and showPdfPage wraps it back
     * into range.
     */
    public int pageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_pdf_view);
        pageView = findViewById(R.id.pdfPage);
        pageNumberView = findViewById(R.id.page_nbr_TV);
        progressView = findViewById(R.id.loadPdfProgress);
        nextPageButton = findViewById(R.id.nextImageButton);
        previousPageButton = findViewById(R.id.prevImageButton);
        String url = getIntent().getStringExtra("urlForPdf");
        // Without the extra the screen stays empty.
        if (url == null) return;
        if (!url.startsWith("http")) {
            open(new File(url.startsWith("file://") ? url.substring("file://".length()) : url));
            return;
        }
        // The cache name is the last path segment, so .../docs/menu.pdf is kept as
        // RESTImageCache/menu.pdf, and two links with the same last segment share one file.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        File file = new File(NetworkUtils.getStoragePath() + File.separator + "RESTImageCache", fileName);
        // length() is 0 for a missing file, so only a non-empty cached copy is opened without
        // downloading.
        if (file.length() > 0) {
            open(file);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            showToast(getString(R.string.network_unavailable));
            return;
        }
        // Registered before the thread starts, so the timer's first run, at delay 0, already finds
        // the counter.
        AtomicInteger progress = new AtomicInteger(0);
        AppData.getInstance().setLoadedPdfProgress(fileName, progress);
        new Thread(() -> download(url, file, progress), fileName).start();
        progressView.setVisibility(View.VISIBLE);
        progressTimer = new Timer();
        progressTimer.schedule(new PdfProgressTimerTask(this, fileName), 0, 1000);
    }

    /**
     * Writes to name_ and renames it once read to the end, so a plain name is always whole. A
     * failure stops the progress and says so.
     */
    private void download(String url, File file, AtomicInteger progress) {
        File part = new File(file.getPath() + "_");
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(HttpRequestHelper.route(url)).openConnection();
            // This is -1 when the server sends no length; the percent then stays 0 until the
            // rename sets 100.
            long length = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[100000];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Capped at 99 so that 100 means the file was renamed, e.g. 50000 of 200000
                    // bytes gives 25.
                    if (length > 0) progress.set((int) Math.min(99, total * 100 / length));
                }
            }
            // A failed rename takes the same error path as an exception.
            if (part.renameTo(file)) {
                progress.set(100);
                return;
            }
        } catch (Exception e) {
            Logger.error("HotelInfoPdfViewActivity", "Exception!!!", e);
        }
        // Views may only be touched on the main thread, so the failure is shown there.
        runOnUiThread(() -> {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            progressView.setVisibility(View.GONE);
            showToast(getString(R.string.something_went_wrong));
        });
    }

    private void open(File file) {
        try {
            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            showPdfPage();
            // The page buttons stay hidden for a one-page document.
            if (pdfRenderer.getPageCount() > 1) {
                nextPageButton.setVisibility(View.VISIBLE);
                previousPageButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.error("HotelInfoPdfViewActivity", "Exception!!!", e);
            showToast(getString(R.string.something_went_wrong));
        }
    }

    /** Renders page pageIndex, wrapped into the document, on white at twice its size. */
    public void showPdfPage() {
        int count = pdfRenderer.getPageCount();
        // The double modulo also wraps negatives: with 5 pages, -1 becomes 4 and 5 becomes 0.
        pageIndex = (pageIndex % count + count) % count;
        PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);
        try {
            // Rendered at twice the page size in points, so a 595x842 page becomes 1190x1684
            // pixels; the white fill comes first because render leaves unpainted areas
            // transparent.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pageView.setImageBitmap(bitmap);
            pageNumberView.setText((pageIndex + 1) + " / " + count);
        } finally {
            // PdfRenderer allows one open page at a time, so the page is closed even if rendering
            // throws.
            page.close();
        }
    }

    /**
     * After the last page this wraps to the first through showPdfPage.
     */
    public void nextButtonClick(View view) {
        pageIndex++;
        showPdfPage();
    }

    /**
     * Before the first page this wraps to the last.
     */
    public void prevButtonClick(View view) {
        pageIndex--;
        showPdfPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the progress polling once the screen is gone.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (pdfRenderer != null) pdfRenderer.close();
    }
}
