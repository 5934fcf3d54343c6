/*
 * Plays one video, named by the "videoUrl" intent extra, on a single-page ViewPager with its own
 * play button, seek bar and time label. createSlide builds a SlideHolder for the page's views and
 * playback flag, adds it to slides and stores it as currentSlide. Most handlers reach it through
 * getCurrentSlide, which indexes slides by the pager's current item, so slides and pager pages
 * must stay in the same order. While the flag is set, the progressUpdater runnable on handler
 * refreshes the seek bar and time every 500 ms. The play state and position are kept across
 * recreation through the saved instance state.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import adapters.ViewListPagerAdapter;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.SlideShowAnimationListener;
import com.cyrotia.audioguide.ui.components.AspectRatioVideoView;
import com.cyrotia.audioguide.ui.components.AudioSeekBar;
import logging.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SlideShowChatActivity extends AGActionBarActivity {

    /**
     * Holds the views of one page plus its playing flag. progressUpdater, onSeek and the play
     * button check and set this flag, which is separate from the VideoView's own isPlaying().
     */
    public static final class SlideHolder {
        public AspectRatioVideoView videoView;
        public FrameLayout videoPanel;
        public boolean playing;
        public LinearLayout seekBarPanel;
        public AudioSeekBar seekBar;
        public TextView timeText;
        public String videoUrl;
        public ImageButton playButton;
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread and can touch views.
     */
    public Handler handler = new Handler();

    public ViewListPagerAdapter pagerAdapter;

    /**
     * Raw list of SlideHolder whose indexes match the pager pages; getCurrentSlide casts each
     * element back.
     */
    public ArrayList slides;

    public ViewPager viewPager;

    public SlideHolder currentSlide;

    public LayoutInflater inflater;

    public RetainedFragment retainedFragment;

    /**
     * Passed to updateToolbar on every configuration change.
     */
    public String title = "";

    public String videoUrl = "";

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateToolbar(title);

        // Dismisses firstDialog's popup window, if there is one, when the configuration changes.
        if (firstDialog != null) {
            firstDialog.popupWindow.dismiss();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Any failure during setup, such as an intent with no extras making getExtras() null, is
        // logged and the activity closes.
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_slide_show_for_chat);
            videoUrl = getIntent().getExtras().getString("videoUrl");
            featureEnabled = false;
            inflater = LayoutInflater.from(this);
            ArrayList<View> pages = new ArrayList<>();
            slides = new ArrayList<>();
            // createSlide uses both inflater and slides, so both must be assigned before this
            // call.
            pages.add(createSlide(videoUrl, null));
            if (retainedFragment == null) retainedFragment = new RetainedFragment();
            pagerAdapter = new ViewListPagerAdapter(pages);
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            // getCurrentSlide reads viewPager, so nothing may call it before the pager is found
            // and given its adapter.
            viewPager.setAdapter(pagerAdapter);
        } catch (Exception e) {
            Logger.error("SlideShowActivity", "Exception!!!", e);
            finish();
        }
    }

    @Override
    public final void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore video playing state and play position
        if (getCurrentSlide().videoView != null) {
            // The position is restored first and playback resumes only if it was running; missing
            // keys default to position 0 and not playing.
            getCurrentSlide().videoView.seekTo(savedInstanceState.getInt("videoPos", 0));
            if (savedInstanceState.getBoolean("isVideoPlaying", false)) {
                startPlayback();
            } else {
                getCurrentSlide().playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep playing state and position
        if (getCurrentSlide().videoView != null) {
            // These keys must match the ones read in onRestoreInstanceState.
            outState.putBoolean("isVideoPlaying", getCurrentSlide().videoView.isPlaying());
            outState.putInt("videoPos", getCurrentSlide().videoView.getCurrentPosition());
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.slide_show, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Firing the play button's listener toggles playback, so a stopped video starts each time
        // the screen becomes visible.
        currentSlide.playButton.callOnClick();
    }

    @Override
    public final void onDestroy() {
        // Pending progress updates are removed before teardown so none runs after the views are
        // gone.
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    public final View createSlide(final String videoUrl, final String slideTitle) {
        SlideHolder s = new SlideHolder();
        s.videoUrl = videoUrl;

        // The stream and the URL are both handed to setVideoSource below.
        InputStream is = AppData.getInstance().getVideoResourceInputStream(s.videoUrl);
        View flow = inflater.inflate(R.layout.slideshow_layout, null);

        s.videoView = (AspectRatioVideoView) flow.findViewById(R.id.slideshow_videoview);
        s.videoPanel = (FrameLayout) flow.findViewById(R.id.slideshow_videopanel);

        s.seekBarPanel = (LinearLayout) flow.findViewById(R.id.seek_bar_panel);
        s.seekBar = (AudioSeekBar) flow.findViewById(R.id.seek_bar);
        s.timeText = (TextView) flow.findViewById(R.id.video_time);

        s.videoView.setVideoSource(is, s.videoUrl);

        s.seekBarPanel.setVisibility(View.VISIBLE);
        s.seekBar.setOnPlayPauseListener(new AudioSeekBar.OnPlayPauseListener() {

            @Override
            public void onSeek(int ms) {
                // A seek moves the video and resumes it if the playing flag is set; otherwise the
                // play icon is shown. The time label is updated in both cases, e.g. 65000 ms shows
                // "01:05".
                if (getCurrentSlide().videoView != null) {
                    getCurrentSlide().videoView.seekTo(ms);
                    if (getCurrentSlide().playing) {
                        startPlayback();
                    } else {
                        getCurrentSlide().playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
                    }
                }
                getCurrentSlide().timeText.setText(formatTime(SlideShowChatActivity.this, (long) ms));
            }

            @Override
            public void onPlay() {

            }

            @Override
            public void onPause() {

            }
        });

        s.videoPanel.setVisibility(View.VISIBLE);
        s.playButton = (ImageButton) flow.findViewById(R.id.media_play);
        // While the video plays, the button shows the invisible drawable; otherwise it shows the
        // play icon. The playing flag starts from the view's current state.
        s.playButton.setImageResource(s.videoView.isPlaying() ? R.drawable.invisible : R.drawable.ic_play_circle_outline_white_48dp);
        s.playing = s.videoView.isPlaying();
        s.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                 // Pausing hands the button fade to ShowPlayAnimationListener. Starting hands it
                 // to SlideShowAnimationListener and starts the progress loop after 100 ms.
                 if(getCurrentSlide().videoView.isPlaying()) {
                    if (getCurrentSlide().videoView != null && getCurrentSlide().videoView.isPlaying()) {
                        getCurrentSlide().videoView.pause();
                        getCurrentSlide().playing = false;
                        final Animation animation = AnimationUtils.loadAnimation(SlideShowChatActivity.this, R.anim.fade);
                        getCurrentSlide().playButton.startAnimation(animation);
                        animation.setAnimationListener(new ShowPlayAnimationListener(SlideShowChatActivity.this));
                    }
                } else {
                    if (getCurrentSlide().videoView != null && !getCurrentSlide().videoView.isPlaying()) {
                        getCurrentSlide().videoView.start();
                        getCurrentSlide().playing = true;
                        // Makes any background drawable fully transparent so it no longer covers
                        // the video.
                        if (getCurrentSlide().videoView.getBackground() != null) {
                            getCurrentSlide().videoView.getBackground().setAlpha(0);
                        }
                        // The first progress refresh runs 100 ms after the start; from then on
                        // progressUpdater reschedules itself.
                        handler.postDelayed(progressUpdater, 100);
                        final Animation animation = AnimationUtils.loadAnimation(SlideShowChatActivity.this, R.anim.fade);
                        getCurrentSlide().playButton.startAnimation(animation);
                        animation.setAnimationListener(new SlideShowAnimationListener(SlideShowChatActivity.this));
                    }
                }
            }
        });

        // currentSlide points at the newest slide; onStart uses this field while the other
        // handlers use getCurrentSlide.
        slides.add(s);
        currentSlide = s;
        return flow;
    }

    public final SlideHolder getCurrentSlide() {
        // Indexes slides by the pager position; with the single page built in onCreate this is
        // index 0.
        return (SlideHolder) slides.get(viewPager.getCurrentItem());
    }

    public final void startPlayback() {
        // The video is started only if it is not already playing, but a progress update is posted
        // in both cases.
        if (!getCurrentSlide().videoView.isPlaying()) {
            getCurrentSlide().videoView.start();
            getCurrentSlide().playing = true;
            getCurrentSlide().playButton.setImageResource(R.drawable.invisible);
        }
        handler.post(progressUpdater);
    }

    public static String formatTime(final SlideShowChatActivity a, final Long time) {
        // Minutes are taken modulo 60 and seconds modulo 60, so hours are dropped: 125000 ms gives
        // "02:05", and 3725000 ms (1 h 2 min 5 s) also gives "02:05". A null time gives "--:--".
        return time == null ? "--:--" : String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Fragment retained in configuration change.
     */
    public static final class RetainedFragment extends Fragment {

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retain this fragment across configuration changes.
            setRetainInstance(true);
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();
        }

    }

    public final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // The loop reschedules only while the view exists and the playing flag is set; once
            // the flag is cleared it stops, and only startPlayback or the play button posts it
            // again.
            if (getCurrentSlide().videoView != null && getCurrentSlide().playing) {
                int pos = getCurrentSlide().videoView.getCurrentPosition();
                int max = getCurrentSlide().videoView.getDuration();
                // The maximum is reset only when the duration changes, for example on the first
                // tick after the duration becomes known.
                if (getCurrentSlide().seekBar.getMax() != max) {
                    getCurrentSlide().seekBar.setMax(max);
                }
                getCurrentSlide().seekBar.setProgress(pos);

                getCurrentSlide().timeText.setText(formatTime(SlideShowChatActivity.this, (long) pos));
                // Refreshes twice a second while playing.
                handler.postDelayed(progressUpdater, 500);
            }
        }
    };
}
