package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;

public class BottomToolbarForMap extends LinearLayout {

	public BottomToolbarForMap(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bottom_toolbar_for_map, this);

		// There is no edit-mode check. The routes row is hidden when there is no current
		// destination or it has no routes.
		LinearLayout routesLayout = (LinearLayout) findViewById(R.id.bottom_toolbar_routes_LL);
		if (AppData.getInstance().getRoutes().isEmpty()) {
			routesLayout.setVisibility(GONE);
		}
	}

	/** The map shows the toolbar again: the routes item follows the current destination's routes. */
	public void onShow() {
		findViewById(R.id.bottom_toolbar_routes_LL).setVisibility(
				AppData.getInstance().getRoutes().isEmpty() ? GONE : VISIBLE);
	}

	/** The map hides the toolbar; nothing of it needs to change then. */
	public void onHide() {
	}
}
