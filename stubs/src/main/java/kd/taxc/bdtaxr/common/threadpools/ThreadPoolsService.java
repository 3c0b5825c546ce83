// Stand-in for the tax base module's ThreadPoolsService: one shared real executor. The host runner
// calls awaitAll() after each step, so what the submitted work did is read after it ended.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "taxc-pool");
        t.setDaemon(true);
        return t;
    });

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    private final List<Future<?>> pending = new ArrayList<>();

    public <T> Future<List<T>> submitReturnFuture(Task<T> task) {
        return track(executor.submit(task));
    }

    private synchronized <F extends Future<?>> F track(F future) {
        pending.add(future);
        return future;
    }

    /** Waits until all work submitted so far has ended; returns the failures of work given to
     * submitReturnFuture or submit (submitFutrue's callers read their own futures). */
    public List<Throwable> awaitAll() {
        List<Throwable> failures = new ArrayList<>();
        while (true) {
            Future<?> f;
            synchronized (this) {
                if (pending.isEmpty()) {
                    return failures;
                }
                f = pending.remove(0);
            }
            try {
                f.get();
            } catch (java.util.concurrent.ExecutionException e) {
                failures.add(e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return failures;
            }
        }
    }

    public <T> Future<T> submitFutrue(Callable<T> work) {
        return executor.submit(work);
    }

    public void submit(Runnable work) {
        track(executor.submit(work));
    }
}
