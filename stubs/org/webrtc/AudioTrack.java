// Stand-in for WebRTC, whose Android library is native code that cannot load here.
package org.webrtc;

public class AudioTrack {
    private volatile boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }
}
