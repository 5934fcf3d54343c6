/*
 * Global layout listener for the questionnaire screen that scrolls its scroll view to the bottom
 * whenever the keyboard looks open.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.view.ViewTreeObserver;

public final class KeyboardScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final HotelInfoQuestionnaireActivity activity;
    public final View rootView;

    public KeyboardScrollListener(HotelInfoQuestionnaireActivity activity, View view) {
        this.activity = activity;
        this.rootView = view;
    }

    @Override
    public void onGlobalLayout() {
        // A large height difference means the soft keyboard is shown
        int heightDiff = this.rootView.getRootView().getHeight() - this.rootView.getHeight();
        // Example: a 1920 px root and a 1100 px content view give 820, which is above the 100 px
        // threshold, so the view scrolls. The test reruns on every layout pass.
        if (heightDiff > 100) {
            // Posting delays the scroll until the current layout pass has finished.
            this.activity.scrollView.post(new Runnable() {
                public void run() {
                    KeyboardScrollListener.this.activity.scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }
}
