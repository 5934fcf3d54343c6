/*
 * Inflates the bottom toolbar layout into this linear layout; it holds no state, sets no listeners
 * and has no edit-mode check.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.spb.R;

public class BottomToolbar extends LinearLayout {

	public BottomToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bottom_toolbar, this);	
	}
}
