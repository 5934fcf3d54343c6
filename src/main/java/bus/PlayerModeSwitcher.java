/*
 * Each switch only posts its event on the bus, on the caller's thread; the screens registered for
 * TtsPlayerEvent or AudioPlayerEvent do the actual switching.
 */
package bus;

import events.AudioPlayerEvent;
import events.TtsPlayerEvent;

/** Switches the POI screens between the recorded audio and the text-to-speech player. */
public final class PlayerModeSwitcher {

    public static final PlayerModeSwitcher instance = new PlayerModeSwitcher();

    private PlayerModeSwitcher() {
    }

    public void switchToTts() {
        EventBus.getInstance().post(new TtsPlayerEvent());
    }

    public void switchToAudio() {
        EventBus.getInstance().post(new AudioPlayerEvent());
    }
}
