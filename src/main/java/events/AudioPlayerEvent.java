package events;

/** The POI screens show the audio player instead of the text-to-speech player. */
public class AudioPlayerEvent extends BusEvent {
}
