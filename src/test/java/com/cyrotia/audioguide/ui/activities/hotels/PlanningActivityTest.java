/*
 * Seeds journals.json with two days, the first holding a route and a place, and drives the
 * planning activity's journalsList and trackersList. A tap on a day's title fills trackersList
 * with that day's items. Deleting a day asks through DialogFactory's dialog, then removes the day
 * from both the activity's journals and the file.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cyrotia.audioguide.spb.R;

import dialogs.DialogFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class PlanningActivityTest {

    /** Numbered days; a day opens its routes and places; delete asks, then removes the day. */
    @Test
    public void opensADayAndDeletesAnother() throws Exception {
        File file = new File(NetworkUtils.getStoragePath(), "journals.json");
        // The first day's trackers are a "route" item and a "faw" item; the second day has none.
        Files.write(file.toPath(), ("[{\"title\":\"Old town\",\"trackersList\":[{\"title\":\"Walls\",\"type\":\"route\",\"end\":0},"
                + "{\"title\":\"Museum\",\"type\":\"faw\"}]},{\"title\":\"Harbour\"}]").getBytes(StandardCharsets.UTF_8));
        PlanningActivity activity = Robolectric.buildActivity(PlanningActivity.class).setup().get();

        View day = activity.journalsList.findViewHolderForAdapterPosition(0).itemView;
        // Day numbers are shown counted from 1.
        assertEquals("1", ((TextView) day.findViewById(R.id.dayNumber)).getText().toString());
        day.findViewById(R.id.planningDayTitleText).performClick();
        // The trackers list is filled after the click, so it is laid out before its rows are
        // looked up.
        activity.trackersList.measure(0, 0);
        activity.trackersList.layout(0, 0, 480, 800);
        View place = activity.trackersList.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Museum", ((TextView) place.findViewById(R.id.planningItemText)).getText().toString());
        // A "faw" item shows the planning_place string as its type.
        assertEquals(activity.getString(R.string.planning_place), ((TextView) place.findViewById(R.id.planningItemType)).getText().toString());
        place.findViewById(R.id.planningItemMenuButton).performClick();

        // The deletion waits for the confirmation dialog's positive button.
        activity.journalsList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.planningDayDeleteButton).performClick();
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals(1, activity.journals.size());
        // The file is read again to show that the deletion was written to storage and that the
        // other day was kept.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Old town"));
        assertTrue(!new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Harbour"));
    }
}
