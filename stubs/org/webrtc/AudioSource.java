// Stand-in for WebRTC, whose Android library is native code that cannot load here.
package org.webrtc;

/** The microphone; no sound is captured here. */
public class AudioSource {
}
