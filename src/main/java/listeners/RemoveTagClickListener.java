/*
 * Undoes a tag choice by editing the shared AppData selection and FilterViewFast's lists directly,
 * then has the view redraw its chips and latch and filter the map again.
 */
package listeners;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.Collections;

/**
 * The cross on a selected tag's chip: the tag and its chosen child tags are dropped, the tag goes
 * back into the grid of tags in name order, and the map is filtered again.
 */
public final class RemoveTagClickListener implements View.OnClickListener {
    public final FilterViewFast filterView;
    public final PoiTagIndex tagIndex;

    public RemoveTagClickListener(FilterViewFast filterView, PoiTagIndex tagIndex) {
        this.filterView = filterView;
        this.tagIndex = tagIndex;
    }

    @Override
    public void onClick(View v) {
        AppData.getInstance().getSelectedTags().remove(tagIndex);
        // The chosen child tags are keyed by the parent's dictionary node id, so they are dropped
        // along with it.
        AppData.getInstance().getSubTagIndexMap().remove(tagIndex.getDictionaryNodeId());
        ILabelledImage tag = filterView.poiById.get(tagIndex.getDictionaryNodeId());
        // The contains check keeps the grid from listing a tag twice when it was never taken out.
        if (tag != null && !filterView.poiList.contains(tag)) {
            filterView.poiList.add(tag);
            // The list is sorted before indexOf, so the adapter is told the tag's final position
            // in name order.
            Collections.sort(filterView.poiList, filterView.poiComparator);
            filterView.filterResultsCallback.notifyItemInserted(filterView.poiList.indexOf(tag));
        }
        // The chips are rebuilt from the already shrunk selection before the new filter is
        // scheduled.
        filterView.rebuildSelectedTags();
        filterView.updateLatchVisibility();
        filterView.scheduleFilter();
    }
}
