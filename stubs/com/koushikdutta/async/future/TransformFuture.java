// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async.future;

/** Completes with what transform makes of the result of the future it is chained to. */
public abstract class TransformFuture<T, F> extends MultiFuture<T> implements FutureCallback<F> {
    @Override
    public void onCompleted(Exception e, F result) {
        if (e != null) {
            error(e);
            return;
        }
        try {
            transform(result);
        }
        catch (Exception ex) {
            error(ex);
        }
    }

    protected void error(Exception e) {
        setComplete(e);
    }

    protected abstract void transform(F result) throws Exception;
}
