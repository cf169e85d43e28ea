// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.CompletedCallback;

public class Util {
    public static void writeAll(AsyncSocket sink, byte[] bytes, CompletedCallback callback) {
        sink.write(new ByteBufferList(bytes));
        callback.onCompleted(null);
    }
}
