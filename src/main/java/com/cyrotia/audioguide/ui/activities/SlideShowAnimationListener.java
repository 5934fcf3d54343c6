package com.cyrotia.audioguide.ui.activities;

import android.view.animation.Animation;

import com.cyrotia.audioguide.spb.R;

import logging.Logger;

public final class SlideShowAnimationListener implements Animation.AnimationListener {
    public final SlideShowActivity activity;

    public SlideShowAnimationListener(SlideShowActivity slideShowActivity) {
        this.activity = slideShowActivity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    /**
     * Once the animation ends, the play button is swapped to a transparent drawable.
     */
    @Override
    public final void onAnimationEnd(Animation animation) {
        SlideShowActivity.SlideHolder holder = this.activity.getHolder();
        // The holder or its button can already be gone when the animation ends, so this logs and
        // skips instead of throwing.
        if (holder == null || holder.playBtn == null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("holder=[");
            stringBuilder.append(holder);
            stringBuilder.append("] ==null OR holder.playBtn==null");
            Logger.log("SlideShowActivity", stringBuilder.toString());
            return;
        }
        holder.playBtn.setImageResource(R.drawable.invisible);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
