package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;

/**
 * Plays the video of the extra videoPath (a downloaded file, else its URL) under the extra
 * activityTitle, with the player's controls.
 */
public class SlideShowVideoHelpActivity extends AGActionBarActivity {

    public VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        String title = getIntent().getStringExtra("activityTitle");
        if (title != null) updateToolbar(title);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(HttpRequestHelper.route(getIntent().getStringExtra("videoPath")));
        videoView.start();
    }
}
