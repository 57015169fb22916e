package io.renvaza.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted tasks one at a time, in the order posted, on a background thread of its own. The
 * thread is a daemon, so it never keeps the JVM alive.
 */
public class Handler {

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Handler");
        thread.setDaemon(true);
        return thread;
    });

    public final void post(Runnable runnable) {
        mExecutor.execute(runnable);
    }

}
