// Stand-in for the tax base module's SynchronizeParam: which declaration to synchronize.
package kd.taxc.bdtaxr.common.mq.datasynchronize;

public class SynchronizeParam {
    private final Long sbbid;
    private final String templateType;
    private final Long orgId;

    public SynchronizeParam(Long sbbid, String templateType, Long orgId) {
        this.sbbid = sbbid;
        this.templateType = templateType;
        this.orgId = orgId;
    }

    public Long getSbbid() { return sbbid; }

    public String getTemplateType() { return templateType; }

    public Long getOrgId() { return orgId; }
}
