// Stand-in for the platform's ScheduleServiceHelper: a task by id, as dispatched in this run
// (JobClient) or as a row of entity sch_task (job, status, dispatchtime).
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        TaskInfo info = JobClient.queryTask(taskId);
        if (info != null) {
            return info;
        }
        DynamicObject row = QueryServiceHelper.queryOne("sch_task", "id,job,status", new QFilter[]{new QFilter("id", "=", taskId)});
        if (row == null) {
            return null;
        }
        info = new TaskInfo();
        info.setId(row.getString("id"));
        info.setJobId(row.getString("job"));
        info.setStatus(row.getString("status"));
        return info;
    }
}
