/*
 * Describes each rule type by a name key, an entry string naming where its rules live, and an
 * optional val. Eleven constants share the entry tccit_year_rule. All of them except ALL_HJ_RULES
 * are told apart by val.
 */
package kd.taxc.tccit.common.enums;

public enum RuleTypeEnum {
    ALL("all", null,null),
    INCOME("income", "tccit_preferential_item",null),
    DEPRECIATE("depreciate", "tccit_depreciate_rule",null),
    PROFITS("profits", "tccit_profits_rule",null),
    YJ_OTHER("yjother", "tccit_other_rule",null),
    FBSX("fbsx", "tccit_fbsx_rule",null),
    INCOME_INVEST("income_invest", "",null),
    DMSDSE("dmsdse", "",null),
    ALL_HJ_RULES("all_hj_rules", "tccit_year_rule",null),
    REMINCOME("remincome", "tccit_year_rule", "income"),
    REMPERIOD("remperiod", "tccit_year_rule", "period"),
    REMAJUST("remajust", "tccit_year_rule", "ajust"),
    THINKSELL("thinksell", "tccit_year_rule", "dsale"),
    ASSETS("assets", "tccit_year_rule", "zcajust"),
    INCOME_ADJUST("income_adjust", "tccit_year_rule", "srajust"),
    TSSX("tssx_adjust", "tccit_year_rule", "tssx"),
    OTHER("other_adjust", "tccit_year_rule", "other"),
    SSYH("ssyh_adjust", "tccit_year_rule", "ssyh"),
    HJ_CUSTOM_RULE("hjcustomrule", "tccit_year_rule", "hjcustomrule"),
    STANDBOOK("standbook", "tccit_standbook_rule_item",null);

    private String name;
    private String entry;
    private String val;

    private RuleTypeEnum(String name, String entry, String val) {
        this.name = name;
        this.entry = entry;
        this.val = val;
    }

    /**
     * Returns the entry of the first constant whose name equals fieldName. It returns null for an
     * unknown or null name and also for "all", whose entry is null, so a null result does not show
     * that the name was missing. "income_invest" and "dmsdse" return an empty string instead. Name
     * keys do not always match constant names: TSSX uses "tssx_adjust".
     */
    public static String getEntryByName(String fieldName) {
        RuleTypeEnum[] values = values();
        int length = values.length;
        for (int i = 0; i < length; ++i) {
            RuleTypeEnum value = values[i];
            if (value.getName().equals(fieldName)) {
                return value.getEntry();
            }
        }
        return null;
    }

    public String getName() {
        return this.name;
    }

    public String getEntry() {
        return this.entry;
    }

    public String getVal() {
        return val;
    }
}
