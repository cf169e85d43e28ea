// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

/** A socket whose callbacks run on its server's thread. While paused, it holds the data it reads. */
public interface AsyncSocket {
    void setDataCallback(DataCallback callback);

    void setClosedCallback(CompletedCallback callback);

    void write(ByteBufferList bb);

    void pause();

    void resume();

    void close();

    boolean isOpen();

    AsyncServer getServer();
}
