/*
 * Reacts after each edit of the address field. Text brightens the search icon, while empty text
 * restores the placeholder label, dims the controls and wipes the saved map addresses.
 */
package app.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.components.FilterViewFast;

import app.prefs.AppPreferences;

/**
 * Resets the address search state when the address search field is cleared.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final FilterViewFast filterView;

    public SearchTextWatcher(FilterViewFast filterView) {
        this.filterView = filterView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the field directly instead of s and trims it, so text made only of whitespace
        // counts as cleared.
        if (!filterView.searchWordTextAddress.getText().toString().trim().isEmpty()) {
            filterView.magnifyIconAddress.setAlpha(1.0f);
        } else {
            filterView.addressText.setText(filterView.getResources().getString(R.string.search_by_address));
            filterView.addressText2.setText("");
            // Both controls drop to 0.3 alpha, but only the magnify icon returns to 1.0 when text
            // comes back; the hide button stays dimmed.
            filterView.hideFilterButtonAddress.setAlpha(0.3f);
            filterView.magnifyIconAddress.setAlpha(0.3f);
            AppPreferences.instance.setSearchedAddressOnMap("");
            AppPreferences.instance.clearStoredAddressesOnMap();
        }
    }
}
