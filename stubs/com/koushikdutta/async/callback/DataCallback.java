// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async.callback;

import com.koushikdutta.async.ByteBufferList;

/** Takes the data that a socket has read; it consumes all of it. */
public interface DataCallback {
    void onDataAvailable(ByteBufferList bb);

    class NullDataCallback implements DataCallback {
        @Override
        public void onDataAvailable(ByteBufferList bb) {
            bb.recycle();
        }
    }
}
