/*
 * Builds the per-call WebRTC context. The constructor initializes the library for the app context,
 * then creates the factory whose video encoder and decoder share the activity's root EGL context.
 * The peers, the connect task and the signalling client are put into the public fields afterwards.
 */
package app.peer;

import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;

import peer.CallConnectTask;

/**
 * One call: the OpenVidu session id and connection token, the local and the remote peer, the
 * factory that makes their connections and tracks, and the signalling client.
 */
public final class CallSession {
    public final String sessionId;
    public final String token;
    public final ChatSessionActivity activity;
    public LocalPeer localPeer;
    public RemotePeer remotePeer;
    public final PeerConnectionFactory peerConnectionFactory;
    /** The other participant's connection id, once it has joined. */
    public String connection;
    public CallConnectTask connectTask;
    /** The signalling client, which holds the WebSocket. */
    public CallClient connectionHolder;

    public CallSession(String sessionId, String token, ChatSessionActivity activity) {
        this.sessionId = sessionId;
        this.token = token;
        this.activity = activity;
        // initialize must run before the factory builder, or the native library is not ready.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(activity.getApplicationContext()).createInitializationOptions());
        EglBase.Context eglContext = ChatSessionActivity.rootEglBase().getEglBaseContext();
        // The two true flags enable the Intel VP8 encoder and the H.264 High profile.
        this.peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext))
                .createPeerConnectionFactory();
    }
}
