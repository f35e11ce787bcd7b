package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
    /** A fixed pool of n threads named "name-1", "name-2", ... */
    public static ExecutorService newFixedPool(int n, String name) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(n, r -> new Thread(r, name + "-" + count.incrementAndGet()));
    }
}
