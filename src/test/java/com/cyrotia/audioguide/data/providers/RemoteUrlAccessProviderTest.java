/*
 * Checks that RemoteUrlAccessProvider.loadDrawable fetches an image from the StandInBackend server
 * into an ImageView, and that for a URL the server lacks it leaves the view's tag set to the HTTP
 * status 404. The load finishes off the test thread, so each check first polls the view with
 * await.
 */
package com.cyrotia.audioguide.data.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.cyrotia.audioguide.testing.StandInBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteUrlAccessProviderTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    /**
     * Polls every 50 ms for up to 100 rounds (about 5 s), idling the main looper each round so
     * results posted there reach the view. With image true it waits for a BitmapDrawable,
     * otherwise for any tag at all. On timeout it returns quietly and leaves the failure to the
     * asserts.
     */
    private static void await(ImageView view, boolean image) throws InterruptedException {
        for (int i = 0; i < 100 && (image ? !(view.getDrawable() instanceof BitmapDrawable) : view.getTag() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadsThePushImageAndMarksAMissingOne() throws Exception {
        ImageView found = new ImageView(RuntimeEnvironment.getApplication());
        RemoteUrlAccessProvider.loadDrawable("https://media.example/pub/city/1/550000ec0b75baa0b365dad9/logo-mobile.png", found, null);
        await(found, true);
        assertTrue(found.getDrawable() instanceof BitmapDrawable);
        // A successful load leaves the tag null, so the tag alone tells the two outcomes apart.
        assertNull(found.getTag());

        ImageView missing = new ImageView(RuntimeEnvironment.getApplication());
        RemoteUrlAccessProvider.loadDrawable("https://media.example/pub/city/1/none.png", missing, null);
        await(missing, false);
        assertEquals(404, missing.getTag());
    }
}
