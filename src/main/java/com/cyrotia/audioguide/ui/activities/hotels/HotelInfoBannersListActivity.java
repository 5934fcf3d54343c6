/*
 * Shows all special offers, meaning repository items whose type is "SPE", in a grid under a
 * caption row. The toolbar title comes from an "activityTitle" extra or a default string. The
 * number of columns grows with the screen width in dp, and the caption row spans every column.
 * Item taps only play a short animation here.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import adapters.ContentAdapter;
import promotions.ContentItem;
import repository.ItemRepository;

import java.util.ArrayList;

public class HotelInfoBannersListActivity extends AGActionBarActivity implements OnChatItemClickListener {

    public String activityTitle = null;

    public ArrayList items;
    public GridLayoutManager gridManager;
    public RecyclerView bannersRecycler;
    /**
     * Number of grid columns; onCreate sets it once and the span lookup reads it for the header
     * row.
     */
    public int spanCount = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_banners);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        if(b != null) {
            activityTitle = b.getString("activityTitle");
        }

        updateToolbar(activityTitle != null ? activityTitle : getResources().getString(R.string.special_offers));

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Each threshold check overwrites the previous one, so the largest one passed wins. For
        // example, 960 dp passes 500 and 900 but not 1300, giving 3 columns.
        float dpWidth = metrics.widthPixels / metrics.density;

        if(dpWidth > 500){
            spanCount = 2;
        }

        if(dpWidth > 900){
            spanCount = 3;
        }

        if(dpWidth > 1300){
            spanCount = 4;
        }

        items = new ArrayList();
        ContentItem contentItem = new ContentItem();
        contentItem.title = getResources().getString(R.string.banners_caption);
        // rowType 1 marks the caption row, which the span lookup stretches across the full width.
        contentItem.rowType = 1;

        items.add(contentItem);

        // the repository instance is obtained before its items are read
        ItemRepository.getInstance();
        ArrayList specialOffers = new ArrayList();
        // Reads the repository's static item list and keeps only the "SPE" items, in their stored
        // order.
        for (ContentItem item : ItemRepository.items) {
            if (item.type != null && item.type.equals("SPE")) {
                specialOffers.add(item);
            }
        }
        items.addAll(specialOffers);

        bannersRecycler = (RecyclerView)findViewById(R.id.hotelInfoBannersRecyclerView);
        gridManager = new GridLayoutManager(this,spanCount);

        // The header row takes spanCount cells and each offer takes one, so offers fill the
        // columns after the caption.
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return ((ContentItem)items.get(i)).rowType == 1 ? spanCount : 1;
            }
        });

        bannersRecycler.setLayoutManager(gridManager);

        ContentAdapter adapter = new ContentAdapter(items);
        bannersRecycler.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in,R.anim.move_back_out);
    }

    /**
     * Gives visual feedback only; the coupon code is not used here.
     */
    @Override
    public void onItemClick(View view, String couponCode) {
        view.startAnimation(alphaAnimation);
    }
}
