// Stand-in for the platform's AppInfo: an app's metadata (id and the cloud it belongs to).
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String cloudId;

    public AppInfo(String id, String cloudId) {
        this.id = id;
        this.cloudId = cloudId;
    }

    public String getId() { return id; }

    public String getCloudId() { return cloudId; }
}
