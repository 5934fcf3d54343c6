/*
 * Abstract global-layout listener base that carries a settable start page activity reference.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.ViewTreeObserver;

public abstract class StartPageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public HotelInfoStartPageActivity activity;

}
