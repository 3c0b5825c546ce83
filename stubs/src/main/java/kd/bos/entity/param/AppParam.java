// Stand-in for the platform's AppParam: which app, org, cloud and view type a parameter set is
// saved for.
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Long orgId;
    private String cloudId;
    private String viewType;

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public Long getOrgId() { return orgId; }

    public void setOrgId(Long orgId) { this.orgId = orgId; }

    public String getCloudId() { return cloudId; }

    public void setCloudId(String cloudId) { this.cloudId = cloudId; }

    public String getViewType() { return viewType; }

    public void setViewType(String viewType) { this.viewType = viewType; }

    public String toString() { return "app=" + appId + " org=" + orgId + " cloud=" + cloudId + " viewType=" + viewType; }
}
