/*
 * Stand-in for WebRTC's PeerConnectionFactory (io.getstream:stream-webrtc-android). The served
 * class drives the native media engine (libjingle_peerconnection_so), which is built for Android
 * devices only and does not load on this JVM; this one keeps the members that the call screen
 * uses, so that the call's signalling runs. Audio sources and tracks are handles with no engine
 * behind them; video sources and peer connections need the engine and are refused.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static final String NO_ENGINE = "WebRTC's native media engine does not load here";
    private static boolean initialized;
    private static long lastHandle;

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        /**
         * Both codec setters drop their factory and return the builder, unlike WebRTC's Builder,
         * which hands them to the factory it creates.
         */
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    /**
     * The options are ignored and no native library is loaded, unlike WebRTC's initialize, which
     * loads the engine; this one only lets createPeerConnectionFactory pass its check.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    private static synchronized long nextHandle() {
        return ++lastHandle;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(nextHandle());
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(nextHandle());
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        throw new UnsupportedOperationException(NO_ENGINE);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        throw new UnsupportedOperationException(NO_ENGINE);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        throw new UnsupportedOperationException(NO_ENGINE);
    }

    public void dispose() {
    }
}
