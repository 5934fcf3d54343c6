/*
 * Shows a rating through the selected state of its children: setRating(3) with five children
 * selects the first three. Zero or less selects none, and a value above the child count selects
 * all.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A row of rating marks (its child views): setRating(n) selects the first n. */
public class RateView extends LinearLayout {

    private int rating;

    public RateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRating(int rating) {
        this.rating = rating;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(i < rating);
    }
}
