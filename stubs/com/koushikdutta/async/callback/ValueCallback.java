// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async.callback;

public interface ValueCallback<T> {
    void onResult(T value);
}
