/*
 * Handles the local answer for one remote stream. After the base class logs it, the answer is set
 * as the local description and sent as a receiveVideoFrom request that names the sender, through
 * the session's signalling client.
 */
package app.peer;

import org.webrtc.SessionDescription;

import java.util.HashMap;

import app.sdp.SdpObserver;

/**
 * Takes the answer made for a remote peer's offer: applies it locally and sends it to the server
 * for that stream (receiveVideoFrom).
 */
public final class AnswerObserver extends SdpObserver {
    public final CallSession session;
    public final RemotePeer peer;
    public final String peerId;

    public AnswerObserver(CallSession session, RemotePeer peer, String peerId) {
        super("prepareReceiveVideoFrom_createAnswer");
        this.session = session;
        this.peer = peer;
        this.peerId = peerId;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        super.onCreateSuccess(sessionDescription);
        peer.peerConnection.setLocalDescription(new SdpObserver("remoteSetLocalDesc"), sessionDescription);
        HashMap<String, String> params = new HashMap<>();
        params.put("sender", peerId);
        params.put("sdpAnswer", sessionDescription.description);
        // Sent right after setLocalDescription is called, without waiting for that call's result.
        session.connectionHolder.sendRequest("receiveVideoFrom", params);
    }
}
