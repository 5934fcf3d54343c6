/*
 * Runs the call's signalling and builds its peer connections. connect opens the socket, and onOpen
 * joins the room and starts the ping loop. The joinRoom result creates the local connection, sends
 * its offer as publishVideo and subscribes to participants already present. Replies find their
 * request by id through requests, and prepareReceiveVideoFrom replies find their RemotePeer
 * through subscriptions. Local ICE candidates are sent as onIceCandidate, and remote ones are
 * added to the local or the remote peer.
 */
package app.peer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.sdp.SdpObserver;
import app.tasks.ArgSwitchRunnable;
import app.tasks.ObfuscatedSwitchRunnable;
import app.tasks.ViewSwitchRunnable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The call's signalling: JSON-RPC 2.0 over the WebSocket that the OpenVidu token names (joinRoom,
 * publishVideo, prepareReceiveVideoFrom/receiveVideoFrom, onIceCandidate, ping, leaveRoom).
 * Pings go every 5 s (ViewSwitchRunnable 2); a socket failure ends the call (ArgSwitchRunnable 2),
 * the other participant leaving closes it (ObfuscatedSwitchRunnable 3).
 */
public final class CallClient extends WebSocketListener {
    /** The media mode read by the ping task; 0 is camera and microphone. */
    public static int mode;
    public final CallSession session;
    public final ChatSessionActivity activity;
    /** The connect task that opened this client. */
    public final Object callback;
    public final AtomicInteger pingRequestId = new AtomicInteger(-1);
    /**
     * Next JSON-RPC id; the first request gets 0.
     */
    public final AtomicInteger requestId = new AtomicInteger(0);
    public WebSocket connection;
    public String localConnectionId;
    /**
     * Maps a request id to its method name, because a result carries only the id; an entry is
     * removed when its result arrives.
     */
    public final Map<Integer, String> requests = new ConcurrentHashMap<>();
    /**
     * Maps the request id of a prepareReceiveVideoFrom call to the peer that made it; the entry is
     * removed when its result comes back.
     */
    public final Map<Integer, RemotePeer> subscriptions = new ConcurrentHashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public CallClient(CallSession session, Object callback) {
        this.session = session;
        this.activity = session.activity;
        this.callback = callback;
    }

    public void connect() {
        Request request = new Request.Builder().url(HttpRequestHelper.route(session.token)).build();
        connection = new OkHttpClient().newWebSocket(request, this);
    }

    /**
     * Synchronized so that taking an id, recording it and sending happen as one step: ids from two
     * threads never interleave, and onParticipant relies on this to know the next id. A failure
     * while building or sending is logged, not thrown, and the id is returned either way.
     */
    public synchronized int sendRequest(String method, Map<String, String> params) {
        int id = requestId.getAndIncrement();
        try {
            JSONObject json = new JSONObject();
            json.put("jsonrpc", "2.0");
            json.put("method", method);
            json.put("params", new JSONObject(params));
            json.put("id", id);
            requests.put(id, method);
            connection.send(json.toString());
        } catch (Exception e) {
            Log.e("CallClient", "sendRequest " + method, e);
        }
        return id;
    }

