/*
 * Shows one direction arrow in a relative layout inflated from the hotel arrow layout. setState
 * picks the arrow drawable for an ArrowDirection, or hides the whole panel for the hidden
 * direction.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.components.ArrowPanel.ArrowDirection;
import com.cyrotia.audioguide.ui.components.ArrowStateful;

public class ArrowPanel extends RelativeLayout implements ArrowStateful {

	public ImageView arrowImage;
	/**
	 * Starts as hidden, and getState returns this value until a setState call gets past the null
	 * check.
	 */
	public ArrowDirection state = ArrowDirection.hidden;

	public ArrowPanel(Context context, AttributeSet attrs) {

		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.arrow_panel_hotels, this);

		// In the layout editor arrowImage stays null, so setState does nothing there.
		if (isInEditMode()) {
			return;
		}

		arrowImage = (ImageView) findViewById(R.id.arrow_image);
	}

    /**
     * Calls setVisibility only when the view is not already VISIBLE or GONE as asked; an INVISIBLE
     * view is always changed.
     */
    private void setVisibile(boolean v) {
        if (!((v && getVisibility() == VISIBLE) || (!v && getVisibility() == GONE))) {
            setVisibility(v ? VISIBLE : GONE);
        }
    }

	@Override
	public ViewGroup.MarginLayoutParams getLayoutParams() {
		// The parent must supply margin layout params, or this cast throws ClassCastException.
		return (ViewGroup.MarginLayoutParams) super.getLayoutParams();
	}
	
	@Override
	public ArrowDirection getState() {
		return state;
	}

	@Override
	public void setState(ArrowDirection state) {
		
		// The forward arrow is the fallback for any direction without a case below, and it is also
		// loaded for hidden.
		int resId = R.drawable.ic_arrow_forward;

		// Returns before storing the state, so the panel keeps its old direction.
		if (arrowImage == null) {
			return;
		}
		
		this.state = state;
		// Shows the panel first; the hidden case then hides it again.
		setVisibile(true);
		
		switch (state) {
		case hidden:
            setVisibile(false);
			break;
		case back:
			resId = R.drawable.ic_arrow_back;
			break;
		case right:
			resId = R.drawable.ic_arrow_right;
			break;
		case slight_right:
			resId = R.drawable.ic_arrow_slight_right;
			break;
		case hard_right:
			resId = R.drawable.ic_arrow_hard_right;
			break;
		case left:
			resId = R.drawable.ic_arrow_left;
			break;
		case slight_left:
			resId = R.drawable.ic_arrow_slight_left;
			break;
		case hard_left:
			resId = R.drawable.ic_arrow_hard_left;
			break;
		default:
			break;
		}
		
		arrowImage.setImageResource(resId);
	}
}
