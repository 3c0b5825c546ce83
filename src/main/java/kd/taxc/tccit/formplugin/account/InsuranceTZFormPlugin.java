/*
 * Derives the commission limit and adjustment from two entered rows.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * B105023-1 保险企业手续费及佣金: limit = premium income net of surrenders × rate (18% unless set);
 * adjustment = booked less the smaller of booked and limit.
 */
public class InsuranceTZFormPlugin extends YearSheetEngine {

    public InsuranceTZFormPlugin() {
        super("tccit_insurance_summary", "tccit_insurance_det", "amount");
        row("001");                                    // 手续费及佣金账载金额
        row("002");                                    // 保费收入扣除退保金等后余额
        row("rate", "if({#}>0,{#},0.18)").rate("rate"); // 扣除比例
        row("003", "{002}*{rate}");                    // 扣除限额
        row("004", "min({001},{003})");                // 税收金额
        // For example, premiums of 10,000,000 × 0.18 give a limit of 1,800,000. Booked commissions
        // of 2,000,000 then give a tax amount of 1,800,000 and an adjustment of 200,000.
        row("005", "{001}-{004}");                     // 纳税调整金额
    }
}
