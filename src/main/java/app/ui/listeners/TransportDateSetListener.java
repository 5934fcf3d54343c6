/*
 * Applies a date picked for transport to the settings view's start time while keeping its hour and
 * minute. It then saves the time in AppData, refreshes the time views and recalculates the route
 * in the host activity, which must be a FastMapActivity.
 */
package app.ui.listeners;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.TransportSettingsView;

import java.util.Calendar;

public final class TransportDateSetListener implements DatePickerDialog.OnDateSetListener  {
    public final TransportSettingsView settingsView;

    public TransportDateSetListener(TransportSettingsView settingsView) {
        this.settingsView = settingsView;
    }

    @Override
    public void onDateSet(final DatePicker datePicker, final int year, final int month, final int dayOfMonth) {
        settingsView.startTime.set(Calendar.YEAR, year);
        // DatePicker months are zero-based like Calendar.MONTH, so month passes straight through,
        // e.g. 0 for January.
        settingsView.startTime.set(Calendar.MONTH, month);
        settingsView.startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        AppData.getInstance().setTransportStartTime(settingsView.startTime.getTimeInMillis());
        settingsView.updateStartTimeViews();
        ((FastMapActivity)settingsView.hostActivity).calculateTransportRoute();
    }
}
