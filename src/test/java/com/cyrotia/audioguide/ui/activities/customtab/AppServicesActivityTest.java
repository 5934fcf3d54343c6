/*
 * Opens the services screen under Robolectric. One test puts a services cache on disk and lets the
 * main looper run the screen's poll; the other recreates the activity, as a rotation would, and
 * counts the list views.
 */
package com.cyrotia.audioguide.ui.activities.customtab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrotia.audioguide.spb.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class AppServicesActivityTest {

    /** The services screen shows the partner's services from the cache once its poll finds the list. */
    @Test
    public void showsTheCachedServices() throws Exception {
        // The cache is written before the activity starts, into the storage folder the screen
        // reads it from.
        Files.write(new File(NetworkUtils.getStoragePath(), "servicesCache.json").toPath(),
                "[{\"name\":\"Spa\"},{\"name\":\"Taxi\"}]".getBytes(StandardCharsets.UTF_8));
        AppServicesActivity activity = Robolectric.buildActivity(AppServicesActivity.class).setup().get();
        View list = activity.serviceListFragment.getView();
        // The list is hidden by hand, so only the poll finding the list can make it visible again.
        list.setVisibility(View.GONE);
        // Advances the paused main looper's clock by 500 ms, which runs the poll the screen
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, list.getVisibility());
        // Child 1 is the second entry of the cached array.
        assertEquals("Taxi", ((TextView) ((ViewGroup) list).getChildAt(1)).getText().toString());
    }

    /** The user turns the device on the services screen and still sees a single list of services. */
    @Test
    public void rotationKeepsOneServiceList() {
        ActivityController<AppServicesActivity> controller = Robolectric.buildActivity(AppServicesActivity.class).setup();
        // recreate() destroys and rebuilds the activity with its saved state, as a rotation does;
        // the container must then still hold exactly one list.
        controller.recreate();
        ViewGroup container = controller.get().findViewById(R.id.serviceListContainer);
        assertEquals(1, container.getChildCount());
    }
}
