package com.cyrotia.audioguide.ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /** WEB-1: offline, the terms page is built from the bundled assets and the spinner goes away. */
    @Test
    public void offlineShowsBundledTerms() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        for (int i = 0; i < 100 && activity.spinnerLayout.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.spinnerLayout.getVisibility() == View.GONE);
        String page = shadowOf(activity.webView).getLastLoadData().data;
        assertTrue(page, page.contains("you agree to these terms") && page.contains("audio guides of partners"));
    }
}
