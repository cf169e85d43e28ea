// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async.future;

import java.util.ArrayList;
import java.util.List;

/** A future that completes once and calls every callback, including ones set after completion. */
public class MultiFuture<T> implements Future<T> {
    /**
     * Unlike the library's futures, this one has no cancel and no blocking get: it completes only
     * through setComplete, and its result is read only through callbacks.
     */
    private final List<FutureCallback<T>> callbacks = new ArrayList<>();
    private boolean done;
    private Exception exception;
    private T result;

    public boolean setComplete(T value) {
        return complete(null, value);
    }

    public boolean setComplete(Exception e) {
        return complete(e, null);
    }

    public void setComplete(Future<T> future) {
        future.setCallback(this::complete);
    }

    private boolean complete(Exception e, T value) {
        List<FutureCallback<T>> pending;
        synchronized (this) {
            if (done)
                return false;
            done = true;
            exception = e;
            result = value;
            pending = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (FutureCallback<T> callback : pending)
            callback.onCompleted(e, value);
        return true;
    }

    @Override
    public Future<T> setCallback(FutureCallback<T> callback) {
        synchronized (this) {
            if (!done) {
                callbacks.add(callback);
                return this;
            }
        }
        callback.onCompleted(exception, result);
        return this;
    }

    @Override
    public <R> Future<R> then(TransformFuture<R, T> callback) {
        setCallback(callback);
        return callback;
    }

    @Override
    public synchronized Exception tryGetException() {
        return exception;
    }
}
