// Stand-in for the platform's TaskStatusConstant: the task statuses that end a task.
package kd.bos.schedule.api;

public class TaskStatusConstant {
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILURE = "FAILURE";
    public static final String ABORTED = "ABORTED";

    public static boolean isEnd(String status) {
        return COMPLETED.equals(status) || FAILURE.equals(status) || ABORTED.equals(status);
    }
}
