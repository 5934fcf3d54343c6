/*
 * Pages are title and text pairs held in one list that the PagerAdapter reads. onCreate fills the
 * list from the stored intro help rows or falls back to one welcome page, and showIntroHelp later
 * replaces it with rows from the server. The prev and next buttons move the pager. done records
 * the intro as seen for the target screen, starts that screen by class name, and finishes.
 * IntroHelpLoader only carries a reference to this screen for the request that feeds
 * showIntroHelp.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrotia.audioguide.data.hotels.HelpData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.ArrayList;
import java.util.List;

import app.prefs.AppPreferences;
import logging.Logger;

/**
 * The intro shown once before a screen: its pages come from the intro help the app keeps, or else
 * the app's own welcome. Done marks the intro seen for the screen named in activityClassName and
 * opens it again with the caller's extras and link.
 */
public class HotelInfoIntroActivity extends AGActionBarActivity {

    public PagerAdapter pagerAdapter;
    /**
     * Each entry is a two-element array: index 0 is the title and index 1 is the text.
     */
    private final List<String[]> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_intro);
        for (HelpData help : PushHistoryDB.getInstance().getAllIntroHelpRows()) {
            pages.add(new String[] {help.getTitle(), help.getDescription()});
        }
        // The fallback guarantees at least one page, so the pager never starts empty.
        if (pages.isEmpty()) pages.add(new String[] {getString(R.string.intro_title), getString(R.string.intro_text)});
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = LayoutInflater.from(container.getContext()).inflate(R.layout.intro_page, container, false);
                ((TextView) page.findViewById(R.id.intro_page_title)).setText(pages.get(position)[0]);
                ((TextView) page.findViewById(R.id.intro_page_text)).setText(pages.get(position)[1]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // POSITION_NONE makes the pager drop and rebuild every page on
                // notifyDataSetChanged, which showIntroHelp relies on after replacing the list.
                return POSITION_NONE;
            }
        };
        ViewPager pager = findViewById(R.id.intro_pager);
        pager.setAdapter(pagerAdapter);
        IntroPageChangeListener listener = new IntroPageChangeListener(this);
        pager.addOnPageChangeListener(listener);
        // The pager does not report its current page to a listener added afterwards, so page 0 is
        // selected by hand to set up the screen's first state.
        listener.onPageSelected(0);
        // ViewPager clamps the index, so prev on the first page and next on the last page stay
        // where they are.
        findViewById(R.id.page_prev).setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() - 1));
        findViewById(R.id.page_next).setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        findViewById(R.id.intro_done).setOnClickListener(v -> done());
    }

    /** Marks the intro seen and returns to the screen it was shown for. */
    public void done() {
        // Without extras, an empty Bundle is used instead, so every lookup below falls back to its
        // default.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        String activityClassName = extras.getString("activityClassName", ".hotels.HotelInfoStartPageActivity");
        AppPreferences.instance.addIntroFile(activityClassName);
        try {
            // Example: the default name starts with a dot and is appended to AGActionBarActivity's
            // package, giving
            // com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity.
            Intent intent = new Intent(this, Class.forName(AGActionBarActivity.class.getPackage().getName() + activityClassName));
            intent.putExtra("isFromMenu", extras.getBoolean("isFromMenu", false));
            intent.putExtra("dataStringStoredInIntro", extras.getString("dataStringStoredInIntro"));
            // The caller's data URI is passed on, so the target screen still sees the link it was
            // opened with.
            intent.setData(getIntent().getData());
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            Logger.error("HotelInfoIntroActivity", "Exception!!!", e);
        }
        // finish runs even when the class is not found, so a bad name closes the intro without
        // opening anything; by then the intro is already marked seen.
        finish();
    }

    /** Shows the intro help that the server sent, in place of the pages shown. */
    public void showIntroHelp(HelpData[] rows) {
        pages.clear();
        for (HelpData help : rows) pages.add(new String[] {help.getTitle(), help.getDescription()});
        pagerAdapter.notifyDataSetChanged();
    }

    /** The intro help could not be had: the pages shown stay, with the error told. */
    public void showIntroError() {
        AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
    }

    /** The request for the intro help; DeferredTask shows its answer on the intro. */
    public static final class IntroHelpLoader {
        public final HotelInfoIntroActivity outer;

        public IntroHelpLoader(HotelInfoIntroActivity outer) {
            this.outer = outer;
        }
    }
}
