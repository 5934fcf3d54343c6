/*
 * A plain AppCompatTextView; setInfo takes a CharSequence, so spanned text, such as HTML already
 * parsed into spans, keeps its styling.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The practical information of a POI (opening hours, prices), plain or HTML text. */
public class InfoView extends AppCompatTextView {

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInfo(CharSequence info) {
        setText(info);
    }
}
