/*
 * Adds no behaviour to LinearLayout; what it shows, and when it hides, is decided outside this
 * class.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The strip above the services grid that touching the grid hides. */
public class TopOffersView extends LinearLayout {

    public TopOffersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
