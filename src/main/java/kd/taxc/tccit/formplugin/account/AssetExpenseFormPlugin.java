/*
 * Declares one row per asset rule matching item 70106*. The tax amount is read from entry type
 * ssje, and the adjustment is derived as the book amount less the tax amount.
 */
package kd.taxc.tccit.formplugin.account;

import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * B105080 资产类调整-租赁及其他费用: one row per asset-adjustment rule under item 70106 (itemname =
 * the item's name, read by the overview formulas, name = the rule's); adjustment = book less tax.
 */
public class AssetExpenseFormPlugin extends YearSheetEngine {

    public AssetExpenseFormPlugin() {
        super("tccit_zctz_expense_sum", "tccit_zctz_expense_det", "zzje", "taxamount", "nstzje");
        rules(RuleTypeEnum.ASSETS, "name", "70106*");
        itemName("itemname");
        etype("taxamount", "ssje");
        // A book amount of 100 and a tax amount of 80 give 20. A negative result means the tax
        // amount is larger.
        derive("nstzje", "{@zzje}-{@taxamount}");
    }
}
