/*
 * Base state shared by local and remote peers: identity, label, owning session, connection and
 * media tracks, all as public fields that other classes read and set directly.
 */
package app.peer;

import java.util.ArrayList;

import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

public abstract class Peer {
    public String id;
    public String label;
    public PeerConnection peerConnection;
    public CallSession respectiveSession;

    /**
     * Media Tracks
     */
    public VideoTrack videoTrack;
    public AudioTrack audioTrack;
    public ArrayList tracks = new ArrayList<>();

    public Peer(String id, String label, CallSession session) {
        this.id = id;
        this.label = label;
        this.respectiveSession = session;
    }
    //for local
    public Peer(String label, CallSession session) {
        // The id stays null here; the local subclass assigns it itself.
        this.label = label;
        this.respectiveSession = session;
    }
}
