// Stand-in for the platform's JobInfo: a scheduled job (who runs it).
package kd.bos.schedule.api;

public class JobInfo {
    private String id;
    private String name;
    private long runByUserId;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public long getRunByUserId() { return runByUserId; }

    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
}
