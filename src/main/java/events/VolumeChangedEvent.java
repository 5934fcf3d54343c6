package events;

/** Posted when the audio or notification volume setting changes. */
public class VolumeChangedEvent extends BusEvent {
}
