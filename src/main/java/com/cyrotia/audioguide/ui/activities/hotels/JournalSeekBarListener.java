/*
 * Seek bar listener for journal playback that forwards only user drags: the activity seeks to the
 * new progress and then refreshes its progress display.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.widget.SeekBar;

public final class JournalSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final JournalPlaybackActivity activity;

    public JournalSeekBarListener(JournalPlaybackActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code arrives with fromUser false and is skipped, so progress refreshes
        // do not trigger seeks.
        if (fromUser) {
            activity.seekTo(progress);
            activity.updateProgress();
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
