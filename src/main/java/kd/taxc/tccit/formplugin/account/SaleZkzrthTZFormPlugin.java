/*
 * Configures rule-row mode for rules whose item number is exactly 60108, with no prefix star.
 * jrdqsyje and ksqkcje are fetched per rule from detail entry types zzje and ssje rather than
 * their own names, and nstzje is derived.
 */
package kd.taxc.tccit.formplugin.account;

import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * B105028 销售折扣、折让和退回 (A105000 row 10): one row per income-adjustment rule of item 60108;
 * adjustment = amount in profit and loss less amount deductible.
 */
public class SaleZkzrthTZFormPlugin extends YearSheetEngine {

    public SaleZkzrthTZFormPlugin() {
        super("tccit_sale_zkzrth_summary", "tccit_sale_zkzrth_det", "jrdqsyje", "ksqkcje", "nstzje");
        rules(RuleTypeEnum.INCOME_ADJUST, "name", "60108");
        etype("jrdqsyje", "zzje").etype("ksqkcje", "ssje");
        derive("nstzje", "{@jrdqsyje}-{@ksqkcje}");
    }
}
