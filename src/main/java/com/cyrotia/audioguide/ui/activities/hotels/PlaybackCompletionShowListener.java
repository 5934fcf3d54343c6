/*
 * Same completion handling as PlaybackCompletionListener, but it also makes the controls container
 * visible. When playback ends, the pause and stop buttons are hidden and the activity's runnable
 * is posted after 100 ms.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.media.MediaPlayer;
import android.view.View;

public final class PlaybackCompletionShowListener implements MediaPlayer.OnCompletionListener {
    public final JournalPlaybackActivity activity;

    public PlaybackCompletionShowListener(JournalPlaybackActivity activity1) {
        this.activity = activity1;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {

        this.activity.pauseButton.setVisibility(View.GONE);
        this.activity.stopButton.setVisibility(View.GONE);
        this.activity.controls.container.setVisibility(View.VISIBLE);

        this.activity.handler.postDelayed(activity.runnable, 100L);
    }
}
