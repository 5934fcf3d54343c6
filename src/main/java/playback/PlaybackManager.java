package playback;

import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.model.AudioFile;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bus.EventBus;
import logging.Logger;
import poi.PoiItem;
import events.BusEvent;
import events.EventListener;
import events.NavigationEvent;

/**
 * The app's one player of a POI's audio and spoken text: its state, and the callbacks told of each
 * change. A NavigationEvent with a POI plays that POI's first audio file, or reads its description
 * aloud when it has none; the same POI again while it plays, or an event without a POI, stops it.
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
    private String poiId;
    private MediaPlayer player;
    private TextToSpeech tts;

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
        poiId = null;
        if (player != null) player.release();
        if (tts != null) tts.shutdown();
        player = null;
        tts = null;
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
        String id = ((NavigationEvent) event).poiId;
        boolean again = id != null && id.equals(poiId);
        stop();
        PoiItem poi = id == null || again ? null : AppData.getInstance().getPoiById(id);
        if (poi == null) return;
        poiId = id;
        state = State.PLAYING;
        List<AudioFile> audio = poi.getAudioFiles();
        try {
            if (audio != null && !audio.isEmpty()) {
                player = new MediaPlayer();
                player.setDataSource(HttpRequestHelper.route(audio.get(0).getUrl()));
                player.setOnPreparedListener(MediaPlayer::start);
                player.setOnCompletionListener(done -> stop());
                player.prepareAsync();
            } else {
                String text = Html.fromHtml(String.valueOf(poi.getDescription()), Html.FROM_HTML_MODE_LEGACY).toString().trim();
                tts = new TextToSpeech(AGApplication.appContext, status -> speak(text, id, status));
            }
        } catch (Exception e) {
            Logger.error("PlaybackManager", "Playing " + id, e);
            stop();
            return;
        }
        for (PlaybackCallback2 callback : callbacks) callback.onStateChanged();
    }

    private void speak(String text, String id, int status) {
        if (tts == null || !id.equals(poiId)) return;
        if (status != TextToSpeech.SUCCESS) {
            stop();
            return;
        }
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                if (utteranceId.equals(poiId)) stop();
            }

            @Override
            public void onError(String utteranceId) {
                onDone(utteranceId);
            }
        });
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
    }
}
