/*
 * Runs the map filter panel, made of a tag grid, a sub-tag list, a row of selected-tag chips, a
 * keyword search field and an address search field. reloadTags builds the tag and item lists from
 * the AppData filter cache and picks a default tag if none is selected. It then rebuilds the
 * chips, updates the latch and calls scheduleFilter. scheduleFilter posts FilterTagsTask to a
 * background HandlerThread, and publishResults stores the resulting POIs and passes the count and
 * listener updates back to the main thread. Selected tags, the search word and the sub-tag map
 * live in the AppData singleton and are shared with the listeners that handle tag toggling and
 * removal.
 */
package com.cyrotia.audioguide.ui.components;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.misc.TagIndex;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import adapters.AudioDownloadCancelListener;
import adapters.TagAdapter;
import callbacks.CallButtonClickListener;
import app.ui.listeners.FilterResultReadyListener;
import listeners.RemoveTagClickListener;
import app.ui.listeners.TagToggleListener;
import poi.PoiItem;
import app.prefs.AppPreferences;
import app.tasks.FilterTagsTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Показывает фильтр карты (сетка тэгов и поле для поиска)
 */
public class FilterViewFast extends RelativeLayout {

    static {
        new AtomicInteger(1);
    }

    public EditText searchWordText;
    public EditText searchWordTextAddress;
    public RecyclerView tagRecyclerView;
    public RecyclerView subTagRecyclerView;
    public LinearLayout selectedItemsPanel;
    public TextView poiFilteredCount;
    public RelativeLayout latchLayout;

    public HorizontalScrollView horizontalScrollView;
    public TextView latchIntersectText;
    public TextView latchUnionText;
    public ImageView intersectOrUnionIcon;
    public ImageView selectAllButton;

    public RelativeLayout selectAllButtonLayout;

    public CardView okButton;
    public ImageView voiceRecognitionFilter;
    public ImageView voiceRecognitionFilterAddress;

    public ImageView hideFilterButtonAddress;


    public TextView addressText;
    public TextView addressText2;
    public ImageView magnifyIconAddress;

