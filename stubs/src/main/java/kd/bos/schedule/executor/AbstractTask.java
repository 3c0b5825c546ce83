// Stand-in for the platform's AbstractTask: a background task. The scheduler (JobClient) runs
// execute with the request context and the dispatch params; progress and custom data fed back are
// recorded on the task's TaskInfo and printed, one line each (to standard output, or to the sink
// the runner sets).
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private static Consumer<String> output = System.out::println;
    private TaskInfo taskInfo = new TaskInfo();

    public static Consumer<String> setOutput(Consumer<String> sink) {
        Consumer<String> old = output;
        output = sink;
        return old;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    /**
     * Always false in this stub, so a task loop that polls it never breaks off; on the platform it
     * reports whether a stop of the running task has been asked for.
     */
    public boolean isStop() {
        return false;
    }

    protected void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(percent);
        taskInfo.setDesc(desc);
        if (customData != null) {
            taskInfo.setData(JSON.toJSONString(customData));
        }
        output.accept("task progress: " + percent + "%" + (desc == null ? "" : " " + desc)
                + (customData == null ? "" : " " + JSON.toJSONString(customData)));
    }

    protected void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(JSON.toJSONString(customData));
        output.accept("task custom data: " + taskInfo.getData());
    }

    /** Ends the run: throws, so that the task stops where it is. */
    public void stop() {
        throw new kd.bos.exception.KDBizException("task stopped");
    }
}
