/*
 * Shows one VideoView with system playback controls: the videoPath extra goes through
 * HttpRequestHelper.route, the result is parsed as a URI and playback starts at once, under a
 * toolbar titled from the activityTitle extra.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;

/**
 * Plays a help video of a page (extra "videoPath": a local file, else the media server's URL)
 * under its page's title (extra "activityTitle").
 */
public class SlideShowVideoHelpActivity extends AGActionBarActivity {

    /** The slide shown; the video is the one slide. */
    public static int currentPage;

    public Uri videoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_show_video_help);
        updateToolbar(getIntent().getStringExtra("activityTitle"));
        videoUri = Uri.parse(HttpRequestHelper.route(getIntent().getStringExtra("videoPath")));
        // currentPage is static and shared, and opening this screen always sets it back to 0.
        currentPage = 0;
        openVideo(videoUri);
    }

    public void openVideo(Uri uri) {
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        // Each call attaches a new MediaController, so calling openVideo again replaces the
        // controls and plays the new URI.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(uri);
        videoView.start();
    }
}
