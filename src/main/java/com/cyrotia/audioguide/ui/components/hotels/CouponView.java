/*
 * Shows coupons as a one-column RecyclerView list. Each AdsAction is wrapped in an ActionWrapper
 * and added to the coupons list, which PoiGridAdapter2 receives. setCoupons refills that list,
 * installs a new adapter and layout manager, and shows the coupon layout. The context must be an
 * Activity, since it is cast for the adapter.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.json.ActionWrapper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.model.ads.AdsAction;

import java.util.ArrayList;
import java.util.List;

import adapters.PoiGridAdapter2;

public class CouponView extends LinearLayout {

    public GridLayoutManager gridLayoutManager;
    public RecyclerView couponGridView;
    /**
     * A raw list; the adapters created here and in setCoupons all receive this same object.
     */
    public ArrayList coupons = new ArrayList<>();
    public LinearLayout couponLayout;

    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_coupon_view, this);

        if (isInEditMode()) {
            return;
        }

        couponLayout = (LinearLayout) findViewById(R.id.couponLayout);
        TextView couponTitle = (TextView) findViewById(R.id.couponTitle);

        couponGridView = (RecyclerView) findViewById(R.id.couponGridView);
        // Span count 1 gives a single column.
        gridLayoutManager = new GridLayoutManager(getContext(), 1);

        PoiGridAdapter2 poiGridAdapter = new PoiGridAdapter2((Activity) getContext(), coupons);

        couponGridView.setAdapter(poiGridAdapter);
        couponGridView.setLayoutManager(gridLayoutManager);
    }

    public void setCoupons(List<AdsAction> actions) {
        // A null or empty list leaves the earlier coupons and the layout's visibility as they are.
        if (actions == null || actions.isEmpty()) {
            return;
        }
        coupons.clear();
        for (AdsAction action : actions) {
            ActionWrapper wrapper = new ActionWrapper(action);
            coupons.add(wrapper);
        }

        // Instead of notifying the old adapter, a new adapter and layout manager are set over the
        // refilled list.
        couponGridView = (RecyclerView) findViewById(R.id.couponGridView);
        gridLayoutManager = new GridLayoutManager(getContext(), 1);

        PoiGridAdapter2 poiGridAdapter = new PoiGridAdapter2((Activity) getContext(), coupons);

        couponGridView.setAdapter(poiGridAdapter);
        couponGridView.setLayoutManager(gridLayoutManager);
        // The coupon layout is made visible only here, once at least one coupon has been set.
        couponLayout.setVisibility(VISIBLE);
    }
}
