// Stand-in for the tax base module's ThreadPoolsService: one shared real executor.
package kd.taxc.bdtaxr.common.threadpools;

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

    public <T> Future<List<T>> submitReturnFuture(Task<T> task) {
        return executor.submit(task);
    }

    public <T> Future<T> submitFutrue(Callable<T> work) {
        return executor.submit(work);
    }

    public void submit(Runnable work) {
        executor.submit(work);
    }
}
