// Stand-in for the platform's JobInfo: a scheduled job (who runs it; the task class and params it
// dispatches).
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private String id;
    private String name;
    private long runByUserId;
    private String taskClassname;
    private Map<String, Object> params;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public long getRunByUserId() { return runByUserId; }

    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }

    public String getTaskClassname() { return taskClassname; }

    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }

    public Map<String, Object> getParams() { return params; }

    public void setParams(Map<String, Object> params) { this.params = params; }
}