    /** Sends the local offer (publish, peer null) or the offer for a remote peer's stream. */
    public void sendSessionDescription(SessionDescription sessionDescription, RemotePeer peer, String peerId) {
        HashMap<String, String> params = new HashMap<>();
        if (peer == null) {
            params.put("audioActive", "true");
            // Video is announced inactive for an audio-only call, while hasVideo stays true.
            params.put("videoActive", String.valueOf(!activity.onlyAudio));
            params.put("hasAudio", "true");
            params.put("hasVideo", "true");
            params.put("doLoopback", "false");
            params.put("frameRate", "30");
            params.put("typeOfVideo", "CAMERA");
            params.put("sdpOffer", sessionDescription.description);
            sendRequest("publishVideo", params);
        } else {
            params.put("sender", peerId);
            params.put("sdpOffer", sessionDescription.description);
            sendRequest("receiveVideoFrom", params);
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", session.token);
        params.put("session", session.sessionId);
        params.put("platform", "Android");
        params.put("metadata", "{\"clientData\":\"" + activity.userId + "\"}");
        params.put("recorder", "false");
        sendRequest("joinRoom", params);
        // A self-reposting loop: each run sends one ping through ViewSwitchRunnable kind 2 and
        // schedules itself 5 s later. It stops for good once the connection is null or the
        // activity marks the session closed, because it then does not post again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection != null && !activity.sessionClosed) {
                    new ViewSwitchRunnable(CallClient.this, 2).run();
                    handler.postDelayed(this, 5000);
                }
            }
        });
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject json = new JSONObject(text);
            // A reply with a result is matched to its method by id, and an unknown id yields a
            // null method that onResult ignores. Messages with a method are server notifications,
            // and error replies are only logged.
            if (json.has("result")) {
                onResult(requests.remove(json.getInt("id")), json.getInt("id"), json.getJSONObject("result"));
            } else if (json.has("method")) {
                onNotification(json.getString("method"), json.optJSONObject("params"));
            } else if (json.has("error")) {
                Log.e("CallClient", "error: " + json.get("error"));
            }
        } catch (Exception e) {
            // A malformed frame or a failing handler is logged and dropped, and later messages are
            // still handled.
            Log.e("CallClient", "onMessage", e);
        }
    }

    public void onResult(String method, int id, JSONObject result) throws Exception {
        if ("joinRoom".equals(method)) {
            // The server's id for this client, used later to tell local ICE candidates from remote
            // ones.
            localConnectionId = result.getString("id");
            LocalPeer localPeer = session.localPeer;
            // The tracks must be on the connection before createOffer, or the offer would carry no
            // media sections for them.
            localPeer.peerConnection = createPeerConnection(localPeer, localConnectionId);
            if (localPeer.audioTrack != null) {
                localPeer.peerConnection.addTrack(localPeer.audioTrack);
            }
            if (localPeer.videoTrack != null) {
                localPeer.peerConnection.addTrack(localPeer.videoTrack);
            }
            MediaConstraints constraints = new MediaConstraints();
            localPeer.peerConnection.createOffer(new SdpObserver("local offer sdp") {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    super.onCreateSuccess(sessionDescription);
                    localPeer.peerConnection.setLocalDescription(new SdpObserver("localSetLocalDesc"), sessionDescription);
                    // Goes out as publishVideo, because the peer argument is null.
                    sendSessionDescription(sessionDescription, null, localConnectionId);
                }
            }, constraints);
            // Participants already in the room come back in value, and each is subscribed to as if
            // it had just published.
            JSONArray participants = result.optJSONArray("value");
            for (int i = 0; participants != null && i < participants.length(); i++) {
                onParticipant(participants.getJSONObject(i));
            }
        } else if ("publishVideo".equals(method)) {
            // The server's answer to the published offer completes the local negotiation.
            session.localPeer.peerConnection.setRemoteDescription(new SdpObserver("localSetRemoteDesc"),
                    new SessionDescription(SessionDescription.Type.ANSWER, result.getString("sdpAnswer")));
        } else if ("prepareReceiveVideoFrom".equals(method)) {
            // This reply's id finds the peer that onParticipant stored. The server's offer becomes
            // its remote description, and SetRemoteObserver carries on with the peer and its
            // label.
            RemotePeer peer = subscriptions.remove(id);
            if (peer != null) {
                peer.peerConnection.setRemoteDescription(new SetRemoteObserver(this, peer, peer.label),
                        new SessionDescription(SessionDescription.Type.OFFER, result.getString("sdpOffer")));
            }
        }
    }

    public void onNotification(String method, JSONObject params) throws Exception {
        switch (method) {
            case "participantJoined":
                session.connection = params.getString("id");
                break;
            case "participantPublished":
                onParticipant(params);
                break;
            case "iceCandidate":
                // A candidate from this client's own connection id goes to the local peer and any
                // other goes to session.remotePeer. Candidates that arrive before that peer or its
                // connection exists are dropped.
                Peer peer = params.getString("senderConnectionId").equals(localConnectionId)
                        ? session.localPeer : session.remotePeer;
                if (peer != null && peer.peerConnection != null) {
                    peer.peerConnection.addIceCandidate(new IceCandidate(params.getString("sdpMid"),
                            params.getInt("sdpMLineIndex"), params.getString("candidate")));
                }
                break;
            case "participantLeft":
                activity.runOnUiThread(new ObfuscatedSwitchRunnable(this, 3));
                break;
            default:
                break;
        }
    }

    /** Subscribes to the first stream of a participant that publishes one. */
    public void onParticipant(JSONObject participant) throws Exception {
        // The participant id is recorded even when there are no streams yet; nothing more happens
        // until participantPublished.
        String participantId = participant.getString("id");
        session.connection = participantId;
        JSONArray streams = participant.optJSONArray("streams");
        if (streams == null || streams.length() == 0) {
            return;
        }
        // Only the first stream is used, and the remote connection is named after its stream id,
        // which its ICE candidates then carry as endpointName.
        String streamId = streams.getJSONObject(0).getString("id");
        RemotePeer peer = new RemotePeer(participantId, streamId, session);
        peer.eglBase = ChatSessionActivity.rootEglBase();
        peer.remoteRenderer = activity.remoteSurfaceView;
        // Renderer setup touches views, so it is posted to the UI thread, while the connection is
        // created here at once.
        activity.runOnUiThread(() -> peer.remoteRenderer.init(peer.eglBase.getEglBaseContext(), null));
        peer.peerConnection = createPeerConnection(peer, streamId);
        HashMap<String, String> params = new HashMap<>();
        params.put("sender", streamId);
        params.put("reconnect", "false");
        // While this lock, which sendRequest also takes, is held, requestId.get() is the id the
        // next call will use, so the peer is filed under exactly its prepareReceiveVideoFrom id.
        // If the lock were released in between, another thread's request could take that id.
        synchronized (this) {
            subscriptions.put(requestId.get(), peer);
            sendRequest("prepareReceiveVideoFrom", params);
        }
    }

    /** A connection whose ICE candidates go to the server for the given endpoint. */
    public PeerConnection createPeerConnection(Peer peer, String endpointName) {
        // No ICE servers are listed, so this side gathers only host candidates.
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        return session.peerConnectionFactory.createPeerConnection(config, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
            @Override public void onIceConnectionReceivingChange(boolean receiving) { }
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
            @Override public void onAddStream(MediaStream stream) { }
            @Override public void onRemoveStream(MediaStream stream) { }
            @Override public void onDataChannel(org.webrtc.DataChannel channel) { }
            @Override public void onRenegotiationNeeded() { }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                HashMap<String, String> params = new HashMap<>();
                // endpointName is the local connection id for the published stream and the stream
                // id for a subscription, which ties each candidate to one connection on the
                // server.
                params.put("endpointName", endpointName);
                params.put("candidate", candidate.sdp);
                params.put("sdpMid", candidate.sdpMid);
                params.put("sdpMLineIndex", String.valueOf(candidate.sdpMLineIndex));
                sendRequest("onIceCandidate", params);
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                // Only a remote peer's video is rendered; audio tracks and the local peer's tracks
                // are left alone.
                if (peer instanceof RemotePeer && receiver.track() instanceof VideoTrack) {
                    peer.videoTrack = (VideoTrack) receiver.track();
                    peer.videoTrack.addSink(((RemotePeer) peer).remoteRenderer);
                }
            }
        });
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.e("CallClient", "WebSocket failure", t);
        if (!activity.sessionClosed) {
            // Skipped once the session is closed, so failures after that are not reported. A
            // non-Exception throwable is wrapped in an Exception for ArgSwitchRunnable kind 2.
            activity.runOnUiThread(new ArgSwitchRunnable(this, t instanceof Exception ? t : new Exception(t), 2));
        }
    }
}
