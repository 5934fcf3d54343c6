/*
 * Seeds footprint.json with two visitors, then checks that checking a visitor is stored through
 * FootprintHelper and travels with the next stored visit, and that edit mode deletes a visitor.
 * The activity is built a second time so its visit list is read after storeFootprintQR has run.
 * State is shared through the storage file and FootprintHelper, not through the activity instance.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.spb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class MyVisitorsActivityTest {

    /** Checking a visitor is stored and goes with the next scanned visit; edit mode deletes. */
    @Test
    public void checksRecordsAndDeletesVisitors() throws Exception {
        // The file must be in place before setup, since the first row is expected to show the
        // first visitor.
        Files.write(new File(NetworkUtils.getStoragePath(), "footprint.json").toPath(),
                ("{\"visitors\":[{\"id\":\"v1\",\"name\":\"Ann\",\"surname\":\"Lee\",\"phone\":\"111\"},"
                        + "{\"id\":\"v2\",\"name\":\"Bob\",\"surname\":\"Ray\",\"phone\":\"222\"}]}").getBytes(StandardCharsets.UTF_8));
        MyVisitorsActivity activity = Robolectric.buildActivity(MyVisitorsActivity.class).setup().get();
        View ann = activity.visitorsList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ann", ((TextView) ann.findViewById(R.id.name)).getText().toString());
        ((CheckBox) ann.findViewById(com.stfalcon.chatkit.R.id.checkbox)).performClick();
        assertTrue(FootprintHelper.getVisitors().get(0).isChecked());

        // The place name is Base64-encoded in URL-safe form without line wraps, and every
        // underscore in the result is written out as the word before it is passed in the
        // footprint_ form. The visit row is expected to show the plain name with its own
        // underscore intact.
        String place = Base64.encodeToString("Cafe_Nord".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        FootprintHelper.storeFootprintQR("footprint_" + place.replace("_", "underscore"));
        activity = Robolectric.buildActivity(MyVisitorsActivity.class).setup().get();
        View visit = activity.visitsList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Cafe_Nord", ((TextView) visit.findViewById(R.id.restaurantName)).getText().toString());
        // Only the checked visitor goes with the visit, shown as name and surname.
        assertEquals("Ann Lee", ((TextView) visit.findViewById(R.id.visitors)).getText().toString());

        activity.findViewById(R.id.editButton).performClick();
        // Edit mode changes the rows, so the list is laid out again before the delete button at
        // position 1 is looked up.
        activity.visitorsList.measure(0, 0);
        activity.visitorsList.layout(0, 0, 480, 800);
        activity.visitorsList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete).performClick();
        // Deleting the second visitor shrinks both the stored list and the adapter to one.
        assertEquals(1, FootprintHelper.getVisitors().size());
        assertEquals(1, activity.visitorsList.getAdapter().getItemCount());
    }
}
