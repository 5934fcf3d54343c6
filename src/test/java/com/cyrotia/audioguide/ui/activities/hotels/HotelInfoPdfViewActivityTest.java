/*
 * Checks that the PDF screen, given a remote urlForPdf and isHotelItem, downloads the file into
 * RESTImageCache under its file name, then drops its progress timer and hides the progress view.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyrotia.audioguide.testing.StandInBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoPdfViewActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @Test
    public void remotePdfIsDownloadedThenTheProgressStops() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotelInfoPdfViewActivity.class)
                .putExtra("urlForPdf", "https://media.example/pub/hotel/1/h1/menu.pdf").putExtra("isHotelItem", true);
        HotelInfoPdfViewActivity activity = Robolectric.buildActivity(HotelInfoPdfViewActivity.class, intent).setup().get();

        // Polls at most 100 times at 50 ms, about five seconds. Each round idles the main looper
        // so posted callbacks run, and the loop ends early once progressTimer is null.
        for (int i = 0; i < 100 && activity.progressTimer != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cached file takes the URL's last path segment, "menu.pdf", as its name.
        File file = new File(NetworkUtils.getStoragePath() + File.separator + "RESTImageCache", "menu.pdf");
        assertTrue(file.length() > 0);
        assertNull(activity.progressTimer);
        assertEquals(View.GONE, activity.progressView.getVisibility());
    }
}
