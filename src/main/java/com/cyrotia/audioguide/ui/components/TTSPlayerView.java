/*
 * Adds no behaviour of its own: everything comes from AudioPlayerView, built with the same layout
 * attributes.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;

/** The control of the POI's text read aloud: the same control as the recorded audio's. */
public class TTSPlayerView extends AudioPlayerView {

    public TTSPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
