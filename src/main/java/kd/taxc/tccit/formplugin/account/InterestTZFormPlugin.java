/*
 * Derives tax amount and adjustment from two entered rows.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * B105018 利息支出: deductible = the smaller of the interest booked and the interest at the
 * financial institutions' rate for the same period and kind; adjustment = booked less deductible.
 */
public class InterestTZFormPlugin extends YearSheetEngine {

    public InterestTZFormPlugin() {
        super("tccit_interest_summary", "tccit_interest_det", "amount");
        row("001");                        // 利息支出账载金额
        row("002");                        // 按金融企业同期同类贷款利率计算的数额
        row("003", "min({001},{002})");    // 税收金额
        // The result is never negative. For example, 500,000 booked and 420,000 at the bank rate
        // give 80,000.
        row("004", "{001}-{003}");         // 纳税调整金额
    }
}
