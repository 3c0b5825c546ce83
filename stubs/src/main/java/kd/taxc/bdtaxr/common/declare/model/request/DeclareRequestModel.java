// Stand-in for the tax base module's DeclareRequestModel: what the declaration-report runtime
// knows about the report being opened or calculated (org, period, template, report id and the
// page's business parameters). A plain bean, also read from JSON.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

public class DeclareRequestModel {
    private Long id;
    private Long orgId;
    private String skssqq;
    private String skssqz;
    private String templateType;
    private Long templateId;
    private String billNo;
    private Boolean refresh = Boolean.FALSE;
    private String customEvent;
    private Map<String, String> businessMap = new HashMap<>();
    private Map<String, String> reportItemsMappings = new HashMap<>();
    private Map<String, Object> extendParams = new HashMap<>();
    private Long modelId;
    private kd.taxc.bdtaxr.common.vo.DimensionCollectionVo dimensions;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public Long getOrgId() { return orgId; }

    public void setOrgId(Long orgId) { this.orgId = orgId; }

    public String getSkssqq() { return skssqq; }

    public void setSkssqq(String skssqq) { this.skssqq = skssqq; }

    public String getSkssqz() { return skssqz; }

    public void setSkssqz(String skssqz) { this.skssqz = skssqz; }

    public String getTemplateType() { return templateType; }

    public void setTemplateType(String templateType) { this.templateType = templateType; }

    public Long getTemplateId() { return templateId; }

    public void setTemplateId(Long templateId) { this.templateId = templateId; }

    public String getBillNo() { return billNo; }

    public void setBillNo(String billNo) { this.billNo = billNo; }

    public Boolean getRefresh() { return refresh != null && refresh; }

    public void setRefresh(Boolean refresh) { this.refresh = refresh; }

    public String getCustomEvent() { return customEvent; }

    public void setCustomEvent(String customEvent) { this.customEvent = customEvent; }

    public Map<String, String> getBusinessMap() { return businessMap; }

    public void setBusinessMap(Map<String, String> businessMap) { this.businessMap = businessMap == null ? new HashMap<>() : businessMap; }

    public String getBusinessValue(String key) { return businessMap.get(key); }

    public Map<String, String> getReportItemsMappings() { return reportItemsMappings; }

    public void setReportItemsMappings(Map<String, String> m) { this.reportItemsMappings = m == null ? new HashMap<>() : m; }

    public Map<String, Object> getExtendParams() { return extendParams; }

    public void setExtendParams(Map<String, Object> extendParams) { this.extendParams = extendParams; }

    public void setModelId(Long modelId) { this.modelId = modelId; }

    public void setDimensions(kd.taxc.bdtaxr.common.vo.DimensionCollectionVo dimensions) { this.dimensions = dimensions; }
}
