/*
 * Opens BrowserActivity against StandInBackend, once online and once with no active network. Once
 * its spinner is gone, it reads the HTML the activity last passed to loadDataWithBaseURL. Only the
 * offline page, built from the bundled assets, carries the sentence about content belonging to the
 * partners. The online page instead carries the backend's terms inside the bundled frame.
 */
package com.cyrotia.audioguide.ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.cyrotia.audioguide.testing.StandInBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    /** Online, the terms come from the backend's legal text, with the bundled page around them. */
    @Test
    public void onlineShowsTheBackendsTerms() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        String page = waitForPage(activity);
        assertTrue(page, page.contains("<b>Terms of use</b>") && page.contains("for personal use only")
                && page.contains("audio guides of partners"));
        assertTrue(page, !page.contains("Content belongs to the partners"));
    }

    /** Offline, the terms page is built from the bundled assets and the spinner goes away. */
    @Test
    public void offlineShowsBundledTerms() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info makes the app see no connection, while the server keeps
        // running.
        shadowOf(cm).setActiveNetworkInfo(null);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        String page = waitForPage(activity);
        assertTrue(page, page.contains("Content belongs to the partners") && page.contains("audio guides of partners"));
    }

    /**
     * Polls up to 100 rounds of 50 ms while the spinner is visible, idling the main looper each
     * round. It asserts the spinner is GONE, not just no longer visible, then reads the last
     * loaded data from the WebView's shadow.
     */
    private static String waitForPage(BrowserActivity activity) throws InterruptedException {
        for (int i = 0; i < 100 && activity.spinnerLayout.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.spinnerLayout.getVisibility() == View.GONE);
        return shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
    }
}
