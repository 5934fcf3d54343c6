/*
 * Play/pause toggle for the journal playback screen, driven by the activity's isPlaying flag.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import com.cyrotia.audioguide.spb.R;

import java.util.ArrayList;

public final class JournalPlayToggleListener implements View.OnClickListener {
    public final JournalPlaybackActivity activity;

    public JournalPlayToggleListener(JournalPlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // While playing, it pauses only if the playlist is non-null and non-empty. Otherwise the
        // click is ignored and isPlaying stays true.
        if (activity.isPlaying) {
            ArrayList list = activity.playlist;
            if (list != null && list.size() != 0) {
                activity.isPlaying = false;
                activity.pausePlayback();
                return;
            }
            return;
        }
        // When not playing, it only sets the flag and changes the button image; no playback method
        // is called here.
        activity.isPlaying = true;
        activity.playButton.setImageResource(R.drawable.play_28_blue);
    }
}
