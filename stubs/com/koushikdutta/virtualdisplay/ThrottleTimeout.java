// Stand-in for the maker's virtual display library, which may not be fetched: written from this app's calls.
package com.koushikdutta.virtualdisplay;

import android.os.Handler;

import com.koushikdutta.async.callback.ValueCallback;

import java.util.ArrayList;
import java.util.List;

/** Values posted within one window are handed to the callback together, once, on the handler. */
public class ThrottleTimeout<T> {
    private final Handler handler;
    private final long delay;
    private final ValueCallback<List<T>> callback;
    private List<T> values = new ArrayList<>();

    public ThrottleTimeout(Handler handler, long delay, ValueCallback<List<T>> callback) {
        this.handler = handler;
        this.delay = delay;
        this.callback = callback;
    }

    public synchronized void postThrottled(T value) {
        values.add(value);
        if (values.size() == 1)
            handler.postDelayed(this::flush, delay);
    }

    private void flush() {
        List<T> posted;
        synchronized (this) {
            posted = values;
            values = new ArrayList<>();
        }
        callback.onResult(posted);
    }
}
