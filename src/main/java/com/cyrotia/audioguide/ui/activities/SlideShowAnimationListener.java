/*
 * Animation listener for the slide show chat screen that acts only when an animation ends, setting
 * the current slide's play button to the invisible drawable. The start and repeat callbacks do
 * nothing.
 */
package com.cyrotia.audioguide.ui.activities;

import android.view.animation.Animation;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.chat.SlideShowChatActivity;

import logging.Logger;

public final class SlideShowAnimationListener implements Animation.AnimationListener {
    public final SlideShowChatActivity activity;

    public SlideShowAnimationListener(SlideShowChatActivity slideShowActivity) {
        this.activity = slideShowActivity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        SlideShowChatActivity.SlideHolder holder = this.activity.getCurrentSlide();
        // With no current slide or no play button there is nothing to change, so the state is
        // logged under the SlideShowActivity tag and the call returns.
        if (holder == null || holder.playButton == null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("holder=[");
            stringBuilder.append(holder);
            stringBuilder.append("] ==null OR holder.playBtn==null");
            Logger.log("SlideShowActivity", stringBuilder.toString());
            return;
        }
        holder.playButton.setImageResource(R.drawable.invisible);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
