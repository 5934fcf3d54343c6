/*
 * Holds a remote call peer with its own renderer and EGL context.
 */
package app.peer;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

public final class RemotePeer extends Peer {
    public SurfaceViewRenderer remoteRenderer;
    public EglBase eglBase;

    public RemotePeer(String id, String label, CallSession session) {
        super(id, label, session);

        // Registers itself on the session, replacing any remote peer set before.
        this.respectiveSession.remotePeer = this;
    }
}
