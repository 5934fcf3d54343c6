/*
 * Sends the custom tab bottom bar's pending intent with a clicked view id, as the browser would on
 * a tap, and checks which activity the receiver then starts.
 */
package com.cyrotia.audioguide.ui.activities.customtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BottomBarManagerTest {

    /** A tap on the custom tab's bottom bar reaches the receiver, which opens the cities list. */
    @Test
    public void barTapOpensTheCitiesList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(WebviewActivity.class).setup();
        // Custom tabs report the tapped view's id under this extra; here the id is the cities list
        // item.
        Intent tap = new Intent().putExtra("android.support.customtabs.extra.EXTRA_REMOTEVIEWS_CLICKED_ID", R.id.bottom_cities_list_rv_LL);
        // The tap intent is filled into the pending intent when it is sent, so its extra reaches
        // the receiver.
        BottomBarManager.createPendingIntent(app).send(app, 0, tap);
        // The broadcast is only delivered when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HotelInfoStartPageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFromMenu", false));
    }
}
