/*
 * Drives the pill editor as a user reaches it from the self-protection notice: the intent the
 * pills button starts is used to build the editor, a name is typed, two time rows are ticked and
 * saved. The test then checks the item stored in PushHistoryDB, the row the list draws from it,
 * and that the row's delete button empties both the database and the adapter.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.spb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoSelfProtectionPillEditActivityTest {

    /** From the self-protection screen, a pill is named, given two times, stored, listed and deleted. */
    @Test
    public void storesListsAndDeletesAPill() {
        HotelInfoSelfProtectionActivity notice = Robolectric.buildActivity(HotelInfoSelfProtectionActivity.class).setup().get();
        notice.findViewById(R.id.selfProtectionPillsButton).performClick();
        Intent opened = shadowOf(notice).getNextStartedActivity();
        HotelInfoSelfProtectionPillEditActivity activity = Robolectric.buildActivity(HotelInfoSelfProtectionPillEditActivity.class, opened).setup().get();

        ((EditText) activity.findViewById(R.id.pillName)).setText("Vitamin D");
        LinearLayout options = activity.findViewById(R.id.timeOptionsLayout);
        // The assertion below expects the children at index 8 and 20 to be stored as 08:00 and
        // 20:00.
        options.getChildAt(8).performClick();
        options.getChildAt(20).performClick();
        activity.findViewById(R.id.savePillButton).performClick();

        // In param2 the times are joined by a bare comma, while the list row below shows them
        // separated by a comma and a space.
        assertEquals("08:00,20:00", PushHistoryDB.getInstance().getAllSelfProtectionItems("pill").get(0).getParam2());
        // The activity was never made visible, so no layout pass has run; without this manual
        // measure and layout no view holder exists and findViewHolderForAdapterPosition would
        // return null.
        activity.pillsList.measure(0, 0);
        activity.pillsList.layout(0, 0, 480, 800);
        View row = activity.pillsList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Vitamin D", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("08:00, 20:00", ((TextView) row.findViewById(R.id.times)).getText().toString());

        row.findViewById(R.id.delete).performClick();
        assertTrue(PushHistoryDB.getInstance().getAllSelfProtectionItems("pill").isEmpty());
        assertEquals(0, activity.pillsList.getAdapter().getItemCount());
    }
}
