/*
 * A singleton that asks the PackageManager for services answering the text-to-speech engine
 * intent; any match means an engine is installed. This checks only that an engine is installed,
 * not that it has a voice for a given language.
 */
package speech.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.cyrotia.audioguide.AGApplication;

/** Whether the device has a text-to-speech engine, which reads the guide's texts aloud. */
public final class TtsChecker {

    public static final TtsChecker instance = new TtsChecker();

    private TtsChecker() {
    }

    public boolean isAvailable() {
        return !AGApplication.appContext.getPackageManager()
                .queryIntentServices(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).isEmpty();
    }
}
