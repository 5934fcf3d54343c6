/*
 * Builds three rows in code: the trip's start date and time, a summary line, and a column of leg
 * lines. startTime comes from AppData when a stored time is set, and otherwise stays at the moment
 * the view was created. The picker listeners receive this view, and updateStartTimeViews redraws
 * the two fields from startTime. setPlan and resetMenu show the first itinerary's times, while
 * showItinerary shows one itinerary's times and its legs. Each of these calls clears the old legs
 * first, so lines never pile up.
 */
package com.cyrotia.audioguide.ui.components;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.transport.Itinerary;
import com.cyrotia.audioguide.data.transport.Leg;
import com.cyrotia.audioguide.data.transport.Plan;

import java.util.Calendar;

import app.ui.listeners.TransportDateSetListener;
import app.ui.listeners.TransportStyles;
import app.ui.listeners.TransportTimeSetListener;

/**
 * The map's public transport panel: the start time of the trip (a tap on the date or the time
 * opens its picker, and the route is planned again), the planned trip's times, and the legs of
 * an itinerary, one a line in the leg's colour.
 */
public class TransportSettingsView extends LinearLayout {

    public final Activity hostActivity;
    public final Calendar startTime = Calendar.getInstance();
    public Plan plan;

    public final TextView dateText;
    public final TextView timeText;
    public final TextView summaryText;
    public final LinearLayout legsLayout;

    public TransportSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, or this cast throws ClassCastException while the view
        // is being built.
        hostActivity = (Activity) context;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        LinearLayout timeRow = new LinearLayout(context);
        dateText = line(context);
        timeText = line(context);
        timeRow.addView(dateText);
        timeRow.addView(timeText);
        summaryText = line(context);
        legsLayout = new LinearLayout(context);
        legsLayout.setOrientation(VERTICAL);
        addView(timeRow);
        addView(summaryText);
        addView(legsLayout);

        // A stored value of zero or less leaves startTime at the time the view was created.
        if (AppData.getInstance().getTransportStartTime() > 0) {
            startTime.setTimeInMillis(AppData.getInstance().getTransportStartTime());
        }
        // Each picker opens at startTime's current values and reports to a listener that holds
        // this view.
        dateText.setOnClickListener(v -> new DatePickerDialog(context, new TransportDateSetListener(this),
                startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH)).show());
        timeText.setOnClickListener(v -> new TimePickerDialog(context, new TransportTimeSetListener(this),
                startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)).show());
        updateStartTimeViews();
    }

    private static TextView line(Context context) {
        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setPadding(16, 8, 16, 8);
        return text;
    }

    /**
     * The date and time use the default time zone and always a zero-padded 24-hour clock, whatever
     * the device's setting: a start at 9:05 shows as 09:05.
     */
    public void updateStartTimeViews() {
        dateText.setText(DateFormat.format("dd.MM.yyyy", startTime));
        timeText.setText(DateFormat.format("HH:mm", startTime));
    }

    /** Keeps the planned trip and shows the times of its first itinerary; no plan clears them. */
    public void setPlan(Plan plan) {
        this.plan = plan;
        resetMenu();
    }

    /** Back to the trip's times, the legs closed. */
    public void resetMenu() {
        legsLayout.removeAllViews();
        // Only the first itinerary is summed up; a null plan, or a plan without itineraries,
        // leaves an empty line.
        summaryText.setText(plan == null || plan.getItineraries().isEmpty() ? "" : times(plan.getItineraries().get(0)));
    }

    /** Lists the legs of the itinerary: mode and times, in the leg's colour on the map. */
    public void showItinerary(Itinerary itinerary) {
        // The old leg lines go first; a null itinerary stops here and keeps the earlier summary.
        legsLayout.removeAllViews();
        if (itinerary == null) return;
        summaryText.setText(times(itinerary));
        for (Leg leg : itinerary.getLegs()) {
            TextView text = line(getContext());
            text.setTextColor(TransportStyles.getLegColor(getContext(), leg));
            // Each line is the mode's string form, two spaces, then the start and end, such as
            // 09:05 - 09:40.
            text.setText(leg.getMode() + "  " + time(leg.getStartTime()) + " - " + time(leg.getEndTime()));
            legsLayout.addView(text);
        }
    }

    /**
     * Nothing in this class makes the panel visible again.
     */
    public void hide() {
        setVisibility(GONE);
    }

    private static String times(Itinerary itinerary) {
        return time(itinerary.getStartTime()) + " - " + time(itinerary.getEndTime());
    }

    /**
     * millis are epoch milliseconds, shown in the device's time zone.
     */
    private static String time(long millis) {
        return DateFormat.format("HH:mm", millis).toString();
    }
}
