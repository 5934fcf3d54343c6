/*
 * Feeds the map's search word from a text field. Only afterTextChanged acts: it stores the whole
 * text in AppData and asks the filter view to schedule filtering again.
 */
package maps;

import android.text.Editable;
import android.text.TextWatcher;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.components.FilterViewFast;

/**
 * The map filter's search field: each change is kept as the map's search word and the POIs are
 * filtered again.
 */
public final class SearchWordTextWatcher implements TextWatcher {
    public final FilterViewFast filterView;
    public final AppData appData;

    public SearchWordTextWatcher(FilterViewFast filterView, AppData appData) {
        this.filterView = filterView;
        this.appData = appData;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // The full current text is stored, not the changed range, so clearing the field stores an
        // empty word.
        appData.setMapSearchWordFilter(s.toString());
        filterView.scheduleFilter();
    }
}
