/*
 * Stand-in for WebRTC's SoftwareVideoDecoderFactory (io.getstream:stream-webrtc-android): the
 * software codecs are in the native media engine, which does not load on this JVM, so there are none.
 */
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
