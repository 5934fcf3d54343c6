/*
 * Toggles the sub-tag panel of a filter tag: one click swaps the main tag list for a checklist of
 * the tag's children, and the next closes it through okButton. The checklist adapter and the
 * select-all button write the choice into AppData. There, getSelectedTags holds whole tags and
 * getSubTagIndexMap holds a partial child set per parent id, and a missing map entry means all
 * children are chosen. Each change also updates the panel of selected chips, poiList and the
 * badge, then schedules filtering.
 */
package app.ui.listeners;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.misc.TagIndex;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import adapters.AudioDownloadCancelListener;

/**
 * Opens or closes the list of child tags of a tag in the filter view.
 */
public final class TagToggleListener implements View.OnClickListener {
    /**
     * Shared with the anonymous listeners below, which update the arrow, chip layout and badge of
     * this one tag.
     */
    public final FilterViewFast filterView;
    public final ImageView arrowView;
    public final PoiTagIndex tagIndex;
    public final RelativeLayout tagLayout;
    public final ImageView badgeView;

    public TagToggleListener(FilterViewFast filterView, ImageView arrowView, PoiTagIndex tagIndex, RelativeLayout tagLayout, ImageView badgeView) {
        this.filterView = filterView;
        this.arrowView = arrowView;
        this.tagIndex = tagIndex;
        this.tagLayout = tagLayout;
        this.badgeView = badgeView;
    }

