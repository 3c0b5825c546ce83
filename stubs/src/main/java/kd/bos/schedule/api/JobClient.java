// Stand-in for the platform's job scheduler client: dispatching a task class runs it at once (in
// the caller's thread) with the current request context, and records its TaskInfo by task id.
package kd.bos.schedule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public class JobClient {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1);

    public static TaskInfo dispatch(String taskClassName, Map<String, Object> params) {
        TaskInfo info = new TaskInfo();
        info.setId("task-" + IDS.getAndIncrement());
        info.setJobId("job-" + info.getId());
        TASKS.put(info.getId(), info);
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
            task.setTaskInfo(info);
            task.execute(RequestContext.get(), params);
            info.setStatus("COMPLETED");
        } catch (Exception e) {
            info.setStatus("FAILURE");
            info.setDesc(String.valueOf(e));
        }
        return info;
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}
