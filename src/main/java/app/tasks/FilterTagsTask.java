/*
 * Runs one deferred action chosen by taskId on a target fixed at construction; ids 1 and 3 to 7
 * make small UI or chat calls, and every other id treats the target as a FilterViewFast and
 * recomputes the map's POI list. That filtering path gathers POI ids from the selected tags held
 * in AppData, optionally narrows them to ids shared by all tags, looks up POIs by those ids and an
 * optional search word, and each of its normal paths ends in one publishResults call. Along the
 * way it sets or clears the map activity's endNode and can show its bottom panel.
 */
package app.tasks;

import com.cyrotia.audioguide.AGApplication;
import android.view.View;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatAction;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.audioguide.ui.components.FilterViewFast;
import com.cyrotia.model.StructureNode;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.misc.TagIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class FilterTagsTask implements Runnable{

    public final int taskId;
    public final Object target;

    public FilterTagsTask(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 1:
            {
                BannerClickListener v = (BannerClickListener) target;
                // Throws NullPointerException when the target is null, before the callback is
                // invoked.
                Intrinsics.checkNotNullParameter(v, "this$0");
                v.callback.invoke();
            }
            break;
            case 3:
            {
                AGActionBarActivity v = (AGActionBarActivity) target;
                LazySodiumAndroid lazySodium = AGApplication.lazySodium;
                v.updateBottomToolbar(null);
            }
            break;
            case 4:
                CustomHolderMessagesActivity.hideSpinner((CustomHolderMessagesActivity) target);
                break;
            case 5:
                ChatAction.perform((ChatAction) target);
                break;
            case 6:
            {
                CustomHolderMessagesActivity.MessagesPoller v = (CustomHolderMessagesActivity.MessagesPoller) target;
                // Reads the messages recorded as removed for the activity's roomId3 from its chat
                // database and deletes them from the messages adapter, so the list no longer shows
                // them.
                ArrayList<Message> removedMessagesByRoomId = v.outer.chatDb.getRemovedMessagesByRoomId(v.outer.roomId3);
                v.outer.messagesAdapter.delete(removedMessagesByRoomId);
            }
            break;
            case 7:
                HotelInfoServicesActivity.refreshUi((HotelInfoServicesActivity) target);
                break;
            default:
            {
                // Any id not listed above lands here, so the target must be a FilterViewFast.
                FilterViewFast filterView = (com.cyrotia.audioguide.ui.components.FilterViewFast) target;
                FastMapActivity mapActivity = filterView.mapActivity;
                if(mapActivity != null) {
                    // Clears the navigation target left by a previous run; it is set again below
                    // only when a single tag resolves to a grid node.
                    mapActivity.endNode = null;
                }
                Set listOfIds = new HashSet<>();
                ArrayList listOfPoi = null;
                // With no selected tags and an empty subtag map, the result is an empty list
                // published at the end, and no database lookup runs.
                if (
                        AppData.getInstance().getSelectedTags().isEmpty() &&
                                AppData.getInstance().getSubTagIndexMap().isEmpty()
                ) {
                    listOfPoi = new ArrayList<>();
                } else {
                    TagIndex firstSubtag = null;
                    PoiTagIndex firstSubtagChild = null;
                    // Incremented once per selected tag in both branches, while
                    // countSelectedChildTags counts the leaf tags taken from the subtag map;
                    // together they decide below whether a single destination node is looked up.
                    int countFoundPoisByTags = 0;
                    int countSelectedChildTags = 0;
                    for (PoiTagIndex selectedTag : AppData.getInstance().getSelectedTags()) {
                        //check if selectedTag exists as tag with subtags
                        if(!AppData.getInstance().getSubTagIndexMap().containsKey(selectedTag.getDictionaryNodeId())){
                            //add all POIs
                            listOfIds.addAll(selectedTag.getAllPoiIds());
                            countFoundPoisByTags++;
                            if (firstSubtag == null) {
                                firstSubtag = selectedTag;
                            }
                        } else {
                            countFoundPoisByTags++;
                            if (firstSubtag == null) {
                                firstSubtag = selectedTag;
                            }
                            //selectedTag should have tree view
                            Set<PoiTagIndex> listOfPoiIdsByTopTag = AppData.getInstance().getSubTagIndexMap().get(selectedTag.getDictionaryNodeId());
                            // A key present with a null value falls back to the tag's own POI ids,
                            // the same as a tag without subtags.
                            if(listOfPoiIdsByTopTag != null) {
                                for (PoiTagIndex selectedTagLeaf : listOfPoiIdsByTopTag) {
                                    if (firstSubtagChild == null) {
                                        firstSubtagChild = selectedTagLeaf;
                                    }
                                    countSelectedChildTags++;
                                    //add all POIs
                                    listOfIds.addAll(selectedTagLeaf.getAllPoiIds());
                                }
                            } else {
                                //we don't have corresponding map, we have to select the whole subtree...
                                listOfIds.addAll(selectedTag.getAllPoiIds());
                            }
                        }
                    }
                    // Any exception in the node lookup, such as a param value that is not a
                    // String, is discarded; filtering below still runs, and endNode keeps whatever
                    // was assigned before the failure.
                    try {
                        // The node lookup runs only for exactly one selected tag with at most one
                        // leaf; for example, one tag whose map entry holds one leaf uses that
                        // leaf's path, while one tag with no leaves uses its own path. Two or more
                        // tags, or two or more leaves, leave endNode null.
                        if (filterView.mapActivity != null && countFoundPoisByTags == 1 && (countSelectedChildTags == 0 || countSelectedChildTags == 1)) {
                            String selectedTagId = countSelectedChildTags == 0 ? firstSubtag.getPath() : firstSubtagChild.getPath();
                            //find the node whose POI grid link filters by the selected tag
                            filterView.mapActivity.endNode = AppData.getInstance().getDestinationNodeByLikeParameter("\"link\":{\"activity\":\"POI_GRID\",\"filters\":[\"" + selectedTagId + "\"");
                            if (filterView.mapActivity.endNode != null && filterView.mapActivity.endNode.getLink() != null) {
                                Map<String, Object> params = filterView.mapActivity.endNode.getLink().getParams();
                                boolean isParamsFilled = false;
                                //process list of params
                                if (params != null && !params.isEmpty()) {
                                    // Only the poiGridDisplay key matters and the loop stops at
                                    // it; a params map without that key leaves isParamsFilled
                                    // false, which clears endNode below.
                                    for (String key : params.keySet()) {
                                        if (key.equals("poiGridDisplay")) {
                                            //here we have stored param that defines grid view, compare with MAPONLY
                                            String gridDisplayValue = (String) params.get(key);
                                            // Any display value other than MAPONLY, including
                                            // null, keeps endNode and stores the current map
                                            // search word, trimmed, in that node's FilterWrapper,
                                            // creating the map and the wrapper on first use;
                                            // MAPONLY leaves isParamsFilled false so the node is
                                            // dropped.
                                            if (!StructureNode.POIGRID_DISPLAY.MAPONLY.name().equals(gridDisplayValue)) {
                                                isParamsFilled = true;
                                                //add search word filter for this link
                                                if (AppData.getInstance().getMapOfNodeFilters() == null) {
                                                    AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
                                                }
                                                if (AppData.getInstance().getMapOfNodeFilters().get(filterView.mapActivity.endNode.getId()) == null) {
                                                    AppData.getInstance().getMapOfNodeFilters().put(filterView.mapActivity.endNode.getId(), new FilterWrapper());
                                                }
                                                FilterWrapper filterWrapper = AppData.getInstance().getMapOfNodeFilters().get(filterView.mapActivity.endNode.getId());
                                                if (filterWrapper != null) {
                                                    String searchWordFilterStr = "" + AppData.getInstance().getMapSearchWordFilter();
                                                    filterWrapper.setSearchWord(searchWordFilterStr.trim());
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    //no link params were detected, reset navigation var
                                    if (!isParamsFilled) {
                                        filterView.mapActivity.endNode = null;
                                        // The panel is hidden only while the filter view is GONE;
                                        // with the filter view showing, the panel is left as it
                                        // is.
                                        if (filterView.mapActivity.filterView.getVisibility() == View.GONE) {
                                            filterView.mapActivity.hideBottomPanel();
                                        }
                                    } else {
                                        //show bottom panel with arrow
                                        if (filterView.mapActivity.filterView.getVisibility() == View.GONE && !filterView.mapActivity.isInitialized) {
                                            // Applies only while the filter view is GONE and
                                            // isInitialized is false; otherwise endNode stays set
                                            // but the panel is untouched.
                                            filterView.mapActivity.fromGrid = true;
                                            filterView.mapActivity.bottomPanel.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else {
                                    //no params were detected, reset navigation var
                                    filterView.mapActivity.endNode = null;
                                }
                            } else {
                                //no params were detected, reset navigation var
                                filterView.mapActivity.endNode = null;
                            }
                        }
                    } catch (Exception e) {
                    }

                    //if union mode is checked
                    if (filterView.isUnionMode) {
                        //get found tags hierarchically
                        for (PoiTagIndex selectedTag : AppData.getInstance().getSelectedTags()) {
                            //check if selectedTag exists as tag with subtags
                            if (!AppData.getInstance().getSubTagIndexMap().containsKey(selectedTag.getDictionaryNodeId())) {
                                // Each tag narrows listOfIds with retainAll rather than adding to
                                // it, so only ids shared by all tags survive. For example, tags A
                                // with ids {1,2,3} and B with {2,3,4} first give {1,2,3,4};
                                // retaining A then B leaves {2,3}. A tag outside the subtag map
                                // that has child tags is narrowed by each child's ids instead of
                                // its own.
                                if (!selectedTag.getChildTags().isEmpty()) {
                                    for (PoiTagIndex childTag : selectedTag.getChildTags().values()) {
                                        listOfIds.retainAll(childTag.getAllPoiIds());
                                    }
                                } else {
                                    listOfIds.retainAll(selectedTag.getAllPoiIds());
                                }
                            } else {
                                //selectedTag should have tree view
                                Set<PoiTagIndex> listOfPoiIdsByTopTag = AppData.getInstance().getSubTagIndexMap().get(selectedTag.getDictionaryNodeId());
                                // A tag in the subtag map is narrowed by every leaf in turn, so an
                                // id must belong to all its leaves; a null entry leaves the set
                                // unchanged, unlike the gathering loop, which fell back to the
                                // tag's own ids.
                                if (listOfPoiIdsByTopTag != null) {
                                    for (PoiTagIndex selectedTagLeaf : listOfPoiIdsByTopTag) {
                                        listOfIds.retainAll(selectedTagLeaf.getAllPoiIds());
                                    }
                                }
                            }
                        }
                        // In either mode an empty id set publishes an empty list at once; break
                        // leaves the switch, so the final publishResults is not reached a second
                        // time.
                        if (listOfIds.isEmpty()) {
                            listOfPoi = new ArrayList<>();
                            filterView.publishResults(listOfPoi);
                            break;
                        }
                    } else {
                        if (listOfIds.isEmpty()) {
                            listOfPoi = new ArrayList<>();
                            filterView.publishResults(listOfPoi);
                            break;
                        }
                    }
                    String searchWordFilterStr = "" + AppData.getInstance().getMapSearchWordFilter();
                    // A blank search word queries by ids alone; otherwise the trimmed word is
                    // passed as an extra filter, with the id set copied into a new list for the
                    // helper.
                    if(searchWordFilterStr.trim().isEmpty()) {
                        listOfPoi = GlobalSearchHelper.getAGPoisFromCurrentDbByIds(new ArrayList(listOfIds));
                    } else{
                        listOfPoi = GlobalSearchHelper.getAGPoisFromCurrentDbByIds(new ArrayList(listOfIds), searchWordFilterStr.trim());
                    }
                }
                // Reached with the empty list from the nothing-selected branch or with the POIs
                // returned by the database lookup.
                filterView.publishResults(listOfPoi);
            }
        }
    }
}
