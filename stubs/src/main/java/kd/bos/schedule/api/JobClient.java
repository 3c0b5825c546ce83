// Stand-in for the platform's job scheduler client: dispatching a task class runs it at once (in
// the caller's thread) with the current request context, and records its TaskInfo by task id. A
// named job (JobInfo) is also recorded as a row of sch_job run by the current user, and its task
// as a row of sch_task (job, dispatchtime, status), as the scheduler's readers find them.
package kd.bos.schedule.api;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobClient {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1);

    public static TaskInfo dispatch(String taskClassName, Map<String, Object> params) {
        TaskInfo info = new TaskInfo();
        info.setId("task-" + IDS.getAndIncrement());
        info.setJobId("job-" + info.getId());
        return run(info, taskClassName, params);
    }

    public static TaskInfo dispatch(JobInfo job) {
        DynamicObject jobRow = BusinessDataServiceHelper.newDynamicObject("sch_job");
        jobRow.set("name", job.getName());
        jobRow.set("runbyuser", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(jobRow);
        TaskInfo info = new TaskInfo();
        DynamicObject taskRow = BusinessDataServiceHelper.newDynamicObject("sch_task");
        taskRow.set("job", jobRow.getPkValue());
        taskRow.set("dispatchtime", new Date());
        taskRow.set("status", info.getStatus());
        SaveServiceHelper.save(taskRow);
        info.setId(String.valueOf(taskRow.getPkValue()));
        info.setJobId(String.valueOf(jobRow.getPkValue()));
        run(info, job.getTaskClassname(), job.getParams());
        taskRow.set("status", info.getStatus());
        SaveServiceHelper.save(taskRow);
        return info;
    }

    private static TaskInfo run(TaskInfo info, String taskClassName, Map<String, Object> params) {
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
