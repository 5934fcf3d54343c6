/*
 * Watches the route screen's search field. The clear button is shown only when the trimmed text is
 * non-empty. A SearchTask starts only when the throttle's lastChangeTime was 0 before this change.
 * Every change stamps lastChangeTime with the current time, so later edits only update the stamp
 * until it is set back to 0.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import search.SearchTask;

import java.util.Date;

public final class SearchTextWatcher implements TextWatcher {
    public final HotelInfoRouteActivity activity;

    public SearchTextWatcher(final HotelInfoRouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        if (this.activity.filterPanel.searchEdit.getText().toString().trim().isEmpty()) {
            this.activity.filterPanel.clearSearchView.setVisibility(View.GONE);
        } else {
            this.activity.filterPanel.clearSearchView.setVisibility(View.VISIBLE);
        }
        final long now = new Date().getTime();
        // Example: on the first keystroke the old stamp is 0 and a task starts; on a keystroke 200
        // ms later the stamp is non-zero, so only the time is updated.
        long time = this.activity.searchThrottle.lastChangeTime;
        this.activity.searchThrottle.lastChangeTime = now;
        if (time == 0) {
            new SearchTask(this.activity.searchThrottle, this.activity.searchResultListener, this.activity.filterPanel.searchEdit.getText()).execute();
        }
    }
}
