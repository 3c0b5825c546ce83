// Stand-in for the tax base module's RuleEngineDto: what the rule engine service needs to fetch the
// source rows of one rule's lines (orgs, period, the detail entity to fill, the lines).
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class RuleEngineDto implements Serializable {
    private final Long currentOrg;
    private final Long org;
    private final Date startDate;
    private final Date endDate;
    private final String accountEntity;
    private final Map<String, String> ruleFilterMap;
    private final DynamicObjectCollection entries;
    private String taxaccountserialno;
    private String ruleEnginEntityType;
    private Long taxCategoryId;
    private String rulePurpose;

    public RuleEngineDto(Long currentOrg, Long org, Date startDate, Date endDate, String accountEntity,
                         Map<String, String> ruleFilterMap, DynamicObjectCollection entries) {
        this.currentOrg = currentOrg;
        this.org = org;
        this.startDate = startDate;
        this.endDate = endDate;
        this.accountEntity = accountEntity;
        this.ruleFilterMap = ruleFilterMap;
        this.entries = entries;
    }

    public Long getCurrentOrg() { return currentOrg; }

    public Long getOrg() { return org; }

    public Date getStartDate() { return startDate; }

    public Date getEndDate() { return endDate; }

    public String getAccountEntity() { return accountEntity; }

    public Map<String, String> getRuleFilterMap() { return ruleFilterMap; }

    public DynamicObjectCollection getEntries() { return entries; }

    public String getTaxaccountserialno() { return taxaccountserialno; }

    public void setTaxaccountserialno(String taxaccountserialno) { this.taxaccountserialno = taxaccountserialno; }

    public String getRuleEnginEntityType() { return ruleEnginEntityType; }

    public void setRuleEnginEntityType(String ruleEnginEntityType) { this.ruleEnginEntityType = ruleEnginEntityType; }

    public Long getTaxCategoryId() { return taxCategoryId; }

    public void setTaxCategoryId(Long taxCategoryId) { this.taxCategoryId = taxCategoryId; }

    public String getRulePurpose() { return rulePurpose; }

    public void setRulePurpose(String rulePurpose) { this.rulePurpose = rulePurpose; }
}
