/*
 * Runs after a remote offer has been applied with setRemoteDescription. On success it creates an
 * answer on the same peer connection, and an AnswerObserver carrying the client's session, the
 * peer and its id receives the result. On failure it only logs.
 */
package app.peer;

import android.util.Log;

import app.sdp.SdpObserver;
import org.webrtc.MediaConstraints;

public final class SetRemoteObserver extends SdpObserver {
    public final CallClient client;

    public final RemotePeer peer;

    public final String peerId;

    public SetRemoteObserver(CallClient client, RemotePeer peer, String peerId) {
        super("prepareReceiveVideoFrom_setRemoteDescription");
        this.client = client;
        this.peer = peer;
        this.peerId = peerId;
    }
    @Override
    public final void onSetSuccess() {
        // The remote offer is applied; answer it, asking to receive audio and video
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveAudio", String.valueOf(true)));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveVideo", String.valueOf(true)));
        // The answer is produced asynchronously and delivered to the AnswerObserver, not returned
        // here.
        this.peer.peerConnection.createAnswer(new AnswerObserver(client.session, this.peer, this.peerId), constraints);
    }

    @Override
    public final void onSetFailure(String error) {
        // Logged at info level, and no answer is created in this case.
        Log.i("setRemoteDescription ER", error);
    }
}
