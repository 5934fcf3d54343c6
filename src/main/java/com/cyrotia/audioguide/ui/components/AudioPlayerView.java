/*
 * Shows a play or pause icon that follows PlaybackManager's playing state, and registers itself as
 * a playback callback in its constructor, so release must be called to unregister it. A tap while
 * playing posts a NavigationEvent on the EventBus; a tap while not playing does nothing.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.spb.R;

import bus.EventBus;
import events.NavigationEvent;
import playback.PlaybackManager;

/** The control of the POI's recorded audio: shows whether it plays; a tap while it plays stops it. */
public class AudioPlayerView extends LinearLayout implements PlaybackManager.PlaybackCallback2 {

    private final ImageButton button;

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new ImageButton(context);
        button.setOnClickListener(v -> {
            if (PlaybackManager.instance.isPlaying()) EventBus.getInstance().post(new NavigationEvent());
        });
        addView(button);
        PlaybackManager.instance.getCallbacks().add(this);
        onStateChanged();
    }

    @Override
    public void onStateChanged() {
        // post runs the icon change on the view's UI thread, whichever thread reports the state
        // change.
        post(() -> button.setImageResource(PlaybackManager.instance.isPlaying()
                ? R.drawable.ic_pause_24px_wrapper : R.drawable.ic_play_arrow_24px_wrapper));
    }

    /** Stops following the player; called when the screen goes. */
    public void release() {
        PlaybackManager.instance.getCallbacks().remove(this);
    }
}
