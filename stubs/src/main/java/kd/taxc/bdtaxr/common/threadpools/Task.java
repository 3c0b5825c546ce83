// Stand-in for the tax base module's thread-pool Task: getValue() splits the work into chunks and
// executor(chunk) handles one chunk; running the task runs every chunk in order.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class Task<T> implements Callable<List<T>> {
    public abstract List<T> getValue();

    public abstract T executor(T chunk);

    @Override
    public List<T> call() {
        List<T> results = new ArrayList<>();
        for (T chunk : getValue()) {
            results.add(executor(chunk));
        }
        return results;
    }
}
