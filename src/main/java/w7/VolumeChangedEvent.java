package w7;

import events.BusEvent;

/** Posted when the audio or notification volume setting changes. */
public class VolumeChangedEvent extends BusEvent {
}
