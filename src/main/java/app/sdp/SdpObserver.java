/*
 * Implements every WebRTC SDP callback by logging under the given tag, successes at info level and
 * failures at error level. A subclass overrides a step, calls super to keep the log line and then
 * acts on it.
 */
package app.sdp;

import android.util.Log;

import org.webrtc.SessionDescription;

/**
 * The call's plain SDP observer: logs each step under its tag. The offer and answer observers of
 * app.peer extend it and act on the steps they need.
 */
public class SdpObserver implements org.webrtc.SdpObserver {
    public final String tag;

    public SdpObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.i(tag, "onCreateSuccess " + sessionDescription.type);
    }

    @Override
    public void onSetSuccess() {
        Log.i(tag, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e(tag, "onCreateFailure " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.e(tag, "onSetFailure " + error);
    }
}
