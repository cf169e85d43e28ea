// Stand-in for WebRTC, whose Android library is native code that cannot load here.
package org.webrtc;

import java.nio.ByteBuffer;

/** One end of a channel between two linked peer connections: what one end sends, the other gets, in order. */
public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onStateChange();

        void onMessage(Buffer buffer);
    }

    /**
     * WebRTC also has a CLOSING state between OPEN and CLOSED; here close goes straight to CLOSED.
     */
    public enum State { CONNECTING, OPEN, CLOSED }

    private final String label;
    private volatile State state = State.CONNECTING;
    private Observer observer;
    DataChannel peer;
    Runnable open;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
        if (open != null)
            PeerConnection.signalling.execute(open);
        open = null;
    }

    public boolean send(Buffer buffer) {
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining()).put(buffer.data);
        copy.flip();
        PeerConnection.signalling.execute(() -> {
            if (peer.state == State.OPEN)
                peer.observer.onMessage(new Buffer(copy, buffer.binary));
        });
        return state == State.OPEN;
    }

    public void close() {
        PeerConnection.signalling.execute(() -> {
            setState(State.CLOSED);
            if (peer != null)
                peer.setState(State.CLOSED);
        });
    }

    void setState(State state) {
        if (this.state == state)
            return;
        this.state = state;
        observer.onStateChange();
    }
}
