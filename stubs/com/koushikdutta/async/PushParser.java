// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.DataCallback;

import java.nio.ByteOrder;

/** Reads length-prefixed packets from a socket: each read hands over one packet. */
public class PushParser implements DataCallback {
    public interface ParseCallback<T> {
        void parsed(T data);
    }

    private final ByteBufferList pending = new ByteBufferList();
    private ParseCallback<ByteBufferList> callback;

    public PushParser(AsyncSocket socket) {
        socket.setDataCallback(this);
    }

    public PushParser setOrder(ByteOrder order) {
        pending.order(order);
        return this;
    }

    public PushParser readLenByteBufferList(ParseCallback<ByteBufferList> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onDataAvailable(ByteBufferList bb) {
        pending.add(bb.getAll());
        while (callback != null && pending.remaining() >= 4
                && pending.remaining() >= 4 + pending.data.order(pending.order).getInt(pending.data.position())) {
            ParseCallback<ByteBufferList> parsed = callback;
            callback = null;
            parsed.parsed(new ByteBufferList(pending.getBytes(pending.getInt())));
        }
    }
}
