// Stand-in for WebRTC, whose Android library is native code that cannot load here.
package org.webrtc;

public class Logging {
    public enum Severity { LS_NONE }

    /** Nothing here logs. */
    public static void enableLogToDebugOutput(Severity severity) {
    }
}
