/*
 * Looks up the point named by the poiId extra and shows its HTML in a web view. A missing point
 * closes the screen at once.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.webkit.WebView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import poi.PoiItem;

/**
 * A web-type point (extra poiId, optional activityTitle): its HTML, the long description where it
 * has one, shown from the guide's own content.
 */
public class HotelInfoPOIHtmlOfflineActivity extends AGActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_poi_html_offline);
        // Without a loaded content container the point is not looked up at all, so the screen
        // closes rather than showing an empty page.
        PoiItem poi = AppData.getInstance().getContainer() == null ? null : AppData.getInstance().getPoiById(getIntent().getStringExtra("poiId"));
        if (poi == null) {
            finish();
            return;
        }
        String title = getIntent().getStringExtra("activityTitle");
        updateToolbar(title != null ? title : poi.getTitle());
        // The long description wins whenever it is non-null. A point with neither text loads an
        // empty page, because null becomes "".
        String html = poi.getLongDescription() != null ? poi.getLongDescription() : poi.getDescription();
        ((WebView) findViewById(R.id.webView)).loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
    }
}
