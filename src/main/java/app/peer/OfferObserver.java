/*
 * Handles the result of creating an SDP offer for a remote peer. On success it applies the offer
 * as the local description and hands it to the client to send, along with the peer and its id. On
 * failure it only logs.
 */
package app.peer;

import android.util.Log;

import org.webrtc.SessionDescription;

import app.sdp.SdpObserver;

public final class OfferObserver extends SdpObserver {
    public final CallClient client;
    public final RemotePeer peer;
    public final String peerId;

    public OfferObserver(CallClient client, RemotePeer peer, String peerId) {
        super("remote offer sdp");
        this.client = client;
        this.peer = peer;
        this.peerId = peerId;
    }

    @Override
    public final void onCreateFailure(String error) {
        Log.e("createOffer error", error);
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        super.onCreateSuccess(sessionDescription);
        this.peer.peerConnection.setLocalDescription(new SdpObserver("remoteSetLocalDesc"), sessionDescription);
        // Sent right after the local description is requested, without waiting for that call's
        // result.
        client.sendSessionDescription(sessionDescription, this.peer,this.peerId);
    }
}
