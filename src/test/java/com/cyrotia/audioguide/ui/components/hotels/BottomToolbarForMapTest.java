/*
 * Checks that BottomToolbarForMap shows its tours button only when AppData's current destination
 * has routes. The destination is parsed from JSON with Gson, and a new toolbar is built after each
 * change.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.audioguide.spb.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map toolbar's tours button shows only for a destination that has guide routes. */
@RunWith(RobolectricTestRunner.class)
public class BottomToolbarForMapTest {

    @Test
    public void toursButtonOnlyWithRoutes() {
        AppData.getInstance().setDestination(new Gson().fromJson("{\"id\":\"d1\"}", DestinationDAO.class));
        // Without a routes field the button is GONE.
        assertEquals(View.GONE, new BottomToolbarForMap(RuntimeEnvironment.getApplication(), null)
                .findViewById(R.id.bottom_toolbar_routes_LL).getVisibility());
        // A single route is enough to make the button VISIBLE; a new toolbar is built because the
        // check reads the state a fresh instance takes from the current destination.
        AppData.getInstance().setDestination(new Gson().fromJson("{\"id\":\"d1\",\"routes\":[{\"id\":\"r1\",\"name\":\"Old town\"}]}", DestinationDAO.class));
        assertEquals(View.VISIBLE, new BottomToolbarForMap(RuntimeEnvironment.getApplication(), null)
                .findViewById(R.id.bottom_toolbar_routes_LL).getVisibility());
    }
}
