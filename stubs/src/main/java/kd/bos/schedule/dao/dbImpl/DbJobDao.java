// Stand-in for the platform's JobDao on the database: jobs are rows of entity sch_job (name,
// runbyuser); a missing job reads as one run by nobody (user 0).
package kd.bos.schedule.dao.dbImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.QueryServiceHelper;

public class DbJobDao implements JobDao {
    @Override
    public JobInfo get(String jobId) {
        JobInfo info = new JobInfo();
        info.setId(jobId);
        DynamicObject row = QueryServiceHelper.queryOne("sch_job", "id,name,runbyuser", new QFilter[]{new QFilter("id", "=", jobId)});
        if (row != null) {
            info.setName(row.getString("name"));
            info.setRunByUserId(row.getLong("runbyuser"));
        }
        return info;
    }
}
