/*
 * Keeps one MediaPlayer for the looping background music. start builds a player for the first
 * track, and each completion releases that player and builds the next one, wrapping to the first
 * after the last. pause, resume, release, stop and the completion callback all lock the same
 * controller monitor, so a track change cannot interleave with a toggle or a stop. stop also
 * clears the music flag in AppData, which release leaves as it is.
 */
package audio;

import android.media.MediaPlayer;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.MediaPathHelper;
import com.cyrotia.model.AudioFile;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.File;
import java.util.List;

import logging.Logger;

/** The partner's background music: one player, paused and resumed by the screens' toggle, released when a screen leaves. */
public final class BackgroundMusicController {

    private static final BackgroundMusicController instance = new BackgroundMusicController();

    /**
     * Null whenever no music plays; every method checks it first, so calls on a stopped controller
     * do nothing.
     */
    private MediaPlayer player;

    public static BackgroundMusicController getInstance() {
        return instance;
    }

    public synchronized void pause() {
        if (player != null && player.isPlaying()) player.pause();
    }

    public synchronized void resume() {
        if (player != null && !player.isPlaying()) player.start();
    }

    public synchronized void release() {
        if (player != null) player.release();
        player = null;
    }

    /** A player is there: the music was started and not stopped since. */
    public synchronized boolean isActive() {
        return player != null;
    }

    public synchronized void stop() {
        release();
        AppData.getInstance().setBackroundMusicPlaying(false);
    }

    /**
     * Plays the tracks one after the other, round again after the last: each from its downloaded
     * file, else from the media server. False when there is none or the first cannot be played.
     */
    public synchronized boolean start(List<AudioFile> tracks) {
        // Frees the player of an earlier start first, so two chains of tracks never play at once.
        release();
        return !tracks.isEmpty() && play(tracks, 0);
    }

    private boolean play(List<AudioFile> tracks, int index) {
        String name = tracks.get(index).getUrl();
        File file = AppData.getInstance().getLocalMediaFile(name);
        String path = MediaPathHelper.getFullImagePath(name);
        try {
            player = new MediaPlayer();
            // A downloaded file that exists wins; otherwise the full media path is used as is when
            // it begins with "http", else appended to MEDIA_BASE, and then passed through
            // HttpRequestHelper.route.
            player.setDataSource(file != null && file.exists() ? file.getPath()
                    : HttpRequestHelper.route(path.startsWith("http") ? path : AppData.MEDIA_BASE + path));
            player.setOnCompletionListener(done -> {
                synchronized (this) {
                    // Inside the lambda, this is the controller, so the lock is the methods'
                    // monitor. A completion from a player released since then, by stop or a newer
                    // start, is ignored and cannot start a second chain.
                    if (player != done) return;
                    release();
                    // Example with three tracks: after index 2 comes (2 + 1) % 3 = 0. If that next
                    // track fails, play releases the player and the loop ends.
                    play(tracks, (index + 1) % tracks.size());
                }
            });
            // prepare blocks the calling thread until the source is ready, a network stream
            // included, and the controller monitor stays held all that time.
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            Logger.error("BackgroundMusicController", "Exception!!!", e);
            // A failure leaves no half-built player behind, so isActive then answers false.
            release();
            return false;
        }
    }
}
