// Stand-in for the tax base module's DraftPluginDto: the org, period, reached status, target page
// and operate type of one wizard step move; a hook sets asyn "1" when it dispatched a task whose end
// callback shows the page.
package kd.taxc.bdtaxr.common.dto;

public class DraftPluginDto {
    private final String orgId;
    private final String startDate;
    private final String endDate;
    private final String status;
    private final String focusPage;
    private final String operateType;
    private String asyn = "0";
    private String policyConfirmData;

    public DraftPluginDto(String orgId, String startDate, String endDate, String status, String focusPage, String operateType) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
        this.focusPage = focusPage;
        this.operateType = operateType;
    }

    public String getOrgId() { return orgId; }

    public String getStartDate() { return startDate; }

    public String getEndDate() { return endDate; }

    public String getStatus() { return status; }

    public String getFocusPage() { return focusPage; }

    public String getOperateType() { return operateType; }

    public String getAsyn() { return asyn; }

    public void setAsyn(String asyn) { this.asyn = asyn; }

    /** The confirmed policy (serialized) of the wizard's first step, when the page holds one. */
    public String getPolicyConfirmData() { return policyConfirmData; }

    public void setPolicyConfirmData(String policyConfirmData) { this.policyConfirmData = policyConfirmData; }
}
