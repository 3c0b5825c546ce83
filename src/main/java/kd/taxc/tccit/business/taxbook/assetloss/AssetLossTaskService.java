/*
 * Guards against two asset-loss ledger jobs running for the same tax org and month. Jobs are
 * recognized only by the name getJobName builds. checkOnlyOneTaskRun looks up the most recently
 * dispatched task with that name and, if the task has not ended, throws a business exception
 * naming the user who started it.
 */
package kd.taxc.tccit.business.taxbook.assetloss;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 资产损失台账 定时任务处理类
 */
public class AssetLossTaskService {

    /**
     * 校验组织 & 期间 只能有一个任务
     * @param orgId
     * @param period
     */
    public void checkOnlyOneTaskRun(Long orgId, Date period) {
        // 查询当前税务组织 & 期间 的执行状态
        String taskId = queryTaskId(orgId, period);
        if(EmptyCheckUtils.isNotEmpty(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // A null task, or one in an end status, lets the caller proceed. Only the latest task
            // is checked; older ones are ignored.
            if(taskInfo != null && !TaskStatusConstant.isEnd(taskInfo.getStatus())) {
                String jobId = taskInfo.getJobId();
                JobDao jobDao = new DbJobDao();
                JobInfo jobInfo = jobDao.get(jobId);
                long userId = jobInfo.getRunByUserId();
                // The user name in the message is read from the first entry returned for the job's
                // run-by user id.
                List<Map<String, Object>> userInfos = UserServiceHelper.get(Collections.singletonList(userId));
                // @notranslate
                throw new KDBizException(String.format(ResManager.loadKDString("用户“%s”正在同步此数据，请稍后再试。","AssetLossTaskService_0","taxc-tccit"), userInfos.get(0).get("name")));
            }
        }
    }

    /**
     * 查询组织和期间的定时任务id
     * @param orgId 组织id
     * @param period 期间
     * @return 定时任务id
     */
    private String queryTaskId(long orgId, Date period) {
        String jobName = getJobName(orgId, period);
        QFilter q1 = new QFilter("job.name", "=", jobName);
        // Sorted by dispatch time descending, so index 0 is the newest task. A null result means
        // no task has run under this name.
        DynamicObjectCollection tasks = QueryServiceHelper.query("sch_task", "id", new QFilter[]{q1}, "dispatchtime desc");
        if(EmptyCheckUtils.isNotEmpty(tasks)) {
            return tasks.get(0).getString("id");
        }
        return null;
    }

    /**
     * The same org id and month always give the same name, and that is what lets queryTaskId find
     * earlier runs.
     */
    public String getJobName(long orgId, Date period) {
        // @notranslate
        return String.format(ResManager.loadKDString("资产损失税前扣除台账生成任务：【%1$s】在【%2$s】期间","AssetLossTaskService_1","taxc-tccit"), orgId, DateUtils.formatMonth(period));
    }
}
