// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async.future;

public interface FutureCallback<T> {
    void onCompleted(Exception e, T result);
}
