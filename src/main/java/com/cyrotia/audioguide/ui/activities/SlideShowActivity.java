/*
 * Builds one ImageView page for each picture and hands the list to a ViewPager. The point's images
 * come first (mobile-filtered, capped at 20), then its video thumbnails. onCreate reads the point
 * and the starting index from the intent. showPages is called only after every page has been
 * added.
 */
package com.cyrotia.audioguide.ui.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.model.VideoFile;

import java.util.ArrayList;

import adapters.ViewListPagerAdapter;
import poi.PoiItem;

/**
 * A point's pictures (at most 20), then its videos' thumbnails, one a page (extras KEY_POI_ID,
 * KEY_IMAGEINDEX for the page shown first, title).
 */
public class SlideShowActivity extends AGActionBarActivity {
    public final ArrayList<View> pages = new ArrayList<>();
    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or viewPager would be null.
        setContentView(R.layout.activity_slide_show_for_chat);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Without loaded content the screen closes before any extra is read.
        if (AppData.getInstance().getContainer() == null) {
            finish();
            return;
        }
        updateToolbar(getIntent().getStringExtra("title"));
        PoiItem poi = AppData.getInstance().getPoiById(getIntent().getStringExtra("KEY_POI_ID"));
        // An unknown point id adds no pages, and the pager is still shown, empty.
        if (poi != null) addPages(poi);
        // The index defaults to 0; ViewPager clamps an index past the last page to the last page.
        showPages(getIntent().getIntExtra("KEY_IMAGEINDEX", 0));
    }

    public void addPages(PoiItem poi) {
        // Only the first name of each returned entry is used to fetch the drawable.
        for (String[] names : AppData.getInstance().getImagesNames(poi, AppData.ImageFilter.MOBILE, 20)) {
            addPage(AppData.getInstance().getImageByName(names[0]));
        }
        for (VideoFile video : poi.getVideos()) {
            addPage(AppData.getInstance().getVideoThumbnail(video.getThumbnail()));
        }
    }

    public void addPage(Drawable picture) {
        ImageView page = new ImageView(this);
        page.setImageDrawable(picture);
        pages.add(page);
    }

    public void showPages(int first) {
        viewPager.setAdapter(new ViewListPagerAdapter(pages));
        viewPager.setCurrentItem(first);
    }
}
