/*
 * Runs as a fixed-row sheet with one money column. itemno holds each row's code, and the sheet has
 * rows only when policy flag deduct11 is on. Row 2 adds profit, read by external from another
 * summary, to its own fetched amount, and the other rows chain through formulas. Example with no
 * own amounts on rows 2 and 10: profit 1000, rate 0.12, carry-forwards 10/15/25 and donations 100
 * give limit 120, row 4 = 50, row 5 = 70, row 8 = 30, row 11 = -20 and row 12 = 30.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;

/**
 * B105021 限额扣除的公益性捐赠 (A105070 rows 3-7): limit = profit × rate (row 10, 12% unless set);
 * the carry-forwards of the three previous years (rows 6a-6c) are used oldest first, then this
 * year's donations; adjustment row 11 = add-back (8) less deduction of carry-forwards (9).
 */
public class XekcgyxFormPlugin extends YearSheetEngine {

    public XekcgyxFormPlugin() {
        super("tccit_dg_b105021_sum", "tccit_dg_b105021_det", "money");
        codeItemno(null);
        gate("deduct11");
        row("1");                                          // 本年限额扣除的公益性捐赠（账载金额）
        row("2", "{$profit}+{#}");                         // 年度利润总额
        row("3", "max({2},0)*{10}");                       // 扣除限额
        row("4", "min({6},{3})");                          // 本年扣除的以前年度结转额
        row("5", "min({1},{3}-{4})");                      // 本年捐赠准予扣除额
        row("6", plus("6a", "6b", "6c"));                   // 以前年度结转可扣除的捐赠额
        row("6a").etype("6a", "xekc_6a");                  // 前三年度
        row("6b").etype("6b", "xekc_6b");                  // 前二年度
        row("6c").etype("6c", "xekc_6c");                  // 前一年度
        row("7", "{4}+{5}");                               // 税收金额
        row("8", "{1}-{5}");                               // 纳税调增金额
        row("9", "{4}");                                   // 纳税调减金额
        row("10", "if({#}>0,{#},0.12)").rate("10");        // 扣除比例
        row("11", "{8}-{9}");                              // 纳税调整金额
        row("12", "max({6b}-max({4}-{6a},0),0)+max({6c}-max({4}-{6a}-{6b},0),0)+{1}-{5}"); // 可结转以后年度扣除的捐赠额
        after(A100000_1_DGFormPlugin.class);
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        Map<String, BigDecimal> ext = new HashMap<>(2);
        // Only itemtype 003 of tccit_dg_a100000_1_sum is read, for this org and period.
        ext.put("profit", sumOf(params, "tccit_dg_a100000_1_sum", "amount", "003"));
        return ext;
    }
}
