/*
 * Keeps one row per income rule under item 60106, with the adjustment reversing the book amount.
 */
package kd.taxc.tccit.formplugin.account;

import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * B105032 公允价值变动净损益 (A105000 row 7): one row per income-adjustment rule of item 60106; the
 * booked change is reversed (adjustment = − book amount).
 */
public class GyjzbdsyTZFormPlugin extends YearSheetEngine {

    public GyjzbdsyTZFormPlugin() {
        super("tccit_gyjzbdsy_summary", "tccit_gyjzbdsy_det", "zzje", "nstzje");
        rules(RuleTypeEnum.INCOME_ADJUST, "name", "60106");
        // For example, a booked gain of 30,000 gives −30,000, and a booked loss of −20,000 gives
        // 20,000.
        derive("nstzje", "0-{@zzje}");
    }
}
