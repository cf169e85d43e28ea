// Stand-in for WebRTC, whose Android library is native code that cannot load here.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
            boolean initializeVideo, boolean videoCodecHwAcceleration) {
        return true;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        // ICE servers are ignored here; WebRTC uses them to gather candidates.
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }
}
