// Stand-in for the tax base module's RuleEnginEntityTypeEnum: the kind of detail rows the rule
// engine is asked for (the code is stamped on the fetched rows as "ruleentitytype").
package kd.taxc.bdtaxr.common.constant;

public enum RuleEnginEntityTypeEnum {
    TCCIT_YJ_PROFITS_ACCDET("yj_profits"),
    TCCIT_YJ_FBSX("yj_fbsx"),
    TCCIT_YJ_DMSDSE("yj_dmsdse"),
    TCCIT_YJ_ZLB("yj_zlb"),
    TCCIT_TECHTRANS_ACCDETAIL("techtrans"),
    TCCIT_ADD_DEDUCTION_DETAIL("add_deduction");

    private final String entityType;

    RuleEnginEntityTypeEnum(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityType() {
        return entityType;
    }
}
