/*
 * Applies a picked time to the settings view's start time while keeping its date. It then saves
 * the time in AppData, refreshes the views and recalculates the route in the host FastMapActivity.
 */
package app.ui.listeners;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.TransportSettingsView;

import java.util.Calendar;

public final class TransportTimeSetListener implements TimePickerDialog.OnTimeSetListener  {
    public final TransportSettingsView settingsView;

    public TransportTimeSetListener(final TransportSettingsView settingsView) {
        this.settingsView = settingsView;
    }

    @Override
    public void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minute) {
        // hourOfDay runs 0 to 23, matching HOUR_OF_DAY; the seconds and milliseconds of startTime
        // are not reset, so they carry into the saved value.
        settingsView.startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        settingsView.startTime.set(Calendar.MINUTE, minute);
        // Stored as epoch milliseconds taken from the updated calendar.
        AppData.getInstance().setTransportStartTime(settingsView.startTime.getTimeInMillis());
        settingsView.updateStartTimeViews();
        ((FastMapActivity)settingsView.hostActivity).calculateTransportRoute();
    }
}
