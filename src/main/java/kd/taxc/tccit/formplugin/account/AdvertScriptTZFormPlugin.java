/*
 * Declares sheet B105016 as a list of rows, each with a formula over other rows, for entity
 * tccit_advert_script with detail tccit_advert_script_det and amount field money. The sales income
 * is supplied by external under the key "income" that the formula {$income} names. The sheet is
 * declared after the profit paper and the sales plug-in.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;

/**
 * B105016 广告费和业务宣传费跨年度纳税调整 (A105060): expenses, the limit on sales income (rate row
 * 002_02, 15% unless set), carry-forward, and the adjustment (row 005).
 */
public class AdvertScriptTZFormPlugin extends YearSheetEngine {

    public AdvertScriptTZFormPlugin() {
        super("tccit_advert_script", "tccit_advert_script_det", "money");
        row("001");                                        // 本年支出
        row("001_01");                                     // 减：不允许扣除的支出
        row("001_02", "{001}-{001_01}");                   // 本年符合条件的支出
        row("002_01", "{$income}+{#}").etype("002_01", "ggxcf_sr"); // 本年计算扣除限额的基数
        row("002_02", "if({#}>0,{#},0.15)").rate("002_02"); // 税收规定扣除率
        row("002", "{002_01}*{002_02}");                   // 本企业计算的扣除限额
        row("003", "max({001_02}-{002},0)");               // 本年结转以后年度扣除额
        row("003_01");                                     // 加：以前年度累计结转扣除额
        // If expenses do not exceed the limit, carried-in amounts are used up to the unused room.
        // With a limit of 150, expenses of 100 and 80 carried in, min(80, 50) = 50 is deducted
        // this year.
        row("003_02", "if({001_02}>{002},0,min({003_01},{002}-{001_02}))"); // 减：本年扣除的以前年度结转额
        row("004");                                        // 按分摊协议归集至其他关联方的金额
        row("004_01");                                     // 按分摊协议从其他关联方归集至本企业的金额
        // With qualifying expenses of 200 and a limit of 150, the first branch gives 001_01 + 50 +
        // 004 - 004_01. At or under the limit, the carry-forward deducted in 003_02 lowers the
        // adjustment instead.
        row("005", "if({001_02}>{002},{001_01}+{001_02}-{002}+{004}-{004_01},{001_01}+{004}-{004_01}-{003_02})"); // 纳税调整金额
        row("006", "{003}+{003_01}-{003_02}");             // 累计结转以后年度扣除额
        after(A100000_1_DGFormPlugin.class, ThinkOfSellFormPlugin.class);
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        Map<String, BigDecimal> ext = new HashMap<>(2);
        ext.put("income", salesIncome(params));
        return ext;
    }
}
