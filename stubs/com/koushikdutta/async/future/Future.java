// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async.future;

public interface Future<T> {
    Future<T> setCallback(FutureCallback<T> callback);

    <R> Future<R> then(TransformFuture<R, T> callback);

    Exception tryGetException();
}
