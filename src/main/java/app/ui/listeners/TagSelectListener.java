/*
 * Moves a tapped tag from the candidate list into the selection. The tag is added to AppData's
 * selected tags, and when its item is listed it is removed from the recycler data, the filter view
 * refreshes and filtering is scheduled.
 */
package app.ui.listeners;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.mtg.model.misc.PoiTagIndex;

/**
 * Adds a clicked tag to the selected tags and removes it from the list of available tags.
 */
public final class TagSelectListener implements OnChatItemClickListener {

    public final FilterViewFast filterView;
    public final AppData appData;

    public TagSelectListener(FilterViewFast filterView, AppData appData) {
        this.filterView = filterView;
        this.appData = appData;
    }

    @Override
    public void onItemClick(final View view, final String poiId) {
        PoiTagIndex tagIndex = filterView.tagIndexById.get(poiId);

        // The tag is added before the position check, so it joins the selection even when its item
        // is not in poiList.
        appData.getSelectedTags().add(tagIndex);
        int poiIndex = filterView.poiList.indexOf(filterView.poiById.get(poiId));
        if (poiIndex >= 0) {
            filterView.poiList.remove(poiIndex);
            // Removal and notifyItemRemoved use the same index so the adapter stays in step with
            // poiList.
            filterView.filterResultsCallback.notifyItemRemoved(poiIndex);
            filterView.rebuildSelectedTags();
            filterView.updateLatchVisibility();
            filterView.scheduleFilter();
        }
    }
}
