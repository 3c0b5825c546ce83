/*
 * Configures YearSheetEngine in rule-row mode: every matching rule gives one row, whose book and
 * tax columns are fetched by rule id and whose three adjustment columns are derived. The trailing
 * star makes 80101 a prefix. The total row is appended only when saving, never for report rows.
 */
package kd.taxc.tccit.formplugin.account;

import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * B105100 企业重组及递延纳税事项 (A105100): one row per special-item rule under item 80101 (the item
 * name is the restructuring type); general and special tax treatment each give book, tax and
 * adjustment (tax less book); the row total is their sum; a total row closes the sheet.
 */
public class QyczjdynsTZFormPlugin extends YearSheetEngine {

    public QyczjdynsTZFormPlugin() {
        super("tccit_qyczjdyns_summary", "tccit_qyczjdyns_det", "ybswclzzje", "ybswclssje", "ybswclnstzje",
                "tsswclzzje", "tsswclssje", "tsswclnstzje", "nstzhjje");
        rules(RuleTypeEnum.TSSX, "itemname", "80101*");
        itemName("tsczlx");
        derive("ybswclnstzje", "{@ybswclssje}-{@ybswclzzje}");
        derive("tsswclnstzje", "{@tsswclssje}-{@tsswclzzje}");
        derive("nstzhjje", "{@ybswclnstzje}+{@tsswclnstzje}");
        total();
    }
}
