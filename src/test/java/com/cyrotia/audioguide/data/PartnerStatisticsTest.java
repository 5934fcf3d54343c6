/*
 * Checks that time spent on the partner's services screen is added into the cp_statistics table.
 * The test selects the partner and the city, fills AppData through FillAppDataRunnable and reads
 * the ROOT row. It then drives HotelInfoServicesActivity through two resume–pause cycles whose
 * start times it moves back, and reads the row again to compare.
 */
package com.cyrotia.audioguide.data;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Looper;


import com.cyrotia.audioguide.data.sqllite.PushHistoryDBHelper;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.hotels.FillAppDataRunnable;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.prefs.AppPreferences;

/** The partner's statistics that the screens count in cp_statistics. */
@RunWith(RobolectricTestRunner.class)
public class PartnerStatisticsTest {

    @Rule
    public StandInBackend backend = new StandInBackend();


    /** Two stays on the partner's start page, of 40 s and 55 s, count 95 s for the day. */
    @Test
    public void staysOnThePartnersPageAddUp() {
        AppPreferences.instance.setDestinationId(VIENNA);
        AppPreferences.instance.setDestinationLanguage("en");
        AppPreferences.instance.setHotelId(DONAUBLICK);
        AppPreferences.instance.setHotelLanguage("en");
        new FillAppDataRunnable().run();
        shadowOf(Looper.getMainLooper()).idle();

        // the database lies under the storage path of the first test in this JVM: other tests' stays are in it
        int[] before = rootStats();
        ActivityController<HotelInfoServicesActivity> page = Robolectric.buildActivity(HotelInfoServicesActivity.class, new Intent()).setup();
        // Moving resumeMillis back by 40 000 ms makes the following pause count a 40 s stay
        // without any waiting.
        page.get().resumeMillis -= 40_000;
        page.pause().stop();
        // Restart and resume open a second stay on the same instance, and that stay is moved back
        // by 55 s the same way.
        page.restart().start().resume();
        page.get().resumeMillis -= 55_000;
        page.pause().stop();

        int[] after = rootStats();
        // The two stays in this run raise the visit count by one.
        assertEquals(1, after[0] - before[0]);
        // 95 s and the few real milliseconds that the screen itself took
        int stay = after[1] - before[1];
        // The upper bound of 100 leaves up to about 4 s of real time on top of 95, since the row
        // is read as whole seconds.
        assertTrue("" + stay, stay >= 95 && stay < 100);
    }

    /** Visits and seconds of the partner's root page so far (none before the table is made). */
    private static int[] rootStats() {
        // param4 holds the visits and param5 the seconds, in the row whose param3 is ROOT.
        try (Cursor row = new PushHistoryDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT param4, param5 FROM cp_statistics WHERE param3 = 'ROOT'", null)) {
            // No row yet counts as zero visits and zero seconds, as does a missing table.
            return row.moveToFirst() ? new int[] {row.getInt(0), row.getInt(1)} : new int[2];
        } catch (SQLiteException noTable) {
            return new int[2];
        }
    }
}
