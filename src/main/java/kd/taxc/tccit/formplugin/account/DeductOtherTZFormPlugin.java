/*
 * Keeps one row per rule under item 30110 and derives each row's adjustment from its book and tax
 * columns.
 */
package kd.taxc.tccit.formplugin.account;

import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * B105090_1 扣除类调整-其他 (A105000 row 30): one row per deduction-adjustment rule of item 30110;
 * adjustment = book amount less tax amount; a total row closes the sheet.
 */
public class DeductOtherTZFormPlugin extends YearSheetEngine {

    public DeductOtherTZFormPlugin() {
        super("tccit_deduct_other_sum", "tccit_deduct_other_det", "zzje", "ssje", "nstzje");
        rules(RuleTypeEnum.REMAJUST, "name", "30110");
        // For example, book 1,000 and tax 800 give 200. A tax amount above book gives a negative
        // adjustment.
        derive("nstzje", "{@zzje}-{@ssje}");
        total();
    }
}
