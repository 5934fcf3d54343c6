package playback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bus.EventBus;
import events.BusEvent;
import events.EventListener;
import events.NavigationEvent;

/**
 * The app's one player of a POI's audio and spoken text: its state, and the callbacks told of each
 * change. A NavigationEvent without a POI stops it.
 */
public final class PlaybackManager implements EventListener {

    /** Told when the player starts, pauses or stops. */
    public interface PlaybackCallback2 {
        void onStateChanged();
    }

    private enum State { STOPPED, PLAYING, PAUSED }

    public static final PlaybackManager instance = new PlaybackManager();

    private final List<PlaybackCallback2> callbacks = new CopyOnWriteArrayList<>();
    private volatile State state = State.STOPPED;

    private PlaybackManager() {
        EventBus.getInstance().register(NavigationEvent.class, this);
    }

    public static PlaybackManager getInstance() {
        return instance;
    }

    public List<PlaybackCallback2> getCallbacks() {
        return callbacks;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public void stop() {
        if (state == State.STOPPED) return;
        state = State.STOPPED;
        for (PlaybackCallback2 callback : callbacks) callback.onStateChanged();
    }

    /** Stops and lets go of the player; the next POI starts a new one. */
    public void release() {
        stop();
    }

    @Override
    public void onEvent(BusEvent event) {
        if (((NavigationEvent) event).poiId == null) stop();
    }
}