    @Override
    public void onClick(View v) {
        // Closing goes through okButton.performClick, so it runs the listener installed at the end
        // of this method, which resets the arrow and shows the tag list.
        if (filterView.subTagRecyclerView.getVisibility() == View.VISIBLE) {
            filterView.okButton.performClick();
            arrowView.setRotation(0);
        } else {
            arrowView.setRotation(180);
            final Map<String, PoiTagIndex> childTags = tagIndex.getChildTags();
            final List<PoiTagIndex> childTagList = new ArrayList<>(childTags.values());

            // Children are keyed by dictionary node id; these keys are the ids the checklist
            // reports in selectedIds.
            final Map<String, TagIndex> tagMap = new HashMap<>();
            tagMap.clear();
            for (final PoiTagIndex tagIndex: childTagList) {
                tagMap.put(tagIndex.getDictionaryNodeId(), tagIndex);
            }
            // Labelled images of the children are loaded from the databases by those ids and
            // become the checklist rows.
            final List<ILabelledImage> poiTags = GlobalSearchHelper.getFromDbsByIds(new ArrayList<>(tagMap.keySet()));
            List<String> ids = new ArrayList<>();
            // A stored subset preselects only its ids; no entry, or an empty one, preselects every
            // child.
            Set<PoiTagIndex> selectedTagIndexes = AppData.getInstance().getSubTagIndexMap().get(tagIndex.getDictionaryNodeId());
            if (selectedTagIndexes != null && !selectedTagIndexes.isEmpty()) {
                for (PoiTagIndex tagIndex1 : selectedTagIndexes) {
                    ids.add(tagIndex1.getDictionaryNodeId());
                }
            } else {
                ids.addAll(tagMap.keySet());
            }
            filterView.filterPoiListener = new AudioDownloadCancelListener(poiTags, new OnChatItemClickListener() {
                @Override
                public void onItemClick(View view, String id) {
                    // An empty selection removes the tag completely and puts its item back into
                    // poiList at its sorted position, e.g. at index 2 if the comparator places it
                    // third.
                    if (filterView.filterPoiListener.selectedIds.isEmpty()) {
                        AppData.getInstance().getSubTagIndexMap().remove(tagIndex.getDictionaryNodeId());
                        AppData.getInstance().getSelectedTags().remove(tagIndex);
                        filterView.selectedItemsPanel.removeView(tagLayout);
                        ILabelledImage poi = filterView.poiById.get(tagIndex.getDictionaryNodeId());
                        if (!filterView.poiList.contains(poi)) {
                            filterView.poiList.add(poi);
                            Collections.sort(filterView.poiList, filterView.poiComparator);
                            filterView.filterResultsCallback.notifyItemInserted(filterView.poiList.indexOf(poi));
                        }
                    } else {
                        // The chip is added to the panel only when add reports the tag as newly
                        // selected, then the panel's scrollX is animated to 9000 to show its end.
                        if (AppData.getInstance().getSelectedTags().add(tagIndex)) {
                            filterView.selectedItemsPanel.addView(tagLayout);
                            int scrollValue = 9000;
                            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(filterView.horizontalScrollView, "scrollX", new int[]{scrollValue});
                            objectAnimator.start();
                        }
                        // Choosing every child is stored as no entry, so the badge that marks a
                        // partial choice is hidden; e.g. 3 of 3 checked drops the entry, while 2
                        // of 3 stores a two-element set.
                        if (filterView.filterPoiListener.selectedIds.size() == poiTags.size()) {
                            AppData.getInstance().getSubTagIndexMap().remove(tagIndex.getDictionaryNodeId());
                            badgeView.setVisibility(View.INVISIBLE);
                        } else {
                            Set<PoiTagIndex> localPoiTags = new HashSet<>();
                            for (String ptId : filterView.filterPoiListener.selectedIds) {
                                // The ids come from tagMap, so each one maps back to the
                                // PoiTagIndex of a child.
                                localPoiTags.add((PoiTagIndex) tagMap.get(ptId));
                            }
                            AppData.getInstance().getSubTagIndexMap().put(tagIndex.getDictionaryNodeId(), localPoiTags);
                            badgeView.setVisibility(View.VISIBLE);
                            badgeView.bringToFront();
                        }
                    }
                    // Both branches end by refreshing the latch and the select-all icon and
                    // scheduling a filter run.
                    filterView.updateLatchVisibility();
                    FilterViewFast.updateSelectAllIcon(filterView, tagIndex);
                    filterView.scheduleFilter();
                }
            }, ids);
            filterView.subTagRecyclerView.setAdapter(filterView.filterPoiListener);

            filterView.selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Select-all toggles the parent tag: the checklist is cleared first, and any
                    // partial subset and its badge are dropped.
                    filterView.filterPoiListener.selectedIds.clear();

                    AppData.getInstance().getSubTagIndexMap().remove(tagIndex.getDictionaryNodeId());
                    badgeView.setVisibility(View.INVISIBLE);
                    // If the tag was not selected, all children get checked, the chip is shown and
                    // the item leaves poiList; e.g. with 4 children, selectedIds ends with 4 ids.
                    if (!AppData.getInstance().getSelectedTags().contains(tagIndex)) {
                        filterView.filterPoiListener.selectedIds.addAll(tagMap.keySet());
                        AppData.getInstance().getSelectedTags().add(tagIndex);
                        filterView.selectedItemsPanel.addView(tagLayout);
                        ILabelledImage poi = filterView.poiById.get(tagIndex.getDictionaryNodeId());
                        int position = filterView.poiList.indexOf(poi);
                        if (position >= 0) {
                            filterView.poiList.remove(position);
                            filterView.filterResultsCallback.notifyItemRemoved(position);
                        }
                    } else {
                        // Otherwise the tag is deselected with nothing checked, and its item
                        // returns to poiList in sorted order.
                        AppData.getInstance().getSelectedTags().remove(tagIndex);
                        filterView.selectedItemsPanel.removeView(tagLayout);
                        ILabelledImage poi = filterView.poiById.get(tagIndex.getDictionaryNodeId());
                        if (!filterView.poiList.contains(poi)) {
                            filterView.poiList.add(poi);
                            Collections.sort(filterView.poiList, filterView.poiComparator);
                            filterView.filterResultsCallback.notifyItemInserted(filterView.poiList.indexOf(poi));
                        }
                    }
                    // Redraws every checklist row, since the whole selection may have changed.
                    filterView.filterPoiListener.notifyDataSetChanged();
                    filterView.updateLatchVisibility();
                    FilterViewFast.updateSelectAllIcon(filterView, tagIndex);
                    filterView.scheduleFilter();
                }
            });
            // The checklist replaces the main tag list until okButton is pressed.
            filterView.subTagRecyclerView.setVisibility(View.VISIBLE);
            filterView.selectAllButtonLayout.setVisibility(View.VISIBLE);
            filterView.okButton.setVisibility(View.VISIBLE);
            filterView.tagRecyclerView.setVisibility(View.GONE);
            FilterViewFast.updateSelectAllIcon(filterView, tagIndex);
        }
        // Installed again on every click, in both branches, so okButton always closes the panel of
        // the tag clicked last.
        filterView.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrowView.setRotation(0);
                FilterViewFast.showTagList(filterView);
            }
        });
    }
}
