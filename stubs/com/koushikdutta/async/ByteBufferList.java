// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Bytes read and not yet consumed, read in the order set (big-endian unless set). */
public class ByteBufferList {
    ByteBuffer data = ByteBuffer.allocate(0);
    ByteOrder order = ByteOrder.BIG_ENDIAN;

    public ByteBufferList() {
    }

    public ByteBufferList(byte[] bytes) {
        data = ByteBuffer.wrap(bytes);
    }

    public ByteBufferList order(ByteOrder order) {
        this.order = order;
        return this;
    }

    public void add(ByteBuffer b) {
        data = ByteBuffer.allocate(data.remaining() + b.remaining()).put(data).put(b);
        data.flip();
    }

    public int remaining() {
        return data.remaining();
    }

    public int getInt() {
        return data.order(order).getInt();
    }

    public byte[] getBytes(int length) {
        byte[] bytes = new byte[length];
        data.get(bytes);
        return bytes;
    }

    public ByteBuffer getAll() {
        ByteBuffer all = data;
        recycle();
        return all;
    }

    public void recycle() {
        data = ByteBuffer.allocate(0);
    }

    public static void reclaim(ByteBuffer b) {
    }
}
