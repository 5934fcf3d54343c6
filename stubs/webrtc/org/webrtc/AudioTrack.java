/*
 * Stand-in for WebRTC's AudioTrack (io.getstream:stream-webrtc-android): the served one frees its
 * track in the native media engine, which does not load on this JVM (see PeerConnectionFactory).
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void dispose() {
    }
}
