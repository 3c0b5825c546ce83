// Stand-in for the tax base module's JobUtils: dispatches a background task for a form through the
// scheduler (JobClient, which runs it at once) and returns the task id the form polls with
// ScheduleServiceHelper.queryTask.
package kd.taxc.bdtaxr.common.utils.job;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobClient;

public class JobUtils {
    public static String dispatch(IFormView view, Map<String, Object> params, String taskName, String taskClassName) {
        return JobClient.dispatch(taskClassName, params).getId();
    }
}
