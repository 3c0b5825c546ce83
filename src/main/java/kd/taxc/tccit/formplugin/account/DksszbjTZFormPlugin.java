/*
 * Builds five rows in the amount column, each computed from the rows before it. Three rows are
 * also tied to detail entry types.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * A202050300 贷款损失准备金: deductible provision = year-end loan balance × rate (1% unless set);
 * adjustment = provision booked less deductible, plus manual adjustments.
 */
public class DksszbjTZFormPlugin extends YearSheetEngine {

    public DksszbjTZFormPlugin() {
        super("tccit_dksszbj_sum", "tccit_dksszbj_det", "amount");
        row("dksszbjye").etype("dksszbjye", "dksszbj_dksszbjye");            // 准予提取的贷款资产余额
        // For example, with no rate entered, 0.01 is used. A balance of 10,000,000 then gives zyjt
        // 100,000, and a booked provision of 120,000 gives an adjustment of 20,000 plus any manual
        // amount.
        row("jtbl", "if({#}>0,{#},0.01)").etype("jtbl", "dksszbj_jtbl").rate("jtbl"); // 计提比例
        row("zyjt", "{dksszbjye}*{jtbl}");                                     // 准予税前提取的贷款损失准备金
        row("dksszbj").etype("dksszbj", "dksszbj_dksszbj");                    // 账载计提的贷款损失准备金
        row("nstzje", "{dksszbj}-{zyjt}+{#}").etype("nstzje", "dksszbj_nstzje"); // 纳税调整金额
    }
}
