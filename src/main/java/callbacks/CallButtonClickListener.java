/*
 * Holds the filter view and the count text to show. run writes the text into the view's count
 * label and passes the listener the view's filteredPois as they stand when run executes.
 */
package callbacks;

import com.cyrotia.audioguide.ui.components.FilterViewFast;

/**
 * Runs on the map screen's UI thread once the filter has a result: shows the count and hands the
 * filtered POIs to the filter view's listener. Kind 5 is the filter result, the only kind the app
 * posts.
 */
public final class CallButtonClickListener implements Runnable {
    public final FilterViewFast filterView;
    public final String text;
    public final int kind;

    public CallButtonClickListener(FilterViewFast filterView, String text, int kind) {
        this.filterView = filterView;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        filterView.poiFilteredCount.setText(text);
        // Without a listener only the count label changes.
        if (filterView.filterResultReadyListener != null) {
            filterView.filterResultReadyListener.onFilterResultReady(filterView.filteredPois);
        }
    }
}
