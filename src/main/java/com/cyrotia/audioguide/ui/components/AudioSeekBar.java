/*
 * Wraps a SeekBar so that a finished drag reports the bar's progress through
 * OnPlayPauseListener.onSeek. The progress is passed as milliseconds, so the bar's max must be the
 * track length in ms.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** The player's position bar: a position the user drags to is handed on as a seek in ms. */
public class AudioSeekBar extends SeekBar {

    public interface OnPlayPauseListener {
        void onSeek(int ms);

        void onPlay();

        void onPause();
    }

    public AudioSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPlayPauseListener(final OnPlayPauseListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onSeek(seekBar.getProgress());
            }
        });
    }
}
