// Stand-in for WebRTC, whose Android library is native code that cannot load here.
package org.webrtc;

public class Logging {
    public enum Severity { LS_NONE }

    static Severity severity = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        Logging.severity = severity;
    }
}
