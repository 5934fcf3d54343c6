package location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import utils.NetworkUtils;

/** Each fix reaches the listeners once, however often the updates are rescheduled, and the tracker keeps it. */
@RunWith(RobolectricTestRunner.class)
public class DelaySchedulerTest {

    @Test
    public void eachFixReachesListenersOnceAndTheTracker() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<Location> got = new ArrayList<>();
        LocationListener listener = (location, isMock) -> got.add(location);
        DelayScheduler.instance.addListener(listener);
        try {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(59.94);
            fix.setLongitude(30.31);
            fix.setBearing(90f);
            DelayScheduler.instance.schedule(5000L);
            DelayScheduler.instance.schedule(1000L);
            shadowOf(manager).simulateLocation(fix);
            ShadowLooper.idleMainLooper();
            assertEquals(1, got.size());
            assertEquals(59.94, NetworkUtils.locationTracker.getLastLocation().getLat(), 1e-9);
            assertEquals(90f, NetworkUtils.locationManager.bearing, 0f);
        } finally {
            DelayScheduler.instance.listeners.remove(listener);
            NetworkUtils.locationTracker.location = null;
        }
    }
}
