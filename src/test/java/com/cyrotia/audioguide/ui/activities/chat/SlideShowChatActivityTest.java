/*
 * Opens the chat slide show on a local video file and checks play and pause on tap, the play
 * button's fade, and formatTime's text. endFade runs the button's fade animation to its end by
 * hand, so the state set when the fade ends can be checked.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.cyrotia.audioguide.spb.R;

import com.cyrotia.audioguide.testing.StandInBackend;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideShowChatActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    /** A chat video on the device plays at once; a tap pauses it, another plays it; the time shows minutes and seconds. */
    @Test
    public void playsTheChatVideoAndPausesOnTap() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chat_clip.mp4");
        // Only the path matters here, because the shadow VideoView records it without decoding the
        // bytes.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideShowChatActivity.class)
                .putExtra("videoUrl", video.getPath());
        SlideShowChatActivity activity = Robolectric.buildActivity(SlideShowChatActivity.class, intent).setup().get();

        SlideShowChatActivity.SlideHolder slide = activity.getCurrentSlide();
        assertEquals(video.getPath(), shadowOf(slide.videoView).getVideoPath());
        assertEquals(View.VISIBLE, slide.seekBarPanel.getVisibility());
        assertTrue(slide.playing);
        slide.playButton.performClick();
        assertFalse(slide.playing);
        // The fade started by the tap is finished before the next tap.
        endFade(slide);
        // A second tap plays again, and the play button fades out
        slide.playButton.performClick();
        assertTrue(slide.playing);
        endFade(slide);
        // Once the fade that follows playing has ended, the button shows the invisible drawable.
        assertEquals(R.drawable.invisible, shadowOf(slide.playButton.getDrawable()).getCreatedFromResId());

        // 3725000 ms is 3725 s, that is 1 hour, 2 minutes and 5 seconds; the hour is not shown, so
        // the text is 02:05, and a null time gives the placeholder.
        assertEquals("02:05", SlideShowChatActivity.formatTime(activity, 3725000L));
        assertEquals("--:--", SlideShowChatActivity.formatTime(activity, null));
    }

    private static void endFade(SlideShowChatActivity.SlideHolder slide) {
        Animation fade = slide.playButton.getAnimation();
        // The first call, at time 0, starts the animation; a call past its duration ends it, so
        // its end callbacks run.
        fade.getTransformation(0, new Transformation());
        fade.getTransformation(fade.getDuration() + 1, new Transformation());
    }
}
