/*
 * Callback that DelayScheduler calls on the main looper for each fix.
 */
package location;

import android.location.Location;

/** Receives each location fix that DelayScheduler gets; isMock tells a fix from a mock provider. */
public interface LocationListener {
    void onLocation(Location location, boolean isMock);
}
