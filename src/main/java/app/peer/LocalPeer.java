/*
 * Keeps the local side of a call: its own camera view, capturer, context and texture helper, on
 * top of the shared peer fields. Construction registers it on its session as the local peer.
 * Dispose tears down the connection, capture, tracks and texture helper, nulling each so a
 * repeated call skips them.
 */
package app.peer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;

public final class LocalPeer extends Peer {
    public SurfaceViewRenderer localRenderer;
    public CameraVideoCapturer cameraCapturer;
    public Context context;
    public SurfaceTextureHelper surfaceTextureHelper;

    public LocalPeer(String id, CallSession session, Context context, SurfaceViewRenderer localView) {
        // The two-argument parent constructor takes the id as the label, so the id is assigned
        // again on the next line.
        super(id, session);
        this.id = id;
        this.localRenderer = localView;
        this.context = context;
        new ArrayList<>();

        session.localPeer = this;
    }

    /**
     * Declares InterruptedException because stopping the camera capture can be interrupted.
     */
    public final void dispose() throws InterruptedException {
        if (peerConnection != null) {
            try {
                // An IllegalStateException from close is only logged, so the rest of the teardown
                // still runs.
                peerConnection.close();
            } catch (IllegalStateException e) {
                Log.e("Dispose PeerConnection", e.getMessage());
            }
        }

        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
        if (cameraCapturer != null) {
            cameraCapturer.stopCapture();
            cameraCapturer.dispose();
            cameraCapturer = null;
        }
        if (videoTrack != null) {
            // The local renderer is detached before the track is disposed.
            videoTrack.removeSink(localRenderer);
            videoTrack.dispose();
            videoTrack = null;
        }
        if (audioTrack != null) {
            audioTrack.dispose();
            audioTrack = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
    }
}
