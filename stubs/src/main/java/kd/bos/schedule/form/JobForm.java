// Stand-in for the platform's JobForm: dispatches a job from a form page and shows its progress.
// The scheduler (JobClient) runs the task at once, its progress lines printed; at its end the
// progress closes back to the close callback's plug-in on that page, with the returned map
// {"taskinfo": the task's TaskInfo as JSON}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        FormView.print("show job form: " + info.getJobInfo().getName());
        Consumer<String> old = AbstractTask.setOutput(FormView::print);
        TaskInfo task;
        try {
            task = JobClient.dispatch(info.getJobInfo());
        } finally {
            AbstractTask.setOutput(old);
        }
        FormView.print("job form closed: " + task.getStatus() + (task.isFailure() ? " " + task.getDesc() : ""));
        Map<String, Object> data = new HashMap<>();
        data.put("taskinfo", SerializationUtils.toJsonString(task));
        CloseCallBack back = info.getCloseCallBack();
        for (IFormPlugin p : ((FormView) view).getPlugins()) {
            if (p.getClass().getName().equals(back.getClassName())) {
                p.closedCallBack(new ClosedCallBackEvent(view, back.getActionId(), data));
            }
        }
    }
}
