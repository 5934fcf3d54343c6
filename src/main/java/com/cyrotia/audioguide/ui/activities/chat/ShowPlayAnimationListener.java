/*
 * Swaps the current slide's play button back to the play icon when its pause fade finishes; the
 * start and repeat callbacks do nothing.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.view.animation.Animation;

import com.cyrotia.audioguide.spb.R;

/** After the fade on pause, the play button shows the play sign again. */
public final class ShowPlayAnimationListener implements Animation.AnimationListener {
    public final SlideShowChatActivity activity;

    public ShowPlayAnimationListener(SlideShowChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The slide is looked up when the fade ends, not when it starts, so the icon goes on
        // whichever slide is current at that moment.
        activity.getCurrentSlide().playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
