/*
 * Keeps one row per special-item rule under item 80106.
 */
package kd.taxc.tccit.formplugin.account;

import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * B105030 合伙企业法人合伙人应分得的应纳税所得额 (A105000 row 41): one row per special-item rule of
 * item 80106; adjustment = tax amount less book amount.
 */
public class HhqyhhrTZFormPlugin extends YearSheetEngine {

    public HhqyhhrTZFormPlugin() {
        super("tccit_hhqyhhr_summary", "tccit_hhqyhhr_det", "zzje", "ssje", "nstzje");
        rules(RuleTypeEnum.TSSX, "itemname", "80106");
        // For example, tax 500,000 and book 420,000 give an adjustment of 80,000.
        derive("nstzje", "{@ssje}-{@zzje}");
    }
}
