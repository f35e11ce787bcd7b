package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs short jobs off the main thread on a shared cached pool. */
public final class BackgroundExecutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void runInBackground(Runnable task) {
        POOL.execute(task);
    }
}
