// Stand-in for the tax base module's RuleTypeEnum: rule kinds and the entity of their rules.
package kd.taxc.bdtaxr.common.constant;

public enum RuleTypeEnum {
    REDUCE("tccit_reduce_rule"), INCOME("tccit_preferential_item");

    private final String entry;

    RuleTypeEnum(String entry) { this.entry = entry; }

    public String getEntry() { return entry; }
}
