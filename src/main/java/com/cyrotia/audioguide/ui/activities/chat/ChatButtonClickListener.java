/*
 * One click listener serves two buttons, chosen by the kind code given at construction: kind 0
 * treats the target as the chat session activity and goes back, and any other kind treats it as a
 * rating view and sets the rating to five.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.view.View;

import com.cyrotia.audioguide.ui.components.RateView;

public final class ChatButtonClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Its runtime type must match kind, or the cast in onClick fails.
     */
    public final Object target;

    public ChatButtonClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind){
            case 0:
                ChatSessionActivity activity = (ChatSessionActivity) target;
                activity.onBackPressed();
                break;
            default:
                RateView rateView = (RateView)target;
                rateView.setRating(5);

        }
    }
}
