/*
 * Robolectric test that starts the KtTest screen while the StandInBackend rule answers its
 * requests. It seeds one scanned city in preferences and builds the activity. It then steps the
 * main looper until the screen's arrow image is set, and checks the places cache file on disk, the
 * URL field and the arrow drawable.
 */
package com.cyrotia.audioguide.ui.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class KtTestTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    /** The Kotlin screen caches the active and the scanned cities, then fills the URL field and sets the arrow. */
    @Test
    public void cachesCitiesAndFillsTheUrlField() throws Exception {
        // Seeds the scanned-cities map with one entry, so the cache must hold Regensburg as well
        // as Vienna; this test never sets Vienna.
        AppPreferences.instance.setMap(Collections.singletonMap("5a1b2c3d0c0a4e5f60718203", "Regensburg"), "scannedCities");
        KtTest activity = Robolectric.buildActivity(KtTest.class).setup().get();
        // Waits at most 400 rounds of 50 ms, about 20 seconds, and stops as soon as the arrow has
        // a drawable.
        for (int i = 0; i < 400 && activity.webArrowGo.getDrawable() == null; i++) {
            Thread.sleep(50);
            // The sleep gives other threads time to work, and idle() then runs whatever they
            // posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reads the cache from the app's storage path as UTF-8; if the file is missing,
        // readAllBytes throws and the test fails.
        String cache = new String(Files.readAllBytes(new File(NetworkUtils.getStoragePath(), "placesCache2.json").toPath()), UTF_8);
        // The whole cache text is the failure message, so a miss shows what was actually written.
        assertTrue(cache, cache.contains("\"Vienna\"") && cache.contains("\"Regensburg\""));
        assertEquals("9999", ((EditText) activity.findViewById(R.id.url)).getText().toString());
        // Compares the resource id the drawable was created from, not its pixels.
        assertEquals(R.drawable.arrow_left, shadowOf(activity.webArrowGo.getDrawable()).getCreatedFromResId());
    }
}
