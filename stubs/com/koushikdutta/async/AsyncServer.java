// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs posted and delayed tasks in order on one thread of its own. */
public class AsyncServer {
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();

    public void post(Runnable runnable) {
        thread.execute(runnable);
    }

    public void postDelayed(Runnable runnable, long delay) {
        thread.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }
}
