// Host runner step "task": {"task": "<task class>", "params": {...}} dispatches a background task
// as the platform's scheduler does (JobClient: the task's execute runs with the request context and
// the params) and prints its progress and custom data as it feeds them back, then its end status.
package host;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class TaskStep implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        String cls = step.getString("task");
        Map<String, Object> params = step.getJSONObject("params") == null ? new HashMap<>() : new HashMap<>(step.getJSONObject("params"));
        Consumer<String> old = AbstractTask.setOutput(host::print);
        try {
            TaskInfo info = JobClient.dispatch(cls, params);
            host.print("task " + cls.substring(cls.lastIndexOf('.') + 1) + " -> " + info.getStatus()
                    + (info.isFailure() ? " " + info.getDesc() : ""));
        } finally {
            AbstractTask.setOutput(old);
        }
    }
}
