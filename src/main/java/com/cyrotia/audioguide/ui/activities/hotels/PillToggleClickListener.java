/*
 * Toggles one time option in the pill being edited. It flips the check icon and adds the option's
 * time string to editedPill.times, or removes its first match. It then asks the activity to
 * refresh the time points. The icon decides only whether the limit check applies; list membership
 * decides whether the string is added or removed.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.widget.ImageView;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.ListIterator;

public final class PillToggleClickListener implements View.OnClickListener {
    public final HotelInfoSelfProtectionPillEditActivity activity;
    public final int index;
    public final ImageView checkIcon;

    public PillToggleClickListener(final HotelInfoSelfProtectionPillEditActivity activity,
                                   final int index,
                                   final ImageView checkIcon) {
        this.activity = activity;
        this.index = index;
        this.checkIcon = checkIcon;
    }

    @Override
    public void onClick(final View v) {
        if (this.checkIcon.getVisibility() == View.GONE) {
            // Selecting is refused once the list holds 12 entries: the icon stays hidden, a toast
            // appears, and the list is unchanged.
            if (activity.editedPill.times.size() + 1 > 12) {
                AGActionBarActivity.showToast("Too many time points");
                return;
            }
            this.checkIcon.setVisibility(View.VISIBLE);
        } else {
            this.checkIcon.setVisibility(View.GONE);
        }

        String pillSelected = this.activity.timeOptions.get(this.index);
        // timeOptions is always read at index; in time mode 2 the string from alternateTimeOptions
        // at the same index replaces it.
        if (this.activity.timeMode == 2) {
            pillSelected = this.activity.alternateTimeOptions.get(this.index);
        }
        boolean found = false;
        // Removes only the first equal entry and appends when there is none, so the list still
        // toggles even when the icon state disagreed with it.
        for (final ListIterator<String> iterator = this.activity.editedPill.times.listIterator();
             iterator.hasNext(); ) {
            final String elem = iterator.next();
            if (elem.equals(pillSelected)) {
                iterator.remove();
                found = true;
                break;
            }
        }
        if (!found) {
            this.activity.editedPill.times.add(pillSelected);
        }

        this.activity.updateTimePoints();
    }
}
