/*
 * Maps each rule-type node to a type key, a form id and a numeric group id, and resolves entries
 * in both directions: from a group id given as text back to the constant, and from a form id,
 * optionally with a type, to its group id. Every lookup scans values() in declaration order, so
 * the first match wins, and a miss falls back to DEFAULT or 0L.
 */
package kd.taxc.tccit.common.enums;

import java.util.Arrays;

public enum RuleTypeNodeEnum {
    SRCB("srcb", "income", "tccit_year_rule", 1928961577395311616L),
    PERIODFEE("periodfee", "period", "tccit_year_rule", 1928962011790986240L),
    DEDUCTADJUST("deductadjust", "ajust", "tccit_year_rule", 1928965294681115648L),
    SAMESOLD("samesold", "dsale", "tccit_year_rule", 1928965632825906176L),
    ZCAJUST("zcajust", "zcajust", "tccit_year_rule", 1928965938892657664L),
    INCOMEADJUST("incomeadjust", "srajust", "tccit_year_rule", 1928966301834171392L),
    TSSX("tssx", "tssx", "tccit_year_rule", 1928966623143023616L),
    HJOTHER("hjother", "other", "tccit_year_rule", 1928966964920079360L),
    SSYH("ssyh", "ssyh", "tccit_year_rule", 1928967322140562432L),
    HJ_CUSTOM_RULE("hj_custom_rule", "hjcustomrule", "tccit_year_rule", 2097086585752381440L),
    PROFITS("profits", "profits", "tccit_profits_rule", 1928968801094093824L),
    FBSX("fbsx", "fbsx", "tccit_fbsx_rule", 2270474286139454464L),
    /**
     * PREFERENTIAL shares the type "income" with SRCB and differs only in form id, so separating
     * them needs both keys in getGroupId(formId, type).
     */
    PREFERENTIAL("preferential", "income", "tccit_preferential_item", 1928969244809516032L),
    DEPRECIATION("depreciation", "depreciate", "tccit_depreciate_rule", 1928969677351308288L),
    YJOTHER("yjother", "yjother", "tccit_other_rule", 1928970280542557184L),
    STANDINGBOOK("standingbook", "standbook", "tccit_standbook_rule_item", 1928972325081205760L),
    /**
     * DEFAULT is what getStrategyByGroupId returns on a miss; its 0L group id also equals the miss
     * result of both getGroupId overloads, so getStrategyByGroupId("0") yields DEFAULT.
     */
    DEFAULT("default", "", "", 0L);

    private String ruleType;
    private String type;
    private String formId;
    private Long groupId;

    RuleTypeNodeEnum(String ruleType, String type, String formId, Long groupId) {
        this.ruleType = ruleType;
        this.type = type;
        this.formId = formId;
        this.groupId = groupId;
    }

    public String getRuleType() {
        return ruleType;
    }

    public String getFormId() {
        return formId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getType() {
        return type;
    }

    /**
     * Compares against the Long's decimal text, so groupId must be plain digits with no sign or
     * padding; e.g. "1928962011790986240" gives PERIODFEE, while null or an unknown id gives
     * DEFAULT.
     */
    public static RuleTypeNodeEnum getStrategyByGroupId(String groupId) {
        for (RuleTypeNodeEnum value : RuleTypeNodeEnum.values()) {
            if (value.groupId.toString().equals(groupId)) {
                return value;
            }
        }
        return DEFAULT;
    }

    /**
     * Both form id and type must match; e.g. ("tccit_year_rule", "period") returns
     * 1928962011790986240L, and no match returns 0L.
     */
    public static Long getGroupId(String formId, String type) {
        return Arrays.stream(values())
                .filter(s -> s.getFormId().equals(formId))
                .filter(s -> s.getType().equals(type))
                .map(s -> s.getGroupId())
                .findFirst()
                .orElseGet(() -> 0L);
    }

    /**
     * Matches on form id alone, so "tccit_year_rule", shared by ten constants, always returns
     * SRCB's group id because SRCB is declared first.
     */
    public static Long getGroupId(String formId) {
        return Arrays.stream(values())
                .filter(s -> s.getFormId().equals(formId))
                .map(s -> s.getGroupId())
                .findFirst()
                .orElseGet(() -> 0L);
    }
}
