// Stand-in for WebRTC, whose Android library is native code that cannot load here.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
}
