/*
 * Resizes the activity's content and overlay views on every global layout pass, giving both the
 * measured view's height minus the toolbar offset and the bottom bar height.
 */
package app.listeners;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.WebActivity;

public final class WebLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

   public final View view;
   public final WebActivity activity;

   public WebLayoutListener(WebActivity activity, View targetFrameLayout) {
      this.activity = activity;
      this.view = targetFrameLayout;
   }

   @Override
   public final void onGlobalLayout() {
      DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
      // toolbarOffset is scaled by density and truncated, while getDimension already returns
      // pixels. For example, a height of 1920, an offset of 56 at density 3.0 (168) and a
      // 150-pixel bar give 1602.
      int height = this.view.getHeight() - (int)(this.activity.toolbarOffset * metrics.density) - (int)this.activity.getResources().getDimension(R.dimen.btb_height);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, height);
      // Width -1 is MATCH_PARENT and gravity 1 is CENTER_HORIZONTAL; both views share this one
      // params object.
      params.gravity = 1;
      this.activity.contentView.setLayoutParams(params);
      this.activity.overlayView.setLayoutParams(params);
   }
}
