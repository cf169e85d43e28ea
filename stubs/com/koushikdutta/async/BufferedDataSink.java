// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async;

public class BufferedDataSink {
    private final AsyncSocket socket;

    public BufferedDataSink(AsyncSocket socket) {
        this.socket = socket;
    }

    public void write(ByteBufferList bb) {
        socket.write(bb);
    }
}
