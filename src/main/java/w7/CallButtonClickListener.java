package w7;

import events.BusEvent;

/** Posted when the mute setting changes; carries the new state. */
public class CallButtonClickListener extends BusEvent {
    public final boolean mute;

    public CallButtonClickListener(boolean mute) {
        this.mute = mute;
    }
}
