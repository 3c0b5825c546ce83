/*
 * Registers 25 entered rows and a total row.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * A104000 期间费用明细表: selling, administrative and financial expenses of rows 1-25 from the rule
 * details (entry type = column, item number = row), row 26 their total (read by A100000-1).
 */
public class ProfitFeesTZFormPlugin extends YearSheetEngine {

    public ProfitFeesTZFormPlugin() {
        super("tccit_profit_fees_summary", "tccit_profit_fees_det", "sellcost", "managecost", "financecost");
        String[] leaves = new String[25];
        for (int i = 1; i <= 25; i++) {
            leaves[i - 1] = String.valueOf(i);
            row(leaves[i - 1]);
        }
        // Row 26 uses this one sum in all three columns.
        String total = plus(leaves);
        row("26", total, total, total);
    }
}
