/*
 * Declares fixed rows in report order. Each group call adds a total row before its leaves, and the
 * total's book and tax cells add those leaves, so itemnos follow the layout. Every row's
 * adjustment uses the shared NSTZ formula.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * B105027 未按权责发生制确认收入 (A105020): rows 2-4, 6-8, 10-13 from the rule details, rows 1, 5, 9
 * and 14 their totals; adjustment = tax amount less book amount.
 */
public class RightsIncomeTZFormPlugin extends YearSheetEngine {

    private static final String NSTZ = "{@ssje}-{@zzje}";

    public RightsIncomeTZFormPlugin() {
        super("tccit_right_income_sum", "tccit_right_income_det", "zzje", "ssje", "nstzje");
        group("1", "2", "3", "4");          // 跨期收取的租金、利息、特许权使用费收入
        group("5", "6", "7", "8");          // 分期确认收入
        group("9", "10", "11", "12");       // 政府补助递延收入
        row("13", null, null, NSTZ);        // 其他未按权责发生制确认收入
        row("14", plus("1", "5", "9", "13"), plus("1", "5", "9", "13"), NSTZ); // 合计
    }

    private void group(String total, String... leaves) {
        row(total, plus(leaves), plus(leaves), NSTZ);
        for (String leaf : leaves) {
            row(leaf, null, null, NSTZ);
        }
    }
}
