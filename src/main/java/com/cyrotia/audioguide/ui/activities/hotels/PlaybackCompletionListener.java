/*
 * When playback ends, hides the pause and stop buttons of the journal playback activity. It then
 * posts the activity's runnable on its handler after 100 ms, leaving the controls container as it
 * is.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.media.MediaPlayer;
import android.view.View;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final JournalPlaybackActivity activity;

    public PlaybackCompletionListener(JournalPlaybackActivity activity1) {
        this.activity = activity1;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {

        this.activity.pauseButton.setVisibility(View.GONE);
        this.activity.stopButton.setVisibility(View.GONE);

        this.activity.handler.postDelayed(activity.runnable, 100L);
    }
}
