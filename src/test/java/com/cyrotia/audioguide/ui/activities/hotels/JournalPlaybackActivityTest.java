/*
 * Drives the journal playback activity through its play button and a JournalSeekBarListener,
 * reading the activity's playlist, isPlaying, position and seekBar fields directly. Playback state
 * depends on the playlist: a toggle pauses only when entries exist, and the seek bar's maximum
 * follows the playlist's size.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JournalPlaybackActivityTest {

    /** The play button starts playback; a second tap pauses only when the playlist has entries. */
    @Test
    public void playButtonTogglesPlaybackOverAPlaylist() {
        JournalPlaybackActivity activity = Robolectric.buildActivity(JournalPlaybackActivity.class).setup().get();
        activity.playButton.performClick();
        assertTrue(activity.isPlaying);
        activity.playButton.performClick();
        // The second tap finds the playlist still empty, so playback does not pause.
        assertTrue("an empty playlist keeps playing", activity.isPlaying);
        activity.playlist.add("entry 1");
        activity.playlist.add("entry 2");
        // With two entries the third tap pauses.
        activity.playButton.performClick();
        assertFalse(activity.isPlaying);
    }

    /** Seeking by the user moves the playback; the bar follows the playlist's length. */
    @Test
    public void seekBarMovesThePlayback() {
        JournalPlaybackActivity activity = Robolectric.buildActivity(JournalPlaybackActivity.class).setup().get();
        activity.playlist.add("a");
        activity.playlist.add("b");
        activity.playlist.add("c");
        // The flag is true, so the call counts as the user's seek and moves position to 2.
        new JournalSeekBarListener(activity).onProgressChanged(activity.seekBar, 2, true);
        assertEquals(2, activity.position);
        // Three entries give a maximum of 2, the last index.
        assertEquals(2, activity.seekBar.getMax());
        // With the flag false the same call leaves position unchanged.
        new JournalSeekBarListener(activity).onProgressChanged(activity.seekBar, 0, false);
        assertEquals("programmatic progress does not seek", 2, activity.position);
    }
}
