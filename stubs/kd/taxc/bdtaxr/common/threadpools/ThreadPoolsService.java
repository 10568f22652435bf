// Stand-in for the tax base library's thread pools: one shared pool running a task's batches in parallel.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    private final ExecutorService pool;

    private ThreadPoolsService() {
        AtomicInteger count = new AtomicInteger();
        int size = Math.max(2, Runtime.getRuntime().availableProcessors());
        pool = Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, "bdtaxr-task-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** Submits one job per batch of the task; the futures come back in batch order. */
    public <T> List<Future<Object>> submitReturnFuture(Task<T> task) {
        List<Future<Object>> futures = new ArrayList<>();
        for (T batch : task.getValue()) {
            futures.add(pool.submit(() -> task.executor(batch)));
        }
        return futures;
    }
}
