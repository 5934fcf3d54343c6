package events;

/** The POI screens show the text-to-speech player instead of the audio player. */
public class TtsPlayerEvent extends BusEvent {
}
