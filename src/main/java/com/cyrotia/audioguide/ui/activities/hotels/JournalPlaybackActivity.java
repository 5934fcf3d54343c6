/*
 * Adds playback controls to the route screen. They are wired after the parent's onCreate has built
 * the layout they live in. Both listeners get this activity. position is the playback index that
 * seekTo sets and updateProgress shows.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cyrotia.audioguide.spb.R;

import java.util.ArrayList;

/**
 * The route map playing a journal back: a play button and a seek bar over the journal's entries
 * (playlist). The map fragment leaves taps on this screen alone.
 */
public class JournalPlaybackActivity extends HotelInfoRouteActivity {

    public ArrayList<Object> playlist = new ArrayList<>();
    public boolean isPlaying;
    /** The playlist entry the playback stands at. */
    public int position;
    public ImageView playButton;
    public SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.journal_controls).setVisibility(View.VISIBLE);
        playButton = (ImageView) findViewById(R.id.journal_play_button);
        playButton.setOnClickListener(new JournalPlayToggleListener(this));
        seekBar = (SeekBar) findViewById(R.id.journal_seek_bar);
        seekBar.setOnSeekBarChangeListener(new JournalSeekBarListener(this));
        updateProgress();
    }

    public void seekTo(int progress) {
        // Only records the index; the seek bar is not redrawn here.
        position = progress;
    }

    /** Sets the seek bar to the playlist's length and the current entry. */
    public void updateProgress() {
        // The max is size minus one, so progress is a playlist index: 5 entries give 0 to 4, and
        // an empty playlist gives 0.
        seekBar.setMax(Math.max(playlist.size() - 1, 0));
        seekBar.setProgress(position);
    }

    public void pausePlayback() {
        // Only swaps the icon to play; isPlaying is left unchanged.
        playButton.setImageResource(R.drawable.play_128_grey);
    }
}
