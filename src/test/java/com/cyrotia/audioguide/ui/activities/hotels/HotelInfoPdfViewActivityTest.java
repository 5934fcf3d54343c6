/*
 * Robolectric tests that open HotelInfoPdfViewActivity with a PDF link and check how its download
 * ends. openAndWait builds the intent, brings the activity up, then polls until progressTimer is
 * cleared. Both tests then expect the progress view to be hidden; one also checks the cached file
 * and the other the error toast.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoPdfViewActivityTest {

    /**
     * JUnit runs this rule around each test; the tests expect menu.pdf to download and missing.pdf
     * to fail while it is active.
     */
    @Rule
    public StandInBackend backend = new StandInBackend();

    @Test
    public void remotePdfIsDownloadedThenTheProgressStops() throws Exception {
        HotelInfoPdfViewActivity activity = openAndWait("https://media.example/pub/hotel/1/h1/menu.pdf");
        // The downloaded file is expected under the RESTImageCache folder, named after the link's
        // last segment; a length above zero shows bytes were written.
        File file = new File(NetworkUtils.getStoragePath() + File.separator + "RESTImageCache", "menu.pdf");
        assertTrue(file.length() > 0);
        assertNull(activity.progressTimer);
        assertEquals(View.GONE, activity.progressView.getVisibility());
    }

    /** A PDF that the server does not have stops the progress and says that something went wrong. */
    @Test
    public void failedDownloadStopsTheProgressWithAnError() throws Exception {
        HotelInfoPdfViewActivity activity = openAndWait("https://media.example/pub/hotel/1/h1/missing.pdf");
        assertNull(activity.progressTimer);
        assertEquals(View.GONE, activity.progressView.getVisibility());
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the PDF of this link and waits up to five seconds for its progress to stop. */
    private static HotelInfoPdfViewActivity openAndWait(String url) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotelInfoPdfViewActivity.class)
                .putExtra("urlForPdf", url).putExtra("isHotelItem", true);
        // setup() drives the activity through create, start and resume, so the download has begun
        // before polling.
        HotelInfoPdfViewActivity activity = Robolectric.buildActivity(HotelInfoPdfViewActivity.class, intent).setup().get();
        // At most 100 rounds of 50 ms, about five seconds; if the timer never clears, the activity
        // is still returned and the asserts fail.
        for (int i = 0; i < 100 && activity.progressTimer != null; i++) {
            Thread.sleep(50);
            // Idling runs the tasks queued on the main looper, so work posted back from the
            // download can clear the timer.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