    public final Handler uiHandler = new Handler(); // UIHandler
    /**
     * Wraps scheduleFilter so it can be posted to a Handler; it has to run on the UI thread
     * because scheduleFilter writes to poiFilteredCount.
     */
    public final Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleFilter();
        }
    };

    /**
     * Filtering runs on this thread, not the UI thread. It is started in the constructor, except
     * in edit mode. It is quit when the view is detached, and scheduleFilter starts a fresh one
     * if needed.
     */
    public HandlerThread workerThread = new HandlerThread("applyFilterTread");

    /**
     * The same task instance is posted every time, which is what lets scheduleFilter drop a
     * pending run with removeCallbacks.
     */
    public final FilterTagsTask applyFilterTask = new FilterTagsTask(this, 8);

    /**
     * Stays null until the first scheduleFilter call and again after detach; scheduleFilter then
     * creates it from the worker thread's looper.
     */
    public Handler workerHandler;
    /**
     * Items for the first-level tags, sorted by name, with the currently selected tags taken out;
     * rebuilt by reloadTags.
     */
    public ArrayList<ILabelledImage> poiList = new ArrayList<ILabelledImage>();

    /**
     * Item lookup by id, rebuilt in reloadTags and used there to find each selected tag's entry in
     * poiList.
     */
    public final HashMap<String, ILabelledImage> poiById = new HashMap<String, ILabelledImage>();
    /**
     * First-level tags of the filter cache keyed by dictionary node id; cleared and refilled on
     * each reloadTags.
     */
    public final HashMap<String, PoiTagIndex> tagIndexById = new HashMap<>();
    /**
     * Toggled by the latch; updateLatchState shows the current value.
     */
    public boolean isUnionMode = false;
    /**
     * Replaced as a whole by publishResults, then read on the main thread when the count and
     * listener are updated.
     */
    public List<PoiItem> filteredPois = new ArrayList<>();
    public LabelledImageComparator poiComparator = new LabelledImageComparator();

    public TagAdapter filterResultsCallback;
    public FilterResultReadyListener filterResultReadyListener;
    public FastMapActivity mapActivity;
    public AudioDownloadCancelListener filterPoiListener;

    /**
     * Set to 2 when both screen sides are at least 800 dp, otherwise left at 0; only the value 2
     * changes the grid to 6 columns in landscape.
     */
    public int gridMode = 0;
    public float density = AGApplication.instance.getResources().getDisplayMetrics().density;


    public FilterViewFast(Context context, AttributeSet attrs) {
        super(context, attrs);
        int width = AGApplication.instance.getResources().getDisplayMetrics().widthPixels;
        int height = AGApplication.instance.getResources().getDisplayMetrics().heightPixels;

        // Example: a 1600×2560 px screen at density 2 is 800×1280 dp, so both tests pass and
        // gridMode becomes 2.
        if ((width / density >= 800) && (height / density >= 800)) {

            gridMode = 2;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.filter_layout_fast, this);

        // Returning here leaves workerThread in state NEW; scheduleFilter starts it if it is still
        // NEW.
        if (isInEditMode()) {
            return;
        }

        // Started early so the looper is ready by the time scheduleFilter asks for it.
        workerThread.start();

        searchWordText = (EditText) findViewById(R.id.searchWordText);
        searchWordTextAddress = (EditText) findViewById(R.id.searchWordText_Address);
        LinearLayout clearIcon = (LinearLayout) findViewById(R.id.clear_icon);
        LinearLayout clearIconAddress = (LinearLayout) findViewById(R.id.clear_icon_Address);

        tagRecyclerView = (RecyclerView) findViewById(R.id.hotelInfoFilterRecyclerView);
        tagRecyclerView.setPadding((int) context.getResources().getDimension(R.dimen.planning_text_view_padding), 0,
            (int) context.getResources().getDimension(R.dimen.planning_text_view_padding), 0);
        subTagRecyclerView = (RecyclerView) findViewById(R.id.hotelInfoSubFilterRecyclerView);
        selectedItemsPanel = (LinearLayout) findViewById(R.id.selectedItemsLLPanel);

        poiFilteredCount = (TextView) findViewById(R.id.poiFiltered);
        latchLayout = (RelativeLayout) findViewById(R.id.latchRL);
        horizontalScrollView = findViewById(R.id.horScrollView);
        latchIntersectText = (TextView) findViewById(R.id.latchIntersectTV);
        latchUnionText = (TextView) findViewById(R.id.latchUnionTV);
        intersectOrUnionIcon = (ImageView) findViewById(R.id.intersectOrUnionLatchIV);
        selectAllButton = (ImageView) findViewById(R.id.menu_select_all_button);
        selectAllButtonLayout = (RelativeLayout) findViewById(R.id.menu_select_all_button_RL);
        okButton = (CardView) findViewById(R.id.menu_ok_button);
        voiceRecognitionFilter = findViewById(R.id.voice_recognition_filter);
        voiceRecognitionFilterAddress = findViewById(R.id.voice_recognition_filter_Address);
        hideFilterButtonAddress = findViewById(R.id.hideFilterButton_Address);
        addressText = findViewById(R.id.address_TV);
        addressText2 = findViewById(R.id.address_TV_2);
        magnifyIconAddress = findViewById(R.id.magnify_icon_Address_IV);

        GridLayoutManager lm;
        // The column count is chosen once, at construction: 6 in landscape on a large screen,
        // otherwise 4.
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && gridMode == 2)) {
            lm = new GridLayoutManager(getContext(), 6);
        } else {
            lm = new GridLayoutManager(getContext(), 4);
        }
        lm.setSmoothScrollbarEnabled(true);
        tagRecyclerView.setLayoutManager(lm);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        subTagRecyclerView.setLayoutManager(linearLayoutManager);

        // Flipping the mode redraws the latch and reruns the filter with the new mode.
        latchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isUnionMode = !isUnionMode;
                updateLatchState();
                scheduleFilter();
            }
        });
        // Clears both the field and the stored map search word, so a later reloadTags does not put
        // the old word back.
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchWordText.setText("");
                AppData.getInstance().setMapSearchWordFilter("");
            }
        });

        // Resets the address search to its empty look: placeholder text, dimmed hide and magnify
        // icons, and cleared stored addresses. mapActivity is used directly here, so setFma must
        // have been called before this icon can be clicked.
        clearIconAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapActivity.lastSearch = "";
                searchWordTextAddress.setText("");
                addressText.setText(getResources().getString(R.string.search_by_address));
                addressText2.setText("");
                hideFilterButtonAddress.setAlpha(0.3f);
                magnifyIconAddress.setAlpha(0.3f);

                AppPreferences.instance.setSearchedAddressOnMap("");
                AppPreferences.instance.clearStoredAddressesOnMap();
            }
        });

        //вызываем вручную, чтобы начальное состояние показывалось правильно
        updateLatchVisibility();
        updateLatchState();
    }

    /**
     * HandlerThread.quit drops pending tasks, and a quit thread cannot be started again. A fresh
     * unstarted thread therefore replaces it, and the handler is cleared so the next
     * scheduleFilter rebuilds both.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        workerThread.quit();
        workerThread = new HandlerThread("applyFilterTread");
        workerHandler = null;
    }



    /**
     * Dims one label to 0.5 alpha and turns the icon by 0 or 180 degrees to show which mode is
     * active.
     */
    public final void updateLatchState() {
        if (!isUnionMode) {
            latchIntersectText.setAlpha(0.5f);
            latchUnionText.setAlpha(1f);
            intersectOrUnionIcon.setRotation(0f);
        } else {
            latchIntersectText.setAlpha(1f);
            latchUnionText.setAlpha(0.5f);
            intersectOrUnionIcon.setRotation(180f);
        }
    }

    /**
     * The latch appears only when choosing a mode makes sense: more than one tag is selected, or
     * the single selected tag has child tags. Example: one selected tag with no children hides it.
     */
    public final void updateLatchVisibility() {
        if (AppData.getInstance().getSelectedTags().size() > 1 ||
            (AppData.getInstance().getSelectedTags().size() == 1 && !AppData.getInstance().getSelectedTags().iterator().next().getChildTags().isEmpty())) {
            latchLayout.setVisibility(View.VISIBLE);
        } else {
            latchLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Must run on the UI thread; "--" stays in the count field until publishResults writes the new
     * count.
     */
    public final void scheduleFilter() {
        poiFilteredCount.setText("--");

        if (workerHandler == null) {
            if (workerThread.getState() == Thread.State.NEW) {
                workerThread.start();
            }
            workerHandler = new Handler(workerThread.getLooper());
        }
        // Removing the pending run first leaves at most one queued filter run; a run that is
        // already executing is not interrupted. Example: three quick calls queue one run.
        workerHandler.removeCallbacks(applyFilterTask);
        workerHandler.post(applyFilterTask);

    }

    /**
     * Assigns filteredPois on the calling thread and sends all view updates to the main thread,
     * either through the map activity or through a main-looper Handler.
     */
    public final void publishResults(List<PoiItem> listPoi) {
        filteredPois = listPoi;
        // Built before posting so the text matches the list size at publish time.
        final String text = "" + filteredPois.size();

        if (mapActivity != null) {
            // With a map activity the update is done by CallButtonClickListener, and the fallback
            // branch below, which also notifies filterResultReadyListener, does not run.
            mapActivity.runOnUiThread(new CallButtonClickListener(this, text, 5));
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    poiFilteredCount.setText(text);

                    if (filterResultReadyListener != null) {
                        filterResultReadyListener.onFilterResultReady(filteredPois);
                    }
                }
            });
        }
    }

    /**
     * Order matters: the lists are rebuilt first, then the default selection is made, then
     * selected tags are removed from poiList. Only after that are the chips, latch and filter run
     * refreshed.
     */
    public final void reloadTags() {
        PoiTagIndex filterPoiCache = AppData.getInstance().getFilterPoiCache();
        filterPoiCache.reduceTreeLevels();

        // Only the first level of the cache is used for the grid.
        Collection<? extends TagIndex> roots = filterPoiCache.getChildTags().values();

        ArrayList<TagIndex> firstLevelTags = new ArrayList<TagIndex>(roots);

        tagIndexById.clear();

        //Добавление дочерних нодов в основной tagIndex по id
        for (TagIndex t : firstLevelTags) {
            // Each first-level child is stored as PoiTagIndex, so every child of the cache has to
            // be one.
            tagIndexById.put(t.getDictionaryNodeId(), (PoiTagIndex) t);
        }
        //получение накопившихся Poi Item
        poiList = GlobalSearchHelper.getFromCurrentDbByIds(new ArrayList<String>(tagIndexById.keySet()));

        //сортировка
        Collections.sort(poiList, poiComparator);

        //мапа элементов по id
        poiById.clear();
        for (ILabelledImage ua : poiList) {
            poiById.put(ua.getId(), ua);
        }

        //первоначально выбираем один тэг Sight, если больше не был выбран ранее
        if (AppData.getInstance().getSelectedTags().isEmpty()) {
            // The default is the "sight" child of the cache root, or the root itself when that
            // child does not exist.
            Set<PoiTagIndex> initialTagSet = new HashSet<>();

            PoiTagIndex rootPoiTagIndex = AppData.getInstance().getFilterPoiCache();

            PoiTagIndex childPoiTagIndex = rootPoiTagIndex.getChildTag("sight");
            initialTagSet.add(childPoiTagIndex != null ? childPoiTagIndex : rootPoiTagIndex);
            AppData.getInstance().getSelectedTags().addAll(initialTagSet);
        }


        //Убираем из списка Poi ноды, которые выбраны пользователем
        for (PoiTagIndex tagIndex : AppData.getInstance().getSelectedTags()) {
            // A selected tag with no item in poiById gives null, indexOf returns -1 and nothing is
            // removed.
            ILabelledImage a = poiById.get(tagIndex.getDictionaryNodeId());
            int index = poiList.indexOf(a);
            if (index >= 0 && index < poiList.size()) {
                poiList.remove(index);
            }
        }
        // The saved search word is put back into the field only when it is non-empty, so an empty
        // saved value leaves the field as it is.
        if (AppData.getInstance().getMapSearchWordFilter() != null &&!AppData.getInstance().getMapSearchWordFilter().isEmpty()) {
            searchWordText.setText(AppData.getInstance().getMapSearchWordFilter());
        }

        // перестраиваем панель выбранных тэгов
        rebuildSelectedTags();

        // при необходимости добавляется защелка vs защелка убирается
        updateLatchVisibility();

        // триггер фильтрации
        scheduleFilter();
    }






    /**
     * Switches back from the sub-tag view: hides the sub-tag list, the select-all control and the
     * OK button, and shows the tag grid.
     */
    public static void showTagList(FilterViewFast fv) {
        fv.subTagRecyclerView.setVisibility(View.GONE);
        fv.selectAllButtonLayout.setVisibility(View.GONE);
        fv.okButton.setVisibility(View.GONE);
        fv.tagRecyclerView.setVisibility(View.VISIBLE);
    }



    /**
     * The background shows whether the tag itself is among the selected tags.
     */
    public static void updateSelectAllIcon(FilterViewFast fv, PoiTagIndex tag) {
        boolean selectedTagsContainsTag = AppData.getInstance().getSelectedTags().contains(tag);
        fv.selectAllButton.setBackgroundResource(selectedTagsContainsTag ? R.drawable.ic_background_square_2 : R.drawable.ic_background_square);
    }








    /**
     * Hides the panel and gives the map its toolbar back. With an end node set and the map not yet
     * initialized, the bottom panel is shown and fromGrid is set; with no end node the bottom
     * panel is hidden. Without a map activity only the panel is hidden.
     */
    public final void hideFilter() {
        setVisibility(View.GONE);
        if (mapActivity != null) {
            mapActivity.bottomToolbar.setVisibility(View.VISIBLE);
            if (mapActivity.endNode != null) {

                if (!mapActivity.isInitialized) {
                    mapActivity.fromGrid = true;
                    mapActivity.bottomPanel.setVisibility(View.VISIBLE);
                }
            } else {
                mapActivity.hideBottomPanel();
            }
        }
    }

    public void setFma(FastMapActivity fma) {
        this.mapActivity = fma;
    }

    public void setFilterResultReadyListener(FilterResultReadyListener filterResultReadyListener) {
        this.filterResultReadyListener = filterResultReadyListener;
    }

    public FilterResultReadyListener getFilterResultReadyListener() {
        return filterResultReadyListener;
    }


    public TextView getAddress_TV() {
        return addressText;
    }

    public TextView getAddress_TV_2() {
        return addressText2;
    }

    public ImageView getHideFilterButton_Address() {
        return hideFilterButtonAddress;
    }

    public EditText getmSearchWordText_Address() {
        return searchWordTextAddress;
    }

    public void setEditText(String text) {
        searchWordText.setText(text);
    }

    public void setEditText_Address(String text) {
        searchWordTextAddress.setText(text);
    }

    /**
     * Rebuilds one chip per selected tag from scratch. Each chip has a 60-unit-high frame holding
     * a 40-unit bottom-aligned body with an optional arrow and the name. A 40×40 cross sits on the
     * body's right edge and a small red dot at the top left. The panel then scrolls to its end.
     */
    public final void rebuildSelectedTags() {
        selectedItemsPanel.removeAllViews();

        float multiplicationFactor = 1f;
        // Large device classes scale every size by 1.5. Example: at density 2 the chip frame is 60
        // × 2 × 1.5 = 180 px high, against 120 px otherwise.
        if (com.cyrotia.audioguide.ui.activities.AGActionBarActivity.deviceSizeClass > 0) {
            multiplicationFactor = 1.5f;
        }

        for (PoiTagIndex tagIndex : AppData.getInstance().getSelectedTags()) {
            float scale = Resources.getSystem().getDisplayMetrics().density;

            RelativeLayout parentLayout = new RelativeLayout(getContext());
            parentLayout.setPadding(
                (int) (0 * scale * multiplicationFactor),
                (int) (4 * scale * multiplicationFactor),
                (int) (4 * scale * multiplicationFactor),
                (int) (4 * scale * multiplicationFactor)
            );

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (60 * scale * multiplicationFactor)
            );

            layoutParams.setMargins((int)(0 * scale * multiplicationFactor), 0, (int)(4 * scale * multiplicationFactor), 0);
            parentLayout.setLayoutParams(layoutParams);

            LinearLayout childLayout = new LinearLayout(getContext());
            childLayout.setGravity(Gravity.CENTER);
            childLayout.setBackground(getResources().getDrawable(R.drawable.border_show_button_2));
            childLayout.setPadding((int)(4 * scale * multiplicationFactor), (int)(4 * scale * multiplicationFactor), (int)(4 * scale * multiplicationFactor), (int)(4 * scale * multiplicationFactor));
            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (40 * scale * multiplicationFactor)
            );
            childParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            childLayout.setLayoutParams(childParams);


            //red dot
            ImageView imageView1 = new ImageView(getContext());
            imageView1.setImageResource(R.drawable.red_circle);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int) (12 * scale * multiplicationFactor), (int) (12 * scale * multiplicationFactor));
            params1.setMargins((int) (14 * scale * multiplicationFactor), (int) (7 * scale * multiplicationFactor), 0, 0);
            imageView1.setLayoutParams(params1);
            // The dot starts hidden and is added first so it lies beneath later children; its
            // final visibility is decided after the chip is built.
            imageView1.setVisibility(View.INVISIBLE);
            parentLayout.addView(imageView1);

            //arrow only when childs present
            if (tagIndex.getChildTags().size() > 0) {

                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(R.drawable.green_arrow);
                imageView.setPadding(
                    (int) (10 * scale * multiplicationFactor),
                    (int) (10 * scale * multiplicationFactor),
                    (int) (10 * scale * multiplicationFactor),
                    (int) (10 * scale * multiplicationFactor)
                );
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    (int) (32 * scale * multiplicationFactor),
                    (int) (32 * scale * multiplicationFactor)
                );

                imageView.setLayoutParams(params2);
                childLayout.addView(imageView);

                imageView.setOnClickListener(new TagToggleListener(FilterViewFast.this, imageView, tagIndex, parentLayout, imageView1));
            }

            TextView textView = new TextView(getContext());
            textView.setTextColor(getResources().getColor(R.color.colorPrimary2));
            textView.setTextSize(14);
            // The context is cast to AGActionBarActivity, so the view has to be hosted in that
            // activity. Text is 14 sp by default, 18 sp for size class 1 and 20 sp for class 2.
            if (((AGActionBarActivity) getContext()).deviceSizeClass == 1) {
                textView.setTextSize(18);
            }
            if (((AGActionBarActivity) getContext()).deviceSizeClass == 2) {
                textView.setTextSize(20);
            }
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);


            // The name comes from the dictionary node; a missing id or node falls back to the
            // placeholder text below.
            String text = (tagIndex.getDictionaryNodeId() != null && AppData.getInstance().getNodeById(tagIndex.getDictionaryNodeId()) != null)
                ? AppData.getInstance().getNodeById(tagIndex.getDictionaryNodeId()).getName() : null;
            // Если текст не удалось получить, задаем значение по умолчанию
            if (text == null) {
                text = "name not defined";
            }
            // Устанавливаем текст в TextView
            textView.setText(text);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (40 * scale * multiplicationFactor)
            );
            // With an arrow the left padding is 0, because the arrow's own padding already spaces
            // the text.
            if (tagIndex.getChildTags().size() > 0) {
                textView.setPadding(
                    0,
                    0,
                    (int) (10 * scale * multiplicationFactor),
                    (int) (4 * scale * multiplicationFactor)
                );
            } else {
                textView.setPadding(
                    (int) (10 * scale * multiplicationFactor),
                    (int) (0 * scale * multiplicationFactor),
                    (int) (10 * scale * multiplicationFactor),
                    (int) (4 * scale * multiplicationFactor)
                );
            }
            textView.setLayoutParams(textViewParams);
            textView.setGravity(Gravity.CENTER);
            childLayout.addView(textView);


            parentLayout.addView(childLayout);

            ImageView imageView0 = new ImageView(getContext());
            imageView0.setImageResource(R.drawable.filter_cross);


            imageView0.setPadding(
                (int) (16 * scale * multiplicationFactor),
                0,
                0,
                (int) (16 * scale * multiplicationFactor)
            );
            // The cross's ALIGN_RIGHT rule refers to the body by id, so the body needs a generated
            // id before the rule is added.
            int childLayoutId = View.generateViewId();
            childLayout.setId(childLayoutId);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (40 * scale * multiplicationFactor),
                (int) (40 * scale * multiplicationFactor)
            );
            // Left and bottom padding of 16 push the cross image into the top-right part of its
            // 40×40 box, over the body's corner.
            params.addRule(RelativeLayout.ALIGN_RIGHT, childLayoutId);
            imageView0.setLayoutParams(params);

            // The removal listener gets this view and the tag.
            imageView0.setOnClickListener(new RemoveTagClickListener(FilterViewFast.this, tagIndex));
            parentLayout.addView(imageView0);

            //if red dot needed need to check if map contains key and select only unchecked
            if (AppData.getInstance().getSubTagIndexMap().containsKey(tagIndex.getDictionaryNodeId())) {
                if (AppData.getInstance().getSubTagIndexMap().get(tagIndex.getDictionaryNodeId()).size() < tagIndex.getChildTags().size()){
                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.bringToFront();
                } else {
                    imageView1.setVisibility(View.INVISIBLE);
                }
            } else {
                imageView1.setVisibility(View.INVISIBLE);
            }

            selectedItemsPanel.addView(parentLayout);
            selectedItemsPanel.invalidate();
        }
        // Animates the row toward a large scrollX; HorizontalScrollView clamps scroll positions,
        // so the row stops at its right end with the last chip in view.
        ObjectAnimator anim = ObjectAnimator.ofInt(horizontalScrollView, "scrollX", 9000);
        anim.start();
    }

    /** Orders the tags by name, ignoring case; a tag without a name comes first. */
    public static final class LabelledImageComparator implements Comparator<ILabelledImage> {
        @Override
        public int compare(ILabelledImage a, ILabelledImage b) {
            // A null name counts as the empty string. Example: "bar" sorts before "Zoo", because
            // case is ignored.
            return String.CASE_INSENSITIVE_ORDER.compare(a.getName() == null ? "" : a.getName(), b.getName() == null ? "" : b.getName());
        }
    }
}
