package audio;

import android.media.MediaPlayer;

/** The partner's background music: one player, paused and resumed by the screens' toggle, released when a screen leaves. */
public final class BackgroundMusicController {

    private static final BackgroundMusicController instance = new BackgroundMusicController();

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
}
