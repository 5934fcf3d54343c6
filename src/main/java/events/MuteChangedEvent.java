package events;

/** Posted when the mute setting changes; carries the new state. */
public class MuteChangedEvent extends BusEvent {
    public final boolean mute;

    public MuteChangedEvent(boolean mute) {
        this.mute = mute;
    }
}
