/*
 * Runs the POI search with the edited text view when the keyboard's Done action fires, and reports
 * only that action as handled.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class HotelInfoPoiSearchListener implements TextView.OnEditorActionListener
{

	public final HotelInfoPOIStaticGridActivity activity;

	public HotelInfoPoiSearchListener(HotelInfoPOIStaticGridActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{

		boolean handled = false;
		if( actionId == EditorInfo.IME_ACTION_DONE )
		{
			activity.searchPois( v );
			handled = true;
		}
		// Returning false for other actions leaves them to the default editor handling.
		return handled;
	}
}
