/*
 * Builds the slide pages from the POIs whose ids arrive in the poiList extra. For each POI,
 * SlideShowActivity's addPages adds its pages, then a white TextView lists its comments separated
 * by blank lines. The first POI's comment view is kept so submitComment can refresh it, and the
 * index of the page shown is tracked in the static currentPage.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.SlideShowActivity;

import java.util.ArrayList;

import poi.PoiItem;

/**
 * The user's comment points (extras poiList, KEY_IMAGEINDEX): each one's pictures, then a page of
 * its comments. A confirmed new comment is added to the first point.
 */
public class SlideShowCommentActivity extends SlideShowActivity {
    /** The page shown last. */
    public static int currentPage;
    public PoiItem commentPoi;
    public TextView commentsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> poiIds = getIntent().getStringArrayListExtra("poiList");
        // Returns early when the base setup has already finished the activity or no ids were
        // passed; commentPoi then stays null and submitComment does nothing.
        if (isFinishing() || poiIds == null) return;
        for (PoiItem poi : AppData.getInstance().getPOIs(poiIds)) {
            addPages(poi);
            TextView comments = new TextView(this);
            comments.setTextColor(Color.WHITE);
            comments.setText(TextUtils.join("\n\n", poi.getComments()));
            pages.add(comments);
            if (commentPoi == null) {
                commentPoi = poi;
                commentsView = comments;
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });
        // currentPage is static, so every instance shares it and it keeps its value after the
        // screen closes.
        currentPage = getIntent().getIntExtra("KEY_IMAGEINDEX", 0);
        showPages(currentPage);
    }

    public void submitComment(String text) {
        if (commentPoi == null || text == null || text.trim().isEmpty()) return;
        // The text is trimmed before it is stored, so "  hi " is added as "hi"; the page text is
        // then rebuilt from the whole list.
        commentPoi.comments.add(text.trim());
        commentsView.setText(TextUtils.join("\n\n", commentPoi.getComments()));
    }
}
